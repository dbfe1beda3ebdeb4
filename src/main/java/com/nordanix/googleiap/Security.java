package com.nordanix.googleiap;

import android.text.TextUtils;
import android.util.Base64;

import com.nordanix.android.iap.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the Market's purchase data: the signature against the app's public key, and the nonce
 * against those this app sent. No key ships; the engine sets it with event 19, and until then
 * every purchase is refused.
 */
public class Security
{
	/**
	 * The app's public key from the Market, Base64 of its X.509 encoding.
	 */
	public static String BASE64_ENCODED_PUBLIC_KEY = "";

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Nonces sent and not yet answered; touched only through the synchronized methods, so the
	 * class lock guards it.
	 */
	private static final HashSet<Long> sm_knownNonces = new HashSet<Long>();

	/**
	 * One order of the Market's purchase data.
	 */
	public static class VerifiedPurchase
	{
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
	}

	public static synchronized long generateNonce()
	{
		long nonce = RANDOM.nextLong();
		sm_knownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce)
	{
		sm_knownNonces.remove(nonce);
	}

	private static synchronized boolean isNonceKnown(long nonce)
	{
		return sm_knownNonces.contains(nonce);
	}

	/**
	 * Returns the orders of signedData, or null when the signature does not verify (no key, no or
	 * bad signature), the nonce was not sent by this app, or the data is not the Market's JSON.
	 * A verified nonce is used up.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
	{
		// Null data, an empty signature and an empty key are refused before any decoding.
		if (signedData == null || TextUtils.isEmpty(signature) || TextUtils.isEmpty(BASE64_ENCODED_PUBLIC_KEY))
		{
			Debug.log("Purchase data refused: no signature or no key.");
			return null;
		}

		if (!verify(signedData, signature))
		{
			Debug.log("Purchase data refused: signature does not match.");
			return null;
		}

		try
		{
			JSONObject json = new JSONObject(signedData);

			// A missing or non-numeric nonce throws JSONException and refuses the whole data.
			long nonce = json.getLong("nonce");
			if (!isNonceKnown(nonce))
			{
				Debug.log("Purchase data refused: unknown nonce " + nonce);
				return null;
			}
			// Used up before the orders are read, so a later parse failure still spends it, and a
			// second delivery of the same data is refused.
			removeNonce(nonce);

			JSONArray orders = json.getJSONArray("orders");
			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			// An empty orders array gives an empty list, not null.
			for (int i = 0; i < orders.length(); i++)
			{
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				// purchaseState, productId and purchaseTime are required; a missing one refuses
				// all the data. notificationId, orderId and developerPayload fall to null. A state
				// outside 0 to 2 throws from valueOf.
				purchase.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
				purchase.notificationId = order.optString("notificationId", null);
				purchase.productId = order.getString("productId");
				purchase.orderId = order.optString("orderId", null);
				purchase.purchaseTime = order.getLong("purchaseTime");
				purchase.developerPayload = order.optString("developerPayload", null);
				purchases.add(purchase);
			}
			return purchases;
		}
		catch (JSONException e)
		{
			Debug.log("Purchase data refused: not the Market's JSON.", e);
			return null;
		}
	}

	/**
	 * SHA1withRSA over the data's bytes; a key or signature that does not decode fails too.
	 */
	private static boolean verify(String signedData, String signature)
	{
		try
		{
			// Bad Base64 throws IllegalArgumentException, and a key that is not X.509 throws a
			// GeneralSecurityException; both are caught below.
			byte[] keyBytes = Base64.decode(BASE64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			// getBytes() uses the default charset, UTF-8 on Android; these must be the bytes that
			// were signed.
			check.update(signedData.getBytes());
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException e)
		{
			Debug.log("Signature check failed.", e);
			return false;
		}
		catch (IllegalArgumentException e)
		{
			Debug.log("Key or signature is not Base64.", e);
			return false;
		}
	}
}
