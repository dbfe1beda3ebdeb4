package com.nordanix.googleiap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.android.iap.GluGoogleIAP.RestoreTransactions;

/**
 * Hands the billing results to the one registered observer. The calls come from several threads
 * (buy thread, tick, service), so each reads the observer once; with none registered they do
 * nothing.
 */
public class ResponseHandler
{
	/**
	 * Volatile so a register or unregister on one thread is seen by the others. Each method reads
	 * it into a local once, so a concurrent unregister cannot slip between the null check and the
	 * call.
	 */
	private static volatile PurchaseObserver sm_purchaseObserver;

	public static void register(PurchaseObserver observer)
	{
		// Replaces any earlier observer; only the latest one gets callbacks.
		sm_purchaseObserver = observer;
	}

	/**
	 * Drops the registered observer, whatever is passed (GluGoogleIAP passes null on destroy).
	 */
	public static void unregister(PurchaseObserver observer)
	{
		sm_purchaseObserver = null;
	}

	public static void checkBillingSupportedResponse(boolean supported)
	{
		PurchaseObserver observer = sm_purchaseObserver;
		if (observer != null)
		{
			observer.onBillingSupported(supported);
		}
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		PurchaseObserver observer = sm_purchaseObserver;
		if (observer != null)
		{
			observer.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * The Market sends one order per item, so the quantity is always 1.
	 */
	public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload)
	{
		PurchaseObserver observer = sm_purchaseObserver;
		if (observer != null)
		{
			// context and orderId are not passed on.
			observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
	}

	public static void responseCodeReceived(Context context, RequestPurchase request, Consts.ResponseCode responseCode)
	{
		PurchaseObserver observer = sm_purchaseObserver;
		if (observer != null)
		{
			// The request's type picks the callback: RequestPurchase here, RestoreTransactions in
			// the overload below.
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, RestoreTransactions request, Consts.ResponseCode responseCode)
	{
		PurchaseObserver observer = sm_purchaseObserver;
		if (observer != null)
		{
			observer.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
