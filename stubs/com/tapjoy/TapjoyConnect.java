/*
 * Plain stand-in for the Tapjoy SDK's points service: no server, the balance is kept in memory.
 * It starts at 0 points (nothing paid); only awardTapPoints adds points, and the app itself never
 * calls it, so points come only from a test's own call. Spending more than the balance fails.
 * Answers go to the notifier at once, on the caller's thread.
 */
package com.tapjoy;

public final class TapjoyConnect {

	private static final String CURRENCY_NAME = "Points";

	private static TapjoyConnect sInstance;

	private int mPoints;

	private TapjoyConnect() {
	}

	/**
	 * Made on first call with no connect step, unlike the Tapjoy SDK, where requestTapjoyConnect
	 * must come first and this returns null until then.
	 */
	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (sInstance == null) {
			sInstance = new TapjoyConnect();
		}
		return sInstance;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		final int points;
		synchronized (this) {
			points = mPoints;
		}
		if (notifier != null) {
			notifier.getUpdatePoints(CURRENCY_NAME, points);
		}
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		final String error;
		final int points;
		synchronized (this) {
			if (amount <= 0) {
				error = "Invalid amount: " + amount;
			} else if (amount > mPoints) {
				error = "Balance too low: " + mPoints + " " + CURRENCY_NAME + ", " + amount + " asked";
			} else {
				mPoints -= amount;
				error = null;
			}
			points = mPoints;
		}
		if (notifier != null) {
			if (error != null) {
				notifier.getSpendPointsResponseFailed(error);
			} else {
				notifier.getSpendPointsResponse(CURRENCY_NAME, points);
			}
		}
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier) {
		final String error;
		final int points;
		synchronized (this) {
			if (amount <= 0) {
				error = "Invalid amount: " + amount;
			} else {
				mPoints += amount;
				error = null;
			}
			points = mPoints;
		}
		if (notifier != null) {
			if (error != null) {
				notifier.getAwardPointsResponseFailed(error);
			} else {
				notifier.getAwardPointsResponse(CURRENCY_NAME, points);
			}
		}
	}
}
