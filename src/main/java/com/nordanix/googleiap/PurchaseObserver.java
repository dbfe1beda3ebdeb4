package com.nordanix.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.Handler;

import com.nordanix.android.iap.Debug;
import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.android.iap.GluGoogleIAP.RestoreTransactions;

/**
 * Receives the billing results that ResponseHandler hands on, and shows the Market's buy page
 * from its activity.
 */
public abstract class PurchaseObserver
{
	private final Activity m_activity;

	/**
	 * The handler is not kept: each callback runs on the thread that delivers it.
	 */
	public PurchaseObserver(Activity activity, Handler handler)
	{
		m_activity = activity;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, Consts.ResponseCode responseCode);

	/**
	 * Starts the buy page. GluGoogleIAP asks from its buy thread, so the start is posted to the
	 * activity's UI thread.
	 */
	void startBuyPageActivity(final PendingIntent pendingIntent, final Intent intent)
	{
		// runOnUiThread runs at once when already on the UI thread, otherwise it queues the start.
		m_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Flag mask, values and extra flags are 0, so the fill-in intent changes no
					// flags of the pending intent.
					m_activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
				}
				catch (SendIntentException e)
				{
					// A failed start is only logged; no response callback is made for it.
					Debug.log("Could not start the buy page.", e);
				}
			}
		});
	}
}
