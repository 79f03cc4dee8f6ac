/*
 * Plain stand-in for the Tapjoy SDK: the answer to TapjoyConnect.awardTapPoints.
 */
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {
	void getAwardPointsResponse(String currencyName, int pointTotal);

	void getAwardPointsResponseFailed(String error);
}
