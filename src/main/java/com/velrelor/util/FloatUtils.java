/*
 * Steps a float toward a target by a bounded amount, suited to per-frame animation.
 */
package com.velrelor.util;

public final class FloatUtils {

	private FloatUtils() {
	}

	/**
	 * Moves current toward target by at most step, without passing it.
	 */
	public static float animate(float current, float target, float step) {
		if (current < target) {
			// E.g. 0.9 toward 1 by 0.3 gives min(1.2, 1) = 1, not 1.2.
			return Math.min(current + step, target);
		} else if (current > target) {
			return Math.max(current - step, target);
		}
		return target;
	}
}
