package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the Market app's billing service (on a device, the Market answers the app's bind):
 * answers sendBillingRequest in-process as the Market does, with its broadcasts to the asking
 * package. The buy page closes at once and every purchase ends unpaid (user cancelled), unless a
 * test calls payNextPurchase(). It holds no signing key, so its purchase data has no signature.
 */
public class MarketBillingService extends IMarketBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	/** The BILLING_REQUEST of each request received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final Context m_context;
	private long m_lastRequestId = 0;
	private boolean m_payNextPurchase = false;
	// The order of each paid purchase, by notification id.
	private final HashMap<String, JSONObject> m_orders = new HashMap<String, JSONObject>();

	public MarketBillingService(Context context)
	{
		m_context = context;
	}

	/**
	 * Answers the app's bind to the Market billing service with a new stand-in.
	 */
	public static MarketBillingService install(Application app)
	{
		MarketBillingService service = new MarketBillingService(app);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"), service);
		return service;
	}

	/**
	 * The next purchase is paid: RESULT_OK, then an IN_APP_NOTIFY for its order.
	 */
	public synchronized void payNextPurchase()
	{
		m_payNextPurchase = true;
	}

	/**
	 * Called from the app's buy thread as well as its main thread. Broadcasts reach the app's
	 * receivers when the main looper runs.
	 */
	@Override
	public synchronized Bundle sendBillingRequest(Bundle request)
	{
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		requests.add(method);

		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method))
		{
			return response;
		}

		long requestId = ++m_lastRequestId;
		response.putLong("REQUEST_ID", requestId);

		if ("REQUEST_PURCHASE".equals(method))
		{
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(m_context, (int) requestId,
					new Intent(Intent.ACTION_MAIN).setPackage("com.android.vending"), PendingIntent.FLAG_IMMUTABLE));

			if (m_payNextPurchase)
			{
				m_payNextPurchase = false;
				String notificationId = "notification." + requestId;
				m_orders.put(notificationId, order(notificationId, requestId, packageName, request));

				sendResponseCode(packageName, requestId, RESULT_OK);
				m_context.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
						.putExtra("notification_id", notificationId));
			}
			else
			{
				sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
			}
		}
		else if ("GET_PURCHASE_INFORMATION".equals(method))
		{
			sendResponseCode(packageName, requestId, RESULT_OK);
			m_context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
					.putExtra("inapp_signed_data", purchaseData(request)));
		}
		else
		{
			// CONFIRM_NOTIFICATIONS, RESTORE_TRANSACTIONS
			sendResponseCode(packageName, requestId, RESULT_OK);
		}
		return response;
	}

	private void sendResponseCode(String packageName, long requestId, int responseCode)
	{
		m_context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	private static JSONObject order(String notificationId, long requestId, String packageName, Bundle request)
	{
		try
		{
			return new JSONObject()
					.put("notificationId", notificationId)
					.put("orderId", "order." + requestId)
					.put("packageName", packageName)
					.put("productId", request.getString("ITEM_ID"))
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0)
					.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The Market's JSON for the request's nonce and the orders of its notification ids.
	 */
	private String purchaseData(Bundle request)
	{
		try
		{
			JSONArray orders = new JSONArray();
			for (String notificationId : request.getStringArray("NOTIFY_IDS"))
			{
				if (m_orders.containsKey(notificationId))
				{
					orders.put(m_orders.get(notificationId));
				}
			}
			return new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
