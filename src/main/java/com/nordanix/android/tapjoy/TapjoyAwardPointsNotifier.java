/*
 * Callback pair for award-points results: currency and total, or error text.
 */
package com.nordanix.android.tapjoy;

public interface TapjoyAwardPointsNotifier {
	public void getAwardPointsResponse(String currencyName, int pointTotal);
	public void getAwardPointsResponseFailed(String error);
}
