package com.nordanix.googleiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Receives the Market's billing broadcasts and hands each to the GluGoogleIAP service as the
 * command its handleCommand reads.
 */
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Intent command = new Intent(context, GluGoogleIAP.class);

		// Only IN_APP_NOTIFY gets the service's own action; the other two pass the Market's action
		// on unchanged.
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
		{
			// A purchase changed: the service asks the Market for its data.
			command.setAction("com.nordanix.googleiap.GET_PURCHASE_INFORMATION");
			command.putExtra("notification_id", intent.getStringExtra("notification_id"));
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			command.setAction(action);
			// Missing extras fall to error values: request id -1, and code 6
			// (RESULT_ERROR.ordinal()) rather than 0, which would read as RESULT_OK.
			command.putExtra("request_id", intent.getLongExtra("request_id", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID));
			command.putExtra("response_code", intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal()));
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			command.setAction(action);
			command.putExtra("inapp_signed_data", intent.getStringExtra("inapp_signed_data"));
			command.putExtra("inapp_signature", intent.getStringExtra("inapp_signature"));
		}
		else
		{
			// Any other action starts no service.
			return;
		}

		context.startService(command);
	}
}
