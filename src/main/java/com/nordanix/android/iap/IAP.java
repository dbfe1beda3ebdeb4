package com.nordanix.android.iap;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

import java.util.Currency;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The IAP layer behind IAPJava: the one backend (GluGoogleIAP) as IAP.instance, and the static
 * answers that work without it or only ask it.
 */
public class IAP
{
	/**
	 * Null until createIAPInstance runs. The statics below check for it where they can answer
	 * without it.
	 */
	public static IAPObject instance = null;

	/**
	 * Real (store) product id to the engine's id; filled by initSingleProduct, read by the
	 * backend's callbacks to name the product to the engine.
	 */
	public static Hashtable<String, String> m_realToNativeProductIdHash = new Hashtable<String, String>();

	// Index is the event code of IAPJava.iapEvent.
	private static final String[] EVENT_NAMES =
	{
		null,
		"IS_IAP_SUPPORTED",
		"BUY_PRODUCT",
		"RESTORE_UNCLAIMED_ITEMS",
		"INIT",
		"GET_TRANSACTION_STATE",
		"TICK",
		"GET_PRODUCT_TYPE",
		"IS_PRODUCT_VALID",
		"HAS_BUTTON",
		"SET_BUTTON_CENTER_XY",
		"SET_BUTTON_VISIBLE",
		"IS_IAP_CONNECTED",
		"QUERY_SINGLE_PRODUCT",
		"IS_ITEM_SUPPORTED",
		"HAS_INVENTORY_LOADED",
		"IS_GOOGLE_SERVICE_CONNECTED",
		"FORCE_ASYNCHRONOUS_PURCHASE_AWARD",
		"PRODUCT_DATA_COMPLETE",
		"SET_PUBLIC_KEY"
	};

	/**
	 * The backend as IAPJava and these statics use it.
	 */
	public interface IAPObject
	{
		void init();
		void buyProduct(String nativeProductId);
		void restoreUnclaimedItems();
		void tick(int msSinceLastTick);
		int getProductType(String productId);
		boolean isProductValid(String nativeProductId);
		void setButtonCenterXY(int centerXY);
		void setButtonVisible(int iapResultSubCode);
		boolean isIAPConnected();
		void querySingleProduct(String nativeProductId);
		boolean forceAsynchronousPurchaseAward();
		String getRealProductId(String nativeProductId);
		String getAttribute(int product, String attribute);
		String getCurrencySymbol();
		boolean isIAPSupported();
		boolean isGoogleServiceConnected();
		boolean hasInventoryLoaded();
		boolean isItemAvailable(String realProductId);
	}

	/**
	 * An entry of the backend's inventory table; this backend loads none.
	 */
	public static class Inventory
	{
	}

	/**
	 * Creates the Google backend, whose constructor sets instance (and resets its static state).
	 */
	public static void createIAPInstance()
	{
		// The object is not kept here; its constructor stores it.
		new GluGoogleIAP(new IAP());
	}

	/**
	 * Remembers the engine's id under the real one, so the backend can answer with the engine's id.
	 */
	public static void initSingleProduct(String nativeProductId)
	{
		// Needs instance, so createIAPInstance must have run first. Hashtable takes no nulls, so a
		// null real id throws.
		m_realToNativeProductIdHash.put(instance.getRealProductId(nativeProductId), nativeProductId);
	}

	/**
	 * Works before init (event 1): without an instance only the API level (4 or more) is checked.
	 */
	public static boolean isIAPSupported()
	{
		if (instance == null)
		{
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT;
		}
		return instance.isIAPSupported();
	}

	/**
	 * 0 none, 1 completed, 2 failed, 3 cancelled.
	 */
	public static int getTransactionState()
	{
		// Read straight from the backend's static field, so it answers even without an instance.
		return GluGoogleIAP.m_purchasingState;
	}

	/**
	 * The Google backend draws no button.
	 */
	public static boolean doesIAPHaveButton()
	{
		return false;
	}

	public static boolean nativeIsItemSupported(String nativeProductId)
	{
		if (instance == null)
		{
			return false;
		}
		// The engine's id is mapped to the store's id before the backend is asked.
		return instance.isItemAvailable(instance.getRealProductId(nativeProductId));
	}

	public static boolean hasInventoryLoaded()
	{
		return instance != null && instance.hasInventoryLoaded();
	}

	public static boolean isGoogleServiceConnected()
	{
		return instance != null && instance.isGoogleServiceConnected();
	}

	/**
	 * The currency symbol of that locale, as that locale writes it.
	 */
	public static String getCurrencySymbol(String language, String country)
	{
		// Example: ("en", "US") gives "$". Currency.getInstance throws IllegalArgumentException
		// for a country it has no currency for.
		Locale locale = new Locale(language, country);
		return Currency.getInstance(locale).getSymbol(locale);
	}

	public static void displayAsyncSuccessMessage()
	{
		showToast("Your purchase has been added.");
	}

	public static void displayAsyncFailureMessage()
	{
		showToast("Your purchase could not be completed.");
	}

	/**
	 * Callers may be on any thread, so the Toast is shown on the activity's UI thread.
	 */
	private static void showToast(final String text)
	{
		// Needs IAPJava.m_activity, which GluGameActivity.onCreate sets.
		final Activity activity = IAPJava.m_activity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The name of an iapEvent code for the log, or the number when unknown.
	 */
	public static String eventToString(int event)
	{
		// Index 0 has no name. Codes outside 1 to 19 print as the number, so 20 prints as "20".
		if (event >= 1 && event < EVENT_NAMES.length)
		{
			return EVENT_NAMES[event];
		}
		return String.valueOf(event);
	}
}
