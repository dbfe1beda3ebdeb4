/*
 * Implements in-app purchasing over the Market billing service, acting both as an Android Service
 * that receives billing intents and as the IAP object that the rest of the app calls. A purchase
 * goes from buyProduct through a delayed worker thread into a RequestPurchase. That request runs
 * at once if the billing binder is connected; otherwise it is queued in m_pendingRequests and
 * retried from tick. Responses and purchase-state intents arrive through handleCommand and the
 * registered observer, which set the static m_purchasingState and append entries to two persistent
 * item logs. tick then drains the queue, resolves the current purchase by its state or by timeout,
 * and periodically hands logged items to native code through IAPJava callbacks; the outer class
 * keeps all its state in statics, with ITEM_MANAGEMENT_LOCK guarding the purchase state and logs.
 */
package com.nordanix.android.iap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class GluGoogleIAP extends Service implements ServiceConnection, IAP.IAPObject
{
	/**
	 * Set only by the IAP constructor. Nested request classes and the observer call back through
	 * it, so it must be non-null before any request runs, and onStart uses it to tell a prepared
	 * setup from a bare system start.
	 */
	public static GluGoogleIAP instance = null;
	
	private static final String DEFAULT_LANGUAGE = "en";
	/**
	 * Returned by getAttribute for every product and attribute.
	 */
	private static final String GOOGLE_IAP_FAILED_STRING = "~";
	/**
	 * SharedPreferences key that, once true, stops managedCallRestoreTransactions from sending a
	 * restore; it is written only after a restore responds RESULT_OK.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	
	private static boolean m_initialized;

	/**
	 * Binder to the billing service. It is null until onServiceConnected, and it is reset to null
	 * on disconnect or when a request throws RemoteException, which makes runIfConnected fail so
	 * the request is queued again.
	 */
	private static IMarketBillingService m_billingService;
	/**
	 * FIFO of requests waiting for a binder, drained head first by runPendingRequests from tick,
	 * which stops at the first request that cannot run.
	 */
	private static LinkedList<BillingRequest> m_pendingRequests;
	/**
	 * Requests already sent, keyed by the request id the service returned, so that
	 * checkResponseCode can match an asynchronous RESPONSE_CODE to its request; negative ids are
	 * never stored.
	 */
	private static HashMap<Long, BillingRequest> m_sentRequests;
	/**
	 * Set to null in initStatics and passed unchanged to the observer's constructor in init.
	 */
	private static Handler m_handler;

	private static GluPurchaseObserver m_purchaseObserver;

	/**
	 * Becomes true only when the observer receives the billing-supported answer; tick waits for it
	 * before starting a restore.
	 */
	private static boolean m_billingVerified;

	/**
	 * Starts true so purchases can be attempted before the check answers. init clears it when the
	 * check can be neither sent nor queued, and the observer's answer overwrites it.
	 */
	private static boolean m_billingSupported;

	private static int m_initRetryTimer;
	/**
	 * Besides counting down, this doubles as the in-progress flag: transactionInProgress is true
	 * whenever it differs from the idle value.
	 */
	private static int m_purchaseTimeoutTimer;
	/**
	 * Interval between tick passes that hand logged purchases to native code. Unlike the other
	 * timers, it is rearmed after every pass.
	 */
	private static int m_asynchronousItemGiveTimer;
	/**
	 * Runs only while refunds are waiting: it is rearmed to 60000 when a refund callback is
	 * declined, and otherwise goes back to idle after a pass.
	 */
	private static int m_asynchronousItemRemoveTimer;

	/**
	 * Outcome of the current purchase, 0 while waiting. Billing callbacks write it and tick
	 * consumes it, resetting it to 0.
	 */
	static int m_purchasingState;

	/**
	 * Lower-cased id of the purchase in flight. The observer compares item ids against it to
	 * decide whether a PURCHASED state belongs to this purchase, and each of the four resolution
	 * methods clears it.
	 */
	private static String m_savedProductId;

	/*
	 * These qualities are to manage restores.
	 */
	private static boolean m_restoredTransactions;
	/**
	 * Set before a restore is sent, so that tick's repeated calls into
	 * managedCallRestoreTransactions do nothing until it is cleared.
	 */
	private static boolean m_restoreTransactionsInProgress;

	/**
	 * Non-null while a purchase worker thread runs; buyProduct refuses new purchases until the
	 * thread clears it.
	 */
	private static Thread m_buyProductThread;
	
	/**
	 * Serialises tick's timer and log work with the observer's purchase-state updates and with
	 * checkResponseCode.
	 */
	private static final Object ITEM_MANAGEMENT_LOCK = new Object();

	// these will save items to secure files to make sure they stick around.
	private static GIAPSaveFile m_purchasedItemLog;
	/**
	 * Purchases waiting to be awarded go to the first log, and refunds waiting to be revoked go to
	 * this one. Entries are marked consumed rather than removed.
	 */
	private static GIAPSaveFile m_refundedItemLog;
	
	/**
	 * Used by Android when it starts the service for a billing intent; it leaves the statics
	 * exactly as the IAP constructor set them.
	 */
	public GluGoogleIAP()
	{
		Debug.log("ggiap instantiated by system. (don't initialize anything)");
	}

	/**
	 * Resets all statics, so building another instance discards queued and sent requests and gives
	 * fresh logs that load on first use. It also installs itself as both IAP.instance and
	 * instance.
	 */
	public GluGoogleIAP(IAP iap)
	{
		initStatics();
		Debug.log("ggiap instantiated intentionally");

		IAP.instance = this;
		instance = this;
		// Gives this manually created Service the activity's context, which bindService and
		// stopSelf calls on it rely on.
		attachBaseContext(IAPJava.m_activity);
	}

	/**
	 * Returns every static to its starting state. Every timer except the item-give timer starts
	 * idle.
	 */
	private void initStatics()
	{
		Debug.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\ninitializing statics\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		
		m_billingService = null;
		m_pendingRequests = new LinkedList<BillingRequest>();
		m_sentRequests = new HashMap<Long, BillingRequest>();
		m_handler = null;

		m_purchaseObserver = null;

		m_billingVerified = false;

		m_billingSupported = true;

		// 16435934 marks a timer as not running.
		m_initRetryTimer = 16435934;
		m_purchaseTimeoutTimer = 16435934;
		// Starts armed, so purchases logged in an earlier run get an award pass after 60000 ms of
		// ticks even if init finds nothing.
		m_asynchronousItemGiveTimer = 60000;
		m_asynchronousItemRemoveTimer = 16435934;

		m_purchasingState = 0;

		/*
		 * These qualities are to manage restores.
		 */
		m_restoredTransactions = false;
		m_restoreTransactionsInProgress = false;

		m_savedProductId = null;
		
		m_initialized = false;

		m_buyProductThread = null;
		
		// these will save items to secure files to make sure they stick around.
		m_purchasedItemLog = new GIAPSaveFile("giapa.dat");
		m_refundedItemLog = new GIAPSaveFile("giapr.dat");
	}

	/**
	 * Product ids are compared in lower case. For example, Gold_Pack becomes gold_pack, and
	 * callbacks map it back through IAP.m_realToNativeProductIdHash.
	 */
	@Override
	public String getRealProductId(String nativeProductId)
	{
		return nativeProductId.toLowerCase();
	}

	/**
	 * Called by the observer under ITEM_MANAGEMENT_LOCK; addItem ignores a purchase time that is
	 * already logged.
	 */
	private void storeItemToAdd(String realProductId, long timeStamp)
	{
		m_purchasedItemLog.addItem(realProductId, timeStamp);
	}

	private void storeItemToRemove(String realProductId, long timeStamp)
	{
		m_refundedItemLog.addItem(realProductId, timeStamp);
	}

	public boolean isIAPSupported()
	{
		// Returns false below API level 4 (Donut); otherwise it reflects the billing-supported
		// answer, which stays true until the observer reports otherwise.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) return false;

		return m_billingSupported;
	}

	/**
	 * First awards any outstanding logged purchases, and if that gave something it returns without
	 * starting a purchase. Otherwise it arms a 60000 ms timeout and starts a worker thread that
	 * requests the purchase after a one-second pause. A call made while a worker runs is only
	 * logged.
	 */
	public void buyProduct(final String nativeProductId)
	{
		final String realProductId = getRealProductId(nativeProductId);

		IAP.initSingleProduct(nativeProductId);

		if (m_buyProductThread != null)
		{
			Debug.log("Attempted to buy product while purchase in progress.");
		}
		else if (!m_billingSupported)
		{
			// Billing is already known to be unsupported, so event code 4 is sent with the native
			// id and no timer or thread is started.
			IAPJava.iapCallbackEventS(4, 0, nativeProductId);
		}
		else
		{
			// Try and give the user all their items that haven't been taken
			// care of yet, forcing the use of callbacks here.

			boolean awardedSomething = forceAsynchronousPurchaseAward();

			// When leftover purchases were awarded, the caller gets event 9 from that path instead
			// of a new purchase, and m_savedProductId stays as it was.
			if (!awardedSomething)
			{
				m_savedProductId = realProductId;
				// Arming the timeout also marks a transaction in progress, so from here on the
				// observer treats a matching PURCHASED state as this purchase.
				m_purchaseTimeoutTimer = 60000;
				m_purchasingState = 0;

				m_buyProductThread = new Thread()
				{
					public void run()
					{
						try
						{
							// tick keeps counting the 60000 ms timeout down during this pause.
							Thread.sleep(1000L);
						}
						catch (Exception e)
						{
							Debug.log("Sleep for 1000 ms interrupted...somehow.", e);
						}

						// Reads m_savedProductId at run time, which buyProduct just set to the
						// lower-cased id.
						doBuyProduct(m_savedProductId);
						
						// Clearing the reference lets buyProduct start another purchase once this
						// request has been sent or queued.
						m_buyProductThread = null;
					}
				};

				m_buyProductThread.start();
			}
		}
	}
	
	/**
	 * A false result means the request could neither run nor be queued because binding failed;
	 * state 2 makes the next tick resolve the purchase as failed.
	 */
	private void doBuyProduct(String realProductId)
	{
		Debug.log("Requesting purchase for " + realProductId);

		boolean result = requestPurchase(realProductId);

		if (!result)
		{
			Debug.log("Request purchase failed for some reason. (probably bad connection)");
			m_purchasingState = 2;
		}
	}
	
	public void restoreUnclaimedItems()
	{
		
	}

	public void init()
	{
		Debug.log("init (google)");

		// Registering the observer and checking both logs happen only on the first call, while the
		// billing check repeats on each call.
		if (!m_initialized)
		{
			m_purchaseObserver = new GluPurchaseObserver(m_handler);

			ResponseHandler.register(m_purchaseObserver);

			// Entries left over from a previous run arm the matching timer, so tick revisits them
			// after 60000 ms of ticks.
			if (m_purchasedItemLog.hasUnhandledItems()) m_asynchronousItemGiveTimer = 60000;
			if (m_refundedItemLog.hasUnhandledItems()) m_asynchronousItemRemoveTimer = 60000;
		}

		if (!checkBillingSupported())
		{
			m_billingSupported = false;
			m_initRetryTimer = 10000;
		}
		
		// Set even when the check failed, so onAppStart and onAppStop will still register and
		// unregister the observer.
		m_initialized = true;
	}
	
	/**
	 * Takes the milliseconds elapsed since the previous call. Each call either runs queued
	 * requests or starts the one-time restore, then, under ITEM_MANAGEMENT_LOCK, resolves the
	 * current purchase and runs any give or refund pass whose countdown reached zero.
	 */
	public void tick(int msSinceLastTick)
	{
		if (m_pendingRequests.peek() != null)
		{
			// Queued requests take priority; a tick that finds requests queued does not attempt
			// the restore.
			runPendingRequests();
		}
		else if (!m_restoredTransactions && m_billingSupported && m_billingVerified)
		{
			managedCallRestoreTransactions();
		}

		boolean gaveSomething;

		synchronized (ITEM_MANAGEMENT_LOCK)
		{
			// A reported state wins over the timeout. With 500 ms left and a 1000 ms tick, the
			// timer reaches -500, yet state 1 still awards the item instead of timing out.
			if (m_purchaseTimeoutTimer != 16435934)
			{
				m_purchaseTimeoutTimer -= msSinceLastTick;

				// 1 = completed, 2 = failed, 3 = user cancelled.
				if (m_purchasingState == 1)
				{
					giveUserCurrentItem();
				}
				else if (m_purchasingState == 2)
				{
					currentItemFailed();
				}
				else if (m_purchasingState == 3)
				{
					cancelCurrentItem();
				}
				else if (m_purchaseTimeoutTimer <= 0)
				{
					// Reached only while the state is still 0, so the timeout fires only for
					// purchases with no reported outcome.
					currentItemTimeout();
				}
			}

			if (m_asynchronousItemGiveTimer != 16435934)
			{
				m_asynchronousItemGiveTimer -= msSinceLastTick;
				if (m_asynchronousItemGiveTimer <= 0)
				{
					gaveSomething = false;
					// Stops at the first item that native code declines, leaving it and every
					// later entry for the next pass; false is passed as callback argument 0.
					while (m_purchasedItemLog.hasUnhandledItems() && m_purchasedItemLog.tryGivingOneItem(false))
					{
						gaveSomething = true;
					}

					// Rearmed unconditionally, so this pass repeats every 60000 ms even when the
					// log is empty.
					m_asynchronousItemGiveTimer = 60000;

					if (gaveSomething) IAPJava.iapCallbackEvent(9, 0, null);
				}
			}

			if (m_asynchronousItemRemoveTimer != 16435934)
			{
				m_asynchronousItemRemoveTimer -= msSinceLastTick;
				if (m_asynchronousItemRemoveTimer <= 0)
				{
					// Refunds are taken back oldest first; a declined one rearms the timer and
					// ends the pass, leaving the rest.
					while (m_refundedItemLog.hasUnhandledItems())
					{
						if (!m_refundedItemLog.tryRefundingOneItem())
						{
							m_asynchronousItemRemoveTimer = 60000;
							break;
						}
					}
				}
				// A value that is still non-positive means every refund was accepted or none
				// remained, so the timer returns to idle.
				if (m_asynchronousItemRemoveTimer <= 0)
				{
					m_asynchronousItemRemoveTimer = 16435934;
				}
			}
		}
	}
	
	/**
	 * Hands every unconsumed purchase to native code in log order, passing madeMistake as true
	 * (callback argument 1), and sends event 9 once if anything was given. Native code must accept
	 * each award: a declined one throws RuntimeException and leaves the remaining entries
	 * unconsumed.
	 */
	public final boolean forceAsynchronousPurchaseAward()
	{
		boolean awardedSomething = false;
		
		boolean given;
		while (m_purchasedItemLog.hasUnhandledItems())
		{
			given = m_purchasedItemLog.tryGivingOneItem(true);
			if (given)
			{
				awardedSomething = true;
			}
			else
			{
				throw new RuntimeException("this MUST succeed. fix your native code.");
			}
		}

		if (awardedSomething == true)
		{
			IAPJava.iapCallbackEvent(9, 0, null);
			return true;
		}

		return false;
	}

	public void onIAPDestroy()
	{
		// Stops observer delivery and drops the binder connection; unbind swallows the
		// IllegalArgumentException thrown when no binding exists.
		ResponseHandler.unregister(null);
		unbind();
	}

	public void onAppStart()
	{
		// Observer registration follows the app's start and stop, but only once init has created
		// the observer.
		if (m_initialized)
		{
			ResponseHandler.register(m_purchaseObserver);
		}
	}

	public void onAppStop()
	{
		if (m_initialized)
		{
			ResponseHandler.unregister(m_purchaseObserver);
		}
	}
	
	/**
	 * This backend supplies no product attributes, so every query gets the failure marker.
	 */
	@Override
	public String getAttribute(int product, String attribute)
	{
		return GOOGLE_IAP_FAILED_STRING;
	}

	/**
	 * The currency symbol is fixed to the English language and the US country.
	 */
	@Override
	public String getCurrencySymbol()
	{
		return IAP.getCurrencySymbol(DEFAULT_LANGUAGE, "US");
	}

	@Override
	public int getProductType(String productId)
	{
		productId = getRealProductId(productId);
		Debug.log("this getting called? hope not...");
		// Reports type 1 for every product id.
		return 1; // IMPORTANT NOTE: this will pass no matter what.
	}
	
	@Override
	public boolean isProductValid(String nativeProductId)
	{
		String realProductId = getRealProductId(nativeProductId);
		Debug.log("or is this getting called? still hope not...");
		return true; // IMPORTANT NOTE: this will pass no matter what.
	}
	
	@Override
	public void setButtonCenterXY(int centerXY)
	{
		
	}

	@Override
	public void setButtonVisible(int iapResultSubCode)
	{
		
	}

	@Override
	public boolean isIAPConnected()
	{
		return true;
	}

	/**
	 * Querying a product starts a full purchase through buyProduct, including its award-first and
	 * in-progress checks.
	 */
	@Override
	public void querySingleProduct(String nativeProductId)
	{
		buyProduct(nativeProductId);
	}

	public boolean isGoogleServiceConnected()
	{
		// Reflects billing support, not the binder connection: m_billingService can be null while
		// this returns true.
		return m_billingSupported;
	}

	// IAPObject
	public final int getIAPId()
	{
		return 1;
	}
	public final void onInventoryReceived(Hashtable<String, IAP.Inventory> localInventory)
	{
		
	}
	public final void onInventoryFailure()
	{
		
	}
	public final boolean isItemAvailable(String realProductId)
	{
		return true; // this will pass no matter what.
	}
	public final boolean hasInventoryLoaded()
	{
		return true; // this will pass no matter what.
	}
	
	/**
	 * Awards the in-flight purchase by product id rather than by log order, then clears the
	 * purchase so tick stops checking it. This works because the observer logs the item right
	 * after setting state 1, inside the same lock that tick holds.
	 */
	private void giveUserCurrentItem()
	{
		m_purchasedItemLog.immediatelyGiveSpecificItem(m_savedProductId);

		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	/**
	 * Each non-award outcome sends its own event code (1 here, 4 for failure, 8 for timeout) with
	 * the native id, then resets the same three fields to idle.
	 */
	private void cancelCurrentItem()
	{
		IAPJava.iapCallbackEventS(1, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));

		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	private void currentItemFailed()
	{
		IAPJava.iapCallbackEventS(4, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));

		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	private void currentItemTimeout()
	{
		IAPJava.iapCallbackEventS(8, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));

		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	private boolean asynchronousGiveUserItem(String realProductId, boolean madeMistake)
	{
		// Returns native code's verdict: a zero return means the item was not taken, so it stays
		// in the log.
		int ret = IAPJava.iapCallbackEventS(5, madeMistake ? 1 : 0, IAP.m_realToNativeProductIdHash.get(realProductId));
		return (ret != 0);
	}

	private boolean asynchronousRemoveUserItem(String realProductId)
	{
		int ret = IAPJava.iapCallbackEventS(6, 0, IAP.m_realToNativeProductIdHash.get(realProductId));
		return (ret != 0);
	}

	private boolean transactionInProgress()
	{
		return (m_purchaseTimeoutTimer != 16435934);
	}

	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Debug.log("GluGoogleIAP - on service connected");
		// The binder is only stored here; queued requests run on the next tick through
		// runPendingRequests.
		m_billingService = IMarketBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Debug.log("on service disconnected");
		// Requests made after this fail runIfConnected and are queued again behind a fresh bind.
		m_billingService = null;
	}

	/**
	 * Returns null, so clients cannot bind to this service; it is driven only through started
	 * intents.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		Debug.log("on service bind");
		return null;
	}

	public void unbind()
	{
		try
		{
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			// Do nothing.
		}
	}

	/**
	 * Checks the DB_INITIALIZED preference and either sends RESTORE_TRANSACTIONS or records that
	 * an earlier run already restored. m_restoredTransactions takes the send result, so a restore
	 * that was sent or queued stops tick from calling again.
	 */
	private void managedCallRestoreTransactions()
	{
		if (!m_restoreTransactionsInProgress)
		{
			Debug.log("managedCallRestoreTransactions() [FIXME: this is not complete]");
			m_restoreTransactionsInProgress = true;
			
			SharedPreferences preferences = IAPJava.m_activity.getPreferences(Context.MODE_PRIVATE);
			
			// todo: implement database stuff
			if (!preferences.getBoolean(DB_INITIALIZED, false))
			{
				m_restoredTransactions = restoreTransactions();
			}
			else
			{
				m_restoredTransactions = true;
				m_restoreTransactionsInProgress = false;
			}
		}
	}

	/**
	 * Handles billing intents only when the caller instance and the activity already exist,
	 * because handling uses the statics and context they set up; a start with no activity is
	 * ignored without logging.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId)
	{
		Debug.log("ggi ~~ onstart");

		if (instance != null && IAPJava.m_activity != null)
		{
			handleCommand(intent, startId);
		}
		else if (IAPJava.m_activity != null)
		{
			Debug.log("Unauthorized GluGoogleIAP service creation blocked.");
		}
	}

	/**
	 * Returns whether the check was sent or queued, not whether billing is supported; the answer
	 * itself arrives through the observer's onBillingSupported.
	 */
	private boolean checkBillingSupported()
	{
		return new CheckBillingSupported().runRequest();
	}

	private boolean requestPurchase(String productId)
	{
		return new RequestPurchase(productId).runRequest();
	}

	private boolean requestPurchase(String productId, String developerPayload)
	{
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	private boolean restoreTransactions()
	{
		return new RestoreTransactions().runRequest();
	}

	private boolean confirmNotifications(int startId, String[] notifyIds)
	{
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}

	private boolean getPurchaseInformation(int startId, String notifyId)
	{
		return new GetPurchaseInformation(startId, new String[] { notifyId }).runRequest();
	}

	/**
	 * Dispatches on the intent action. The two app-defined actions send CONFIRM_NOTIFICATIONS or
	 * GET_PURCHASE_INFORMATION, a state-change broadcast is verified and reported, and a
	 * response-code broadcast is matched to a sent request. Any other action is ignored.
	 */
	private void handleCommand(Intent intent, int startId)
	{
		if (intent == null)
		{
			if (IAPJava.m_activity != null)
			{
				Debug.log("Why the hell are we getting null intents here? GAH...");
			}
			return;
		}

		String action = intent.getAction();
		Debug.log("handleCommand() action: " + action);
		
		if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals(action))
		{
			String[] notifyIds = intent.getStringArrayExtra("notification_id");
			confirmNotifications(startId, notifyIds);
		}
		else if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action))
		{
			String notifyId = intent.getStringExtra("notification_id");
			getPurchaseInformation(startId, notifyId);
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(startId, signedData, signature);
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			long requestId = intent.getLongExtra("request_id", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			// A missing response code becomes RESULT_ERROR, which a purchase request treats as a
			// failure.
			int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
			checkResponseCode(requestId, responseCode);
		}
	}

	/**
	 * Drops the whole broadcast when verification returns null. Each verified purchase is passed
	 * to ResponseHandler.purchaseResponse, and its notification id is collected for
	 * acknowledgement.
	 */
	private void purchaseStateChanged(int startId, String signedData, String signature)
	{
		Debug.log("purchaseStateChanged(" + startId + ", " + signedData + ", " + signature + ")");

		ArrayList<Security.VerifiedPurchase> purchases;
		purchases = Security.verifyPurchase(signedData, signature);

		if (purchases == null)
		{
			return;
		}
		else
		{
			Debug.log("purchaseStateChanged.purchases___");

			ArrayList<String> notifyList = new ArrayList<String>();
			for (Security.VerifiedPurchase vp : purchases)
			{
				Debug.log("purchaseStateChanged.purchases " + vp.productId);
				if (vp.notificationId != null)
				{
					notifyList.add(vp.notificationId);
				}
				ResponseHandler.purchaseResponse(this, vp.purchaseState, vp.productId, vp.orderId, vp.purchaseTime,
						vp.developerPayload);
			}
			if (!notifyList.isEmpty())
			{
				String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);

				Debug.log("notifying purchases, count=" + notifyIds.length);
				for (int index = 0; index < notifyIds.length; index++)
				{
					Debug.log(index + "=" + notifyIds[index]);
				}
				// Checked only after every purchase has been passed on; acknowledgement is skipped
				// while the purchase log's last save failed.
				if (m_purchasedItemLog.isValid())
				{
					confirmNotifications(startId, notifyIds);
				}
			}
		}
	}

	/**
	 * For a RequestPurchase, a non-OK code sets state 3 on user cancel and 2 otherwise, under the
	 * lock. Every matched request then gets responseCodeReceived and is removed from
	 * m_sentRequests, so a repeated response with the same id is ignored.
	 */
	private void checkResponseCode(long requestId, Consts.ResponseCode responseCode)
	{
		Debug.log("received response for request " + requestId + ": " + responseCode);
		BillingRequest request = m_sentRequests.get(requestId);
		if (request != null)
		{
			synchronized (ITEM_MANAGEMENT_LOCK)
			{
				if (request instanceof RequestPurchase)
				{
					if (responseCode != Consts.ResponseCode.RESULT_OK)
					{
						if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
						{
							m_purchasingState = 3;
						}
						else
						{
							m_purchasingState = 2;
						}
					}
				}
			}
			request.responseCodeReceived(responseCode);
			m_sentRequests.remove(requestId);
		}
	}

	/**
	 * Runs queued requests head first; the first one that cannot run triggers a bind and ends the
	 * pass with that request still at the head. After a full drain, stopSelf gets the highest
	 * start id seen; purchase, check and restore requests carry -1, so only requests started by
	 * intents can stop the service.
	 */
	private void runPendingRequests()
	{
		Debug.log("runPendingRequests()");
		int maxStartId = -1;
		for (;;)
		{
			BillingRequest request = m_pendingRequests.peek();
			if (request == null)
			{
				break;
			}
			if (request.runIfConnected())
			{
				m_pendingRequests.remove();
				if (maxStartId < request.getStartId())
				{
					maxStartId = request.getStartId();
				}
			}
			else
			{
				Debug.log("short circuited out");
				// the request is still queued; quit running requests now
				// and wait for the service to connect
				bindToMarketBillingService();
				return;
			}
		}
		// stop service if nothing else to do
		if (maxStartId >= 0)
		{
			Debug.log("stopping service, startId: " + maxStartId); 
			stopSelf(maxStartId); // stop this thing!
		}
		Debug.log("end runPendingRequests()");
	}

	/**
	 * Returns true when bindService accepted the bind, while the binder itself arrives later in
	 * onServiceConnected. Returns false before the activity exists, when the bind is refused, or
	 * when it throws SecurityException.
	 */
	private boolean bindToMarketBillingService()
	{
		try
		{
			if (IAPJava.m_activity == null)
			{
				Debug.log("bindToMarketBillingService() before activity instantiated.");
				return false;
			}
			Debug.log("binding to Market billing service");
			Intent i = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			// The Market's package makes the intent explicit, which Android 5 and later require.
			i.setPackage("com.android.vending");
			
			if (i == null)
			{
				Debug.log("Could not create market billing service intent...");
				return false;
			}
			
			boolean bindResult = bindService(i, this, Context.BIND_AUTO_CREATE); // Android calls onServiceConnected() for us.
			
			if (bindResult)
			{
				return true;
			}
			else
			{
				Debug.log("Could not bind to service.");
			}
		}
		catch (SecurityException e)
		{
			Debug.log("Security exception: " + e);
		}
		return false;
	}

	/**
	 * Wraps a single call to the IMarketBillingService API:
	 * 
	 * <li>Check whether in-app billing is supported</li>
	 * <li>Request a purchase</li>
	 * <li>Confirm a notification (signifying that the purchase was handled by the app)</li>
	 * <li>Retrieve purchase information</li>
	 * <li>Restore transactions</li>
	 * 
	 * Each request type has its own subclass that implements run() against the {@link IMarketBillingService}.
	 */
	public static abstract class BillingRequest
	{
		/**
		 * Start id of the service command that created this request, or -1; runPendingRequests
		 * passes the largest one to stopSelf.
		 */
		private final int m_startId;

		/**
		 * The request id associated with this request; initialized when the request is run.
		 */
		protected long m_requestId;

		/**
		 * @param startId
		 *            the start ID associated with this request
		 */
		public BillingRequest(int startId)
		{
			m_startId = startId;
		}

		public int getStartId()
		{
			return m_startId;
		}

		/**
		 * Runs the request immediately if connected, otherwise binds to the service and queues it as a pending request.
		 */
		public boolean runRequest()
		{
			// Returns true whether the request ran now or was queued. It returns false only when
			// the request could not run and binding failed, in which case the request is not kept.
			boolean returnStatement = false;
			if (runIfConnected())
			{
				returnStatement = true;
			}
			else
			{
				// failed, save for later (runIfConnected() is run after establishing a connection)
				if (instance.bindToMarketBillingService())
				{
					Debug.log("Adding pending request...");
					// Queued requests run from tick once onServiceConnected has set the binder.
					m_pendingRequests.add(this);
					returnStatement = true;
				}
			}
			return returnStatement;
		}

		/**
		 * @return true if running the request succeeded (the request id is stored in m_requestId)
		 */
		public boolean runIfConnected()
		{
			Debug.log(getClass().getSimpleName());
			// An id of zero or more is remembered for its RESPONSE_CODE broadcast, and a negative
			// id still counts as success. On RemoteException the binder is cleared and false is
			// returned, so the caller rebinds and queues.
			if (m_billingService != null)
			{
				try
				{
					m_requestId = run();
					Debug.log("request id: " + m_requestId);
					if (m_requestId >= 0)
					{
						m_sentRequests.put(m_requestId, this);
					}
					return true;
				}
				catch (RemoteException e)
				{
					onRemoteException(e);
				}
			}
			return false;
		}

		/**
		 * Called when the billing service throws a RemoteException while running this request.
		 */
		protected void onRemoteException(RemoteException e)
		{
			Debug.log("remote billing service crashed", e);
			// With the binder cleared, every later request fails runIfConnected until a new bind
			// connects.
			m_billingService = null;
		}

		/**
		 * Subclasses should override this method to run the request.
		 * 
		 * @return the request id associated with the request
		 * @throws RemoteException
		 *             if a RemoteException occurs
		 */
		abstract protected long run() throws RemoteException;

		/**
		 * Called when the response code has been received for the request. Subclasses can override this method to do additional
		 * processing.
		 * 
		 * @param responseCode
		 *            the response code received as the result of the request
		 */
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{

		}

		@SuppressWarnings("static-access")
		protected Bundle makeRequestBundle(String method)
		{
			// Every request carries the method name, API version 1 and this app's package name,
			// and subclasses add their own keys on top.
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			Debug.log("makeRequestBundle.method - " + method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", IAPJava.m_activity.getPackageName());
			Debug.log("makeRequestBundle.package - " + IAPJava.m_activity.getPackageName());
			return request;
		}

		protected void logResponseCode(String method, Bundle response)
		{
			// Converts the integer RESPONSE_CODE through Consts.ResponseCode.valueOf only for
			// logging.
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
			Debug.log(method + " received " + responseCode.toString());
		}
	}

	/**
	 * Wrapper class that checks if in-app billing is supported.
	 */
	public static class CheckBillingSupported extends BillingRequest
	{
		@SuppressWarnings("static-access")
		public CheckBillingSupported()
		{
			// This object is never created as a side effect of starting this service; we pass -1 as
			// the startId to indicate that we should not stop this service after executing this
			// request.
			super(-1);
			Debug.log("~~ CheckBillingSupported");
		}

		@Override
		protected long run() throws RemoteException
		{
			Debug.log("Running CheckBillingSupported");

			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			Bundle response = m_billingService.sendBillingRequest(request);
			int responseCode = response.getInt("RESPONSE_CODE");
			Debug.log("CheckBillingSupported response code: " + Consts.ResponseCode.valueOf(responseCode) + "  packageID=" + IAPJava.m_activity.getPackageName());
			// The answer comes from the synchronous response and goes to ResponseHandler at once;
			// only RESULT_OK counts as supported.
			boolean billingSupported = (responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
			ResponseHandler.checkBillingSupportedResponse(billingSupported);
			// The result is handled synchronously, so no response code is
			// expected; return an invalid request ID.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * Wrapper class that confirms a list of notifications to the server.
	 */
	public static class ConfirmNotifications extends BillingRequest
	{
		/**
		 * Notification ids to acknowledge, sent unchanged under NOTIFY_IDS.
		 */
		final String[] m_notifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds)
		{
			super(startId);
			m_notifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Wrapper class that requests in-app billing.
	 */
	public static class RequestPurchase extends BillingRequest
	{
		/**
		 * Lower-cased product id, which the observer reads for logging.
		 */
		public final String m_productId;
		public final String m_developerPayload;

		public RequestPurchase(String itemId)
		{
			this(itemId, null);
		}

		public RequestPurchase(String itemId, String developerPayload)
		{
			// This object is never created as a side effect of starting this
			// service so we pass -1 as the startId to indicate that we should
			// not stop this service after executing this request.
			super(-1);
			m_productId = itemId;
			m_developerPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", m_productId);
			Debug.log("run.m_productId - " + m_productId);
			
			if (m_developerPayload != null)
			{
				request.putString("DEVELOPER_PAYLOAD", m_developerPayload);
				Debug.log("run.m_developerPayload - " + m_developerPayload);
			}

			Bundle response = m_billingService.sendBillingRequest(request);
			// The service returns the purchase screen as a PendingIntent; without one, the
			// purchase fails immediately.
			PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
			
			long requestId;
			
			if (pendingIntent == null)
			{
				Debug.log("Error with requestPurchase");
				// Resolves the in-flight purchase right away, sending event code 4 and clearing
				// the saved id.
				instance.currentItemFailed();
				requestId = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			else
			{
				Intent intent = new Intent();
				Debug.log("Starting RequestPurchase");
				// The purchase screen is launched through ResponseHandler, and the outcome is
				// handled later by handleCommand.
				ResponseHandler.buyPageIntentResponse(pendingIntent, intent);

				requestId = response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
				Debug.log("Done with RequestPurchase, requestId(this still valid?) = " + requestId);
			}
			return requestId;
		}

		/**
		 * Called when the response code for the request has been received.
		 */
		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived(instance, this, responseCode);
		}
	}

	/**
	 * Wrapper class that sends a RESTORE_TRANSACTIONS request to the Market Billing service.
	 */
	public static class RestoreTransactions extends BillingRequest
	{
		/**
		 * Nonce sent with the request and kept so it can be handed to Security.removeNonce if the
		 * call throws.
		 */
		long m_cryptographicNonce;

		public RestoreTransactions()
		{
			// This object is never created as a side effect of starting this
			// service so we pass -1 as the startId to indicate that we should
			// not stop this service after executing this request.
			super(-1);
		}

		@Override
		protected long run() throws RemoteException
		{
			// cryptographicNonce prevents replay attacks.
			m_cryptographicNonce = Security.generateNonce();

			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", m_cryptographicNonce);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("restoreTransactions", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e)
		{
			super.onRemoteException(e);
			// Clears the binder first, then passes this request's nonce to Security.removeNonce.
			Security.removeNonce(m_cryptographicNonce);
		}

		/**
		 * Called when the response code for the request has been received.
		 */
		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived(instance, this, responseCode);
		}
	}

	/**
	 * Wrapper class that sends a GET_PURCHASE_INFORMATION request to the Market Billing service.
	 */
	public static class GetPurchaseInformation extends BillingRequest
	{
		long m_cryptographicNonce;
		final String[] m_notifyIds;

		/**
		 * The start id from the intent is kept so that, when this request runs from the queue,
		 * stopSelf can end the service.
		 */
		public GetPurchaseInformation(int startId, String[] notifyIds)
		{
			super(startId);
			m_notifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException
		{
			// cryptographicNonce prevents replay attacks.
			m_cryptographicNonce = Security.generateNonce();

			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", m_cryptographicNonce);
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e)
		{
			super.onRemoteException(e);
			Security.removeNonce(m_cryptographicNonce);
		}
	}

	/**
	 * Observes billing support, purchase state changes and request responses, and updates the purchase state and item logs.
	 */
	private static class GluPurchaseObserver extends PurchaseObserver
	{
		public GluPurchaseObserver(Handler handler)
		{
			// Built with the activity and the static handler; init registers it with
			// ResponseHandler.
			super(IAPJava.m_activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
			Debug.log("supported: " + supported);
			
			// The answer replaces the provisional true from initStatics, and m_billingVerified
			// lets tick start the restore.
			m_billingSupported = supported;
			m_billingVerified = true;
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
				String developerPayload)
		{
			// PURCHASED is always logged; it sets state 1 only when a purchase is in flight and
			// the item id matches the saved id, and otherwise shows a success message while the
			// item waits for an award pass. REFUNDED is logged for removal, and CANCELED fails the
			// in-flight purchase whatever its item, or shows a failure message when none is in
			// flight.
			synchronized (ITEM_MANAGEMENT_LOCK)
			{
				if (purchaseState == Consts.PurchaseState.PURCHASED)
				{
					if (instance.transactionInProgress())
					{
						// Compares the store's item id exactly with the lower-cased saved id.
						if (itemId.equals(m_savedProductId))
						{
							m_purchasingState = 1;
						}
						else
						{
							IAP.displayAsyncSuccessMessage();
						}
						
						instance.storeItemToAdd(itemId, purchaseTime);
					}
					else
					{
						IAP.displayAsyncSuccessMessage();
						instance.storeItemToAdd(itemId, purchaseTime);
					}
				}
				else if (purchaseState == Consts.PurchaseState.REFUNDED)
				{
					instance.storeItemToRemove(itemId, purchaseTime);
				}
				else if (purchaseState == Consts.PurchaseState.CANCELED)
				{
					Debug.log("Purchase failed to be processed.");
					
					if (instance.transactionInProgress())
					{
						m_purchasingState = 2;
					}
					else
					{
						IAP.displayAsyncFailureMessage();
					}
				}
			}
		}
		
		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, Consts.ResponseCode responseCode)
		{
			Debug.log(request.m_productId + ": " + responseCode);
			
			// Sets the same states as checkResponseCode; RESULT_OK leaves the state at 0, so tick
			// keeps waiting for a purchase-state change or the timeout.
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				Debug.log("Purchase successfully sent to server.");
			}
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
			{
				Debug.log("User cancelled.");
				m_purchasingState = 3;
			}
			else
			{
				Debug.log("Purchase failed.");
				m_purchasingState = 2;
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			Debug.log("completed RestoreTransactions request = " + responseCode);
			
			// Update the shared preferences so that we don't perform a RestoreTransactions again.
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				SharedPreferences prefs = IAPJava.m_activity.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				// commit writes synchronously, so the flag is stored before the next
				// managedCallRestoreTransactions reads it.
				edit.commit();
			}
		}
	}
	
	/**
	 * One persisted log entry: the product id, the purchase time used as the duplicate key, the
	 * consumed flag, and 32 reserved bytes written with every record.
	 */
	private static class GIAPSingleItem
	{
		private String m_productId = null;
		/**
		 * Consumed entries stay in the file; awarding skips them, but they still block re-adding
		 * the same purchase time.
		 */
		private boolean m_consumed = false;
		private long m_purchaseTime = 0;
		private byte[] m_reserved = new byte[32]; // in case you need to add anything in the future...

		public GIAPSingleItem()
		{
			for (int i = 0; i < m_reserved.length; i++)
			{
				m_reserved[i] = 0;
			}
		}
	}
	
	/**
	 * List of purchase or refund entries that is only ever appended to, loaded once on first use
	 * and rewritten in full after every change. Entries are consumed in insertion order, except
	 * through immediatelyGiveSpecificItem.
	 */
	private static class GIAPSaveFile
	{
		private String m_filename = null;

		private Vector<GIAPSingleItem> m_items = new Vector<GIAPSingleItem>();
		private boolean m_loaded = false;
		private boolean m_exceptionOnSave = false;

		public GIAPSaveFile(String filename)
		{
			m_filename = filename;
		}

		public boolean isValid()
		{
			// Reports whether the most recent save succeeded; a log that was never saved counts as
			// valid.
			return (m_exceptionOnSave == false);
		}

		/**
		 * Deduplicates by purchase time alone: an entry with a time already present is dropped
		 * even for a different product id, so a notification delivered twice is logged once.
		 */
		public void addItem(String productId, long purchaseTime)
		{
			loadFile();

			for (int i = 0; i < m_items.size(); i++)
			{
				if (m_items.elementAt(i).m_purchaseTime == purchaseTime) return;
			}

			GIAPSingleItem tmp = new GIAPSingleItem();

			tmp.m_productId = productId;
			tmp.m_purchaseTime = purchaseTime;
			tmp.m_consumed = false;

			m_items.add(tmp);

			saveFile();
		}

		/**
		 * Loads on demand and returns true if any entry is unconsumed; an empty or unreadable file
		 * gives false.
		 */
		public boolean hasUnhandledItems()
		{
			loadFile();

			boolean retStatement = false;
			for (int i = 0; i < m_items.size(); i++)
			{
				if (!m_items.elementAt(i).m_consumed)
				{
					retStatement = true;
				}
			}

			return retStatement;
		}

		/**
		 * Awards by product id: the first unconsumed entry for that id is sent with event code 2,
		 * then marked consumed and saved. Unlike tryGivingOneItem, it ignores native code's return
		 * value.
		 */
		public boolean immediatelyGiveSpecificItem(String productId)
		{
			if (!hasUnhandledItems())
			{
				Debug.log("No items unhandled...bad call...");
				return false;
			}

			GIAPSingleItem tmpItem = getSpecificUnclaimedItem(productId);
			Debug.log("immediatelyGiveSpecificItem " + productId);

			IAPJava.iapCallbackEventS(2, 0, IAP.m_realToNativeProductIdHash.get(tmpItem.m_productId));

			tmpItem.m_consumed = true;
			saveFile();
			return true;
		}

		/**
		 * Offers the oldest unconsumed entry to native code and marks it consumed only when the
		 * callback returns non-zero; a refusal leaves the log unchanged.
		 */
		public boolean tryGivingOneItem(boolean madeMistake)
		{
			if (!hasUnhandledItems())
			{
				Debug.log("No items to give...yeah wtf? o.o");
				return false;
			}

			if (instance.asynchronousGiveUserItem(getTopItem().m_productId, madeMistake))
			{
				removeTopItem();
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Same as tryGivingOneItem, but through the removal callback for refunded items.
		 */
		public boolean tryRefundingOneItem()
		{
			if (!hasUnhandledItems())
			{
				Debug.log("No items to remove...fix your code.");
				return false;
			}

			if (instance.asynchronousRemoveUserItem(getTopItem().m_productId))
			{
				removeTopItem();
				return true;
			}
			else
			{
				return false;
			}
		}

		public int getHistoricalCount()
		{
			return m_items.size();
		}

		/**
		 * Oldest unconsumed entry in file order.
		 */
		private GIAPSingleItem getTopItem()
		{
			for (int i = 0; i < m_items.size(); i++)
			{
				if (!m_items.elementAt(i).m_consumed) return m_items.elementAt(i);
			}
			Debug.log("No top item. Crashing now.");
			return null;
		}

		private GIAPSingleItem getSpecificUnclaimedItem(String productId)
		{
			for (int i = 0; i < m_items.size(); i++)
			{
				if ((m_items.elementAt(i).m_productId.equals(productId)) && !m_items.elementAt(i).m_consumed)
					return m_items.elementAt(i);
			}
			Debug.log("No remaining of specific requested item. Crashing now.");
			return null;
		}

		private void removeTopItem()
		{
			// Marks the entry instead of deleting it, so the saved file keeps its purchase-time
			// history for deduplication.
			getTopItem().m_consumed = true;
			saveFile();
		}

		/**
		 * Runs once per object: m_loaded is set before reading, so a failed load is not retried
		 * and the list keeps whatever was read before the failure. Records are read back to back
		 * until the stream has nothing available, and then the file's integrity is checked; a
		 * failed check deletes the file and drops every entry.
		 */
		private void loadFile()
		{
			if (m_loaded) return;
			m_loaded = true;
			
			Debug.log("Loading " + m_filename);
			
			try
			{
				File f = new File(GluUtil.getSecureSaveDirectory() + m_filename);

				if (f.exists())
				{
					FileInputStream fis = GluUtil.getFISCrc32(f);
					boolean read = false;

					try
					{
						while (fis.available() > 0)
						{
							GIAPSingleItem tmp = new GIAPSingleItem();

							tmp.m_productId = GluUtil.readString(fis);
							tmp.m_purchaseTime = GluUtil.readLong(fis);
							tmp.m_consumed = GluUtil.readBoolean(fis);
							GluUtil.readByteArray(fis, tmp.m_reserved);
							m_items.add(tmp);

							Debug.log("Loading " + tmp.m_productId + " " + tmp.m_purchaseTime + " " + tmp.m_consumed);

							read = true;
						}
					}
					finally
					{
						fis.close();
					}

					// An existing but empty file is not verified.
					if (read)
					{
						if (!GluUtil.verifySecureFile(f))
						{
							Debug.log("File " + m_filename + " integrity failed.");
							
							f.delete();
							m_items.removeAllElements();
						}
					}
				}
			}
			catch (Exception ex)
			{
				Debug.log("Exception loading file " + m_filename + ". Come on, you can be cleaner than that.", ex);
			}
		}

		/**
		 * Writes every entry to a temporary secure file in the same field order that loadFile
		 * reads, then passes the real path to GluUtil.saveSecureFile. Any exception marks the log
		 * invalid until a later save succeeds.
		 */
		private void saveFile()
		{
			Debug.log("Saving " + m_filename);
			
			try
			{
				File trueF = new File(GluUtil.getSecureSaveDirectory() + m_filename);
				File f = GluUtil.getTmpSecureFile();
				
				FileOutputStream fos = new FileOutputStream(f, false);

				try
				{
					for (int i = 0; i < m_items.size(); i++)
					{
						GluUtil.writeString(fos, m_items.elementAt(i).m_productId);
						GluUtil.writeLong(fos, m_items.elementAt(i).m_purchaseTime);
						GluUtil.writeBoolean(fos, m_items.elementAt(i).m_consumed);
						// The reserved bytes are written for every record so that each one matches
						// what loadFile reads back.
						GluUtil.writeByteArray(fos, m_items.elementAt(i).m_reserved);

						Debug.log("Saving " + m_items.elementAt(i).m_productId + " " + m_items.elementAt(i).m_purchaseTime
								+ " " + m_items.elementAt(i).m_consumed);
					}
				}
				finally
				{
					fos.close();
				}

				GluUtil.saveSecureFile(trueF);
				m_exceptionOnSave = false;
			}
			catch (Exception ex)
			{
				Debug.log("Exception saving file " + m_filename + ". Come on, you can be cleaner than that.", ex);
				m_exceptionOnSave = true;
			}
		}
		
		private void deleteFile()
		{
			Debug.log("Deleting no longer needed " + m_filename);
			File f = new File(GluUtil.getSecureSaveDirectory() + m_filename);
			f.delete();
		}
	}
}
