/*
 * Plain stand-in for the Tapjoy SDK: the answer to TapjoyConnect.spendTapPoints.
 */
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
