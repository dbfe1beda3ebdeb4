/*
 * Bridges integer-coded in-app purchase requests to the IAP singleton, and sends purchase results
 * back to a Unity object as tagged strings through UnityPlayer.UnitySendMessage. iapEvent decodes
 * an optional byte-array argument and answers queries with ints. Event 4 stores the callback
 * object name, then creates and initializes IAP.instance. Results arrive through iapCallbackEventS
 * or iapCallbackEvent; BuyProductComplete and AppendTransaction build the message text.
 * m_callbackObjectName is set only by event 4, so any message sent before that uses a null object
 * name.
 */
package com.nordanix.android.iap;

import android.app.Activity;

import com.nordanix.googleiap.Security;
import com.unity3d.player.UnityPlayer;

public class IAPJava
{
	/**
	 * Not assigned here, yet iapEvent calls toString on it for every logged event, so it must be
	 * non-null before any event other than 1, 6 or 17 arrives.
	 */
	public static Activity m_activity;
	/**
	 * Unity GameObject that receives every UnitySendMessage call; written from the string argument
	 * of event 4.
	 */
	public static String m_callbackObjectName;

	/**
	 * Boolean queries return 1 or 0, events 5 and 7 pass their int through, and actions and
	 * unknown codes return 0.
	 */
	static public int iapEvent (int event, int iParam, byte[] paramBA)
	{
		
		String paramS = null;
		
		if (paramBA != null)
		{
			// Uses the default charset; trim also strips the trailing NUL that iapCallbackEventS
			// appends, e.g. bytes "sku1\0" become "sku1".
			paramS = new String(paramBA);
			paramS = paramS.trim();
		}
		
		// Skip logging for tick, asynchronous purchase award and IAP-supported queries

		if (event != 6 && event != 17 && event != 1)
		{
			Debug.log ("Entering IAPJava.iapEvent(" + IAP.eventToString(event) + ", " + iParam + ", " + paramS + ") m_activity - " + m_activity.toString());
		}
		
		// Events 1 and 18 are handled before the instance check, so they work before
		// initialization.
		if(event == 1)
		{		
			return IAP.isIAPSupported() ? 1 : 0;
		}
		else if(event == 18)
		{
			// Forwards the decoded text to Unity as is; a null byte array sends null.
			UnityPlayer.UnitySendMessage(m_callbackObjectName, "Callback_RequestProductDataComplete", paramS); 
			return 0;
		}
		else if (IAP.instance == null)
		{
			// Before initialization only event 4 does anything; every other code returns 0,
			// including static queries such as 9, 14, 15 and 16.
			if (event == 4)
			{
				m_callbackObjectName = paramS;
				IAP.createIAPInstance();
				IAP.instance.init();
			}
				
			return 0;
		}
		else if(event == 2)
		{
			IAP.instance.buyProduct(paramS);
		}
		else if(event == 3)
		{
			IAP.instance.restoreUnclaimedItems();
		}
		else if(event == 4)
		{
			// Repeating event 4 after setup runs createIAPInstance and init again, possibly with a
			// new callback object name.
			m_callbackObjectName = paramS;
			IAP.createIAPInstance();
			IAP.instance.init();
		}
		else if(event == 5)
		{
			return IAP.getTransactionState();
		}
		else if(event == 6)
		{
			IAP.instance.tick(iParam);
		}
		else if(event == 7)
		{
			return IAP.instance.getProductType(paramS);
		}
		else if(event == 8)
		{		
			return IAP.instance.isProductValid(paramS) ? 1 : 0;
		}
		else if(event == 9)
		{		
			return (IAP.doesIAPHaveButton() ? 1 : 0);
		}
		else if(event == 10)
		{		
			IAP.instance.setButtonCenterXY (iParam);
		}
		else if(event == 11)
		{		
			IAP.instance.setButtonVisible(iParam);
		}
		else if(event == 12)
		{		
			return IAP.instance.isIAPConnected() ? 1 : 0;
		}
		else if(event == 13)
		{		
			IAP.instance.querySingleProduct(paramS);
		}
		else if(event == 14)
		{		
			return IAP.nativeIsItemSupported(paramS) ? 1 : 0;
		}
		else if(event == 15)
		{		
			return IAP.hasInventoryLoaded() ? 1 : 0;
		}
		else if(event == 16)
		{		
			return IAP.isGoogleServiceConnected() ? 1 : 0;
		}
		else if(event == 17)
		{		
			IAP.instance.forceAsynchronousPurchaseAward();
		}
		else if(event == 19)
		{		
			// Stores the key text in a static field on Security; a null byte array stores null.
			Security.BASE64_ENCODED_PUBLIC_KEY = paramS;
		}		

		
		return 0;

	}	

    enum SyncTransactionsState
    {
        ST_COMPLETE,
        ST_FAILED
    };

    enum RequestProductDataState
    {
        RPD_COMPLETE,
        RPD_TIMEDOUT,
        RPD_FAILED
    };

    /**
     * Each constant's name is the exact text placed in the BuyProductState tag.
     */
    enum BuyProductState
    {
        BP_COMPLETE,
        BP_CANCELLED,
        BP_FAILED
    };
    
    /// <summary>
    /// Android OS enumerations
    /// </summary>
    public static final int 			ANDROID_OS_1_0						= 1;
    public static final int 			ANDROID_OS_1_1						= 2;
    public static final int 			ANDROID_OS_1_5						= 3;
    public static final int 			ANDROID_OS_1_6						= 4;
    public static final int 			ANDROID_OS_2_0						= 5;
    public static final int 			ANDROID_OS_2_0_1					= 6;
    public static final int 			ANDROID_OS_2_1						= 7;
    public static final int 			ANDROID_OS_2_2						= 8;
    public static final int 			ANDROID_OS_2_3						= 9;
    public static final int 			ANDROID_OS_2_3_3					= 10;
    public static final int 			ANDROID_OS_3_0						= 11;
    public static final int 			ANDROID_OS_3_1						= 12;
    
    
    /**
     * Codes 1, 4 and 8 report a cancel or failure with no transaction. Codes 2 and 5 report
     * completion with the decoded text as product identifier. Codes 3, 6, 7 and 9 only log. The
     * result is always 1.
     */
    static public int iapCallbackEvent(int event, int iParam, byte[] paramBA)
	{
		String sParam = "";

        // A null array leaves sParam as "", so a completion then still appends a transaction block
        // with an empty ProductIdentifier.
        if(paramBA != null)
        	sParam = new String(paramBA).trim();
		
		switch(event)
		{
		case 1:
			Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_CANCELLED, " + iParam + ", " + sParam);
			BuyProductComplete(BuyProductState.BP_CANCELLED, null);
			break;
			
		case 2:
			Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_COMPLETED, " + iParam + ", " + sParam);
			BuyProductComplete(BuyProductState.BP_COMPLETE, sParam);
			break;
		case 3:
			Debug.log("Entering IAPJava.iapCallbackEvent(PRODUCT_DATA_RECEIVED, " + iParam + ", " + sParam);
			break;
		case 4:
			Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_FAILED, " + iParam + ", " + sParam);
			BuyProductComplete(BuyProductState.BP_FAILED, null);
			break;
		case 5:			
			Debug.log("Entering IAPJava.iapCallbackEvent(ADD_ITEM_ASYNCHRONOUSLY, " + iParam + ", " + sParam);
			BuyProductComplete(BuyProductState.BP_COMPLETE, sParam);
			break;
		case 6:
			Debug.log("Entering IAPJava.iapCallbackEvent(REMOVE_ITEM_ASYNCHRONOUSLY, " + iParam + ", " + sParam);
			break;
		case 7:
			Debug.log("Entering IAPJava.iapCallbackEvent(ITEM_NOT_AVAILABLE_IN_REGION, " + iParam + ", " + sParam);
			break;
		case 8:
			Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_TIMEOUT, " + iParam + ", " + sParam);
			BuyProductComplete(BuyProductState.BP_FAILED, null);
			break;
		case 9:
			// Logged under the same label as case 1, but sends nothing to Unity.
			Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_CANCELLED, " + iParam + ", " + sParam);
			break;
		default:
			break;
		}
		
		return 1;

	}	


	/**
	 * String entry point that repacks sParam into the NUL-terminated byte form iapCallbackEvent
	 * expects; null is passed through and becomes "" downstream.
	 */
	public static int iapCallbackEventS (int event, int iParam, String sParam)
	{
	   
		Debug.log("iapCallbackEvent - " + event + ", param - " + sParam);
		
		byte []paramBA = null;
		
		if(sParam != null)
		{
			char[] tmpChars = sParam.toCharArray();
			paramBA = new byte[tmpChars.length+1];
			int i = 0;
			for (; i < tmpChars.length; i++) 
				paramBA[i] = (byte)tmpChars[i];
			paramBA[i] = 0;
			return iapCallbackEvent(event, iParam, paramBA);
		}
		else
		{
			return iapCallbackEvent(event, iParam, paramBA);
		}
	}
	
    /**
     * For example, BP_CANCELLED with null gives
     * "<UnityIAP_Key=BuyProductState>BP_CANCELLED</UnityIAP_Key>". BP_COMPLETE with "sku1" adds a
     * Transaction block carrying "sku1".
     */
    static void BuyProductComplete(BuyProductState buyProductState, String transaction)
    {
    	String message = "";
    	
        message += "<UnityIAP_Key=BuyProductState>";
        switch (buyProductState)
        {
            case BP_COMPLETE:
            	message += "BP_COMPLETE";
                break;
            case BP_CANCELLED:
            	message += "BP_CANCELLED";
                break;
            case BP_FAILED:
            	message += "BP_FAILED";
                break;
            default:
            	message += "BP_UNKNOWN";
                break;
        }
        message += "</UnityIAP_Key>";

        // Reassignment is required because AppendTransaction returns a new string rather than
        // changing its argument.
        message = AppendTransaction(message, transaction);

        UnityPlayer.UnitySendMessage(m_callbackObjectName, "Callback_BuyProductComplete", message);
    }
	
    void AppendProduct(String message, String itemIdentifier)
    {
        if (itemIdentifier != null)
        {      
            message += "<UnityIAP_Key=Product>";
            message += "<UnityIAP_Key=Description></UnityIAP_Key>"; // description
            message += "<UnityIAP_Key=Title></UnityIAP_Key>"; // title
            message += "<UnityIAP_Key=ProductIdentifier>" + itemIdentifier + "</UnityIAP_Key>";
            message += "<UnityIAP_Key=Price></UnityIAP_Key>"; // price
            message += "<UnityIAP_Key=CurrencySymbol></UnityIAP_Key>"; // currencySymbol
            message += "<UnityIAP_Key=LocaleIdentifier></UnityIAP_Key>"; // localeIdentifier
            message += "</UnityIAP_Key>";
        }
    }

    /**
     * Appends a transaction block carrying only the product identifier; the other fields stay
     * empty. A null identifier returns message unchanged.
     */
    static String AppendTransaction(String message, String itemIdentifier)
    {
        if (itemIdentifier != null)
        {
            message += "<UnityIAP_Key=Transaction>";

            message += "<UnityIAP_Key=TransactionState>";
            message += "</UnityIAP_Key>";
            message += "<UnityIAP_Key=ProductIdentifier>" + itemIdentifier + "</UnityIAP_Key>";
            message += "<UnityIAP_Key=TransactionIdentifier></UnityIAP_Key>"; // transactionIdentifier
            message += "<UnityIAP_Key=ErrorDescription></UnityIAP_Key>"; // errorDescription
            message += "<UnityIAP_Key=ReceiptDescription></UnityIAP_Key>"; // receiptDescription
            message += "<UnityIAP_Key=Date></UnityIAP_Key>"; // date

            message += "</UnityIAP_Key>";
        }

        return message;
    }
}
