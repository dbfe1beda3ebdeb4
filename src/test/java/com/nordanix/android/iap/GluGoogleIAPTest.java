/*
 * Drives the Google in-app billing glue end to end under Robolectric, with the Market billing
 * service answered in-process. start launches the game activity, installs the Market object and
 * inits the shop through the event entry point. pump repeatedly idles the main looper and runs the
 * GluGoogleIAP service commands started by broadcasts, then returns the Unity messages. The tests
 * share static state: IAP.instance, the Security key, UnityPlayer.messages and the save files
 * giapa.dat and giapr.dat.
 */
package com.nordanix.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.nordanix.android.GluGameActivity;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Each test runs in a Robolectric sandbox, so the main looper, started services and broadcasts are
 * shadowed and only advance when pump drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class GluGoogleIAPTest
{
	/**
	 * Common prefix of every buy-completion message: object, method and the opening of the state
	 * key. Tests append the state and the closing tag.
	 */
	private static final String BUY = "Shop|Callback_BuyProductComplete|<UnityIAP_Key=BuyProductState>";
	/**
	 * Whole message for a completed buy of "Gem", with empty transaction, error, receipt and date
	 * fields.
	 */
	private static final String COMPLETE = BUY + "BP_COMPLETE</UnityIAP_Key><UnityIAP_Key=Transaction>"
			+ "<UnityIAP_Key=TransactionState></UnityIAP_Key><UnityIAP_Key=ProductIdentifier>Gem</UnityIAP_Key>"
			+ "<UnityIAP_Key=TransactionIdentifier></UnityIAP_Key><UnityIAP_Key=ErrorDescription></UnityIAP_Key>"
			+ "<UnityIAP_Key=ReceiptDescription></UnityIAP_Key><UnityIAP_Key=Date></UnityIAP_Key></UnityIAP_Key>";

	/**
	 * Increasing start id for each service command pump runs, so every startCommand gets a fresh
	 * id: 1, 2, 3 and so on.
	 */
	private int m_startId = 0;

	@Test
	public void buyRunsThroughTheMarket() throws Exception
	{
		// Clears the shared instance that earlier tests may have left, before the first event.
		IAP.instance = null;
		assertEquals(1, IAPJava.iapEvent(1, 0, null));

		MarketBillingService market = start(false);

		// The billing check and the restore sent during start come before the buy. The Market
		// answers the buy as user-cancelled because payNextPurchase was not called.
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS", "REQUEST_PURCHASE"), market.requests);
		assertEquals(1, IAPJava.iapEvent(12, 0, null));
		assertEquals(1, IAPJava.iapEvent(16, 0, null));
		assertEquals(3, IAPJava.iapEvent(5, 0, null));
		// The cancelled answer reaches Unity only after this event and a pump; after that, event 5
		// is back to 0.
		IAPJava.iapEvent(6, 100, null);
		assertEquals(BUY + "BP_CANCELLED</UnityIAP_Key>", pump());
		assertEquals(0, IAPJava.iapEvent(5, 0, null));
	}

	@Test
	public void paidAnswerWithoutValidSignatureIsNotDeliveredAndTimesOut() throws Exception
	{
		// The Market pays but signs nothing, so the purchase information is fetched yet neither
		// confirmed nor logged to giapa.dat.
		MarketBillingService market = start(true);

		assertTrue(market.requests.contains("GET_PURCHASE_INFORMATION"));
		assertFalse(market.requests.contains("CONFIRM_NOTIFICATIONS"));
		assertFalse(new File(GluUtil.getSecureSaveDirectory(), "giapa.dat").exists());
		assertEquals(0, IAPJava.iapEvent(5, 0, null));
		// The amounts passed with event 6 add up: 59000 sends nothing, and a further 1000 reaches
		// 60000, so the buy is reported failed.
		IAPJava.iapEvent(6, 59000, null);
		assertEquals("", pump());
		IAPJava.iapEvent(6, 1000, null);
		assertEquals(BUY + "BP_FAILED</UnityIAP_Key>", pump());
	}

	@Test
	public void purchasedStateBehindTheCheckCompletesTheBuy() throws Exception
	{
		start(true);
		File log = new File(GluUtil.getSecureSaveDirectory(), "giapa.dat");

		// Feeds a purchased state straight to ResponseHandler, past the signature check that the
		// previous test fails.
		ResponseHandler.purchaseResponse(IAPJava.m_activity, Consts.PurchaseState.PURCHASED, "gem", "o1", 5L, null);
		assertEquals(1, IAPJava.iapEvent(5, 0, null));
		IAPJava.iapEvent(6, 100, null);
		assertEquals(COMPLETE, pump());
		// consumed flag of the first record: 8-byte CRC, "gem" in UTF-16 with terminator, time
		assertEquals(1, Files.readAllBytes(log.toPath())[24]);

		ResponseHandler.responseCodeReceived(IAPJava.m_activity, new GluGoogleIAP.RequestPurchase("gem"),
				Consts.ResponseCode.RESULT_ERROR);
		assertEquals(2, IAPJava.iapEvent(5, 0, null));
	}

	@Test
	public void loggedItemsAreAwardedRefundedAndCheckedOnLoad() throws Exception
	{
		start(null);
		IAP.initSingleProduct("Gem");
		File log = new File(GluUtil.getSecureSaveDirectory(), "giapa.dat");
		File refunds = new File(GluUtil.getSecureSaveDirectory(), "giapr.dat");

		ResponseHandler.purchaseResponse(IAPJava.m_activity, Consts.PurchaseState.PURCHASED, "gem", "o1", 1L, null);
		assertEquals("", pump());
		// The purchase logged before this init is awarded only on event 17. A second event 17
		// finds it consumed and sends nothing.
		IAPJava.iapEvent(4, 0, "Shop".getBytes());
		IAPJava.iapEvent(17, 0, null);
		assertEquals(COMPLETE, pump());
		IAPJava.iapEvent(17, 0, null);
		assertEquals("", pump());

		ResponseHandler.purchaseResponse(IAPJava.m_activity, Consts.PurchaseState.PURCHASED, "gem", "o2", 2L, null);
		// Without event 17, the award of o2 comes once the event 6 amounts reach 60000 (59999 +
		// 1).
		IAPJava.iapEvent(6, 59999, null);
		assertEquals("", pump());
		IAPJava.iapEvent(6, 1, null);
		assertEquals(COMPLETE, pump());

		// the remove timer starts on init when a refund is waiting
		ResponseHandler.purchaseResponse(IAPJava.m_activity, Consts.PurchaseState.REFUNDED, "gem", "o1", 1L, null);
		IAPJava.iapEvent(4, 0, "Shop".getBytes());
		IAPJava.iapEvent(6, 59999, null);
		// Offset 24 is the consumed flag in the record layout given above. In the refund file it
		// turns 1 only when 60000 is reached.
		assertEquals(0, Files.readAllBytes(refunds.toPath())[24]);
		IAPJava.iapEvent(6, 1, null);
		assertEquals(1, Files.readAllBytes(refunds.toPath())[24]);
		assertEquals("", pump());

		ResponseHandler.purchaseResponse(IAPJava.m_activity, Consts.PurchaseState.PURCHASED, "gem", "o3", 3L, null);
		byte[] bytes = Files.readAllBytes(log.toPath());
		// Flipping one bit of the first byte breaks the log's CRC, so on load nothing is awarded
		// and the file is deleted.
		bytes[0] ^= 1;
		Files.write(log.toPath(), bytes);
		IAPJava.iapEvent(4, 0, "Shop".getBytes());
		IAPJava.iapEvent(17, 0, null);
		assertEquals("", pump());
		assertFalse(log.exists());
	}

	@Test
	public void textEventsAndPurchaseRefusals() throws Exception
	{
		start(null);
		String data = "{\"nonce\":1,\"orders\":[]}";

		// The trailing zero byte is dropped from the text before it goes to Unity.
		IAPJava.iapEvent(18, 0, "<d>x</d>\0".getBytes());
		assertEquals("Shop|Callback_RequestProductDataComplete|<d>x</d>", pump());

		// An empty key makes verification fail. Event 19 sets the key from its bytes, yet
		// verification still fails with no signature and with the one given. The key is emptied
		// again at the end of the test.
		Security.BASE64_ENCODED_PUBLIC_KEY = "";
		assertNull(Security.verifyPurchase(data, "c2ln"));
		IAPJava.iapEvent(19, 0, "S0VZ".getBytes());
		assertEquals("S0VZ", Security.BASE64_ENCODED_PUBLIC_KEY);
		assertNull(Security.verifyPurchase(data, null));
		assertNull(Security.verifyPurchase(data, "c2ln"));
		Security.BASE64_ENCODED_PUBLIC_KEY = "";
	}

	// Launches the game, inits with object "Shop" through the Market stand-in, runs the billing
	// check and the restore; with paid not null, buys "Gem" and waits for the Market's answer.
	private MarketBillingService start(Boolean paid) throws Exception
	{
		// Launches the game activity, then answers the app's billing bind with a fresh Market
		// object whose requests list the tests inspect.
		Robolectric.buildActivity(GluGameActivity.class).setup();
		MarketBillingService market = MarketBillingService.install(RuntimeEnvironment.getApplication());
		IAPJava.iapEvent(4, 0, "Shop".getBytes());
		pump();
		IAPJava.iapEvent(6, 100, null);
		IAPJava.iapEvent(6, 100, null);
		pump();
		if (paid != null)
		{
			if (paid)
			{
				market.payNextPurchase();
			}
			IAPJava.iapEvent(2, 0, "Gem".getBytes());
			// The buy request arrives from the app's buy thread, so this polls up to 100 × 50 ms =
			// 5 s for REQUEST_PURCHASE. It then waits 300 ms more before pumping the broadcasts of
			// that request.
			for (int i = 0; i < 100 && !market.requests.contains("REQUEST_PURCHASE"); i++)
			{
				Thread.sleep(50);
			}
			Thread.sleep(300);
			pump();
		}
		return market;
	}

	// Delivers broadcasts and runs the service commands they start, then returns and clears the
	// messages sent to Unity.
	private String pump()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Repeats until a round starts no GluGoogleIAP command, since a command may send
		// broadcasts whose receivers start more commands. Started intents for other components are
		// dropped.
		for (boolean ran = true; ran; )
		{
			ran = false;
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			{
				if (new ComponentName(app, GluGoogleIAP.class).equals(i.getComponent()))
				{
					Robolectric.buildService(GluGoogleIAP.class, i).create().startCommand(0, ++m_startId);
					ran = true;
				}
			}
		}
		// Each message is joined as object|method|text, one per line. The result is the empty
		// string when none were sent.
		String out = UnityPlayer.messages.stream().map(m -> String.join("|", m)).collect(Collectors.joining("\n"));
		UnityPlayer.messages.clear();
		return out;
	}
}
