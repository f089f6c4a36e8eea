/*
 * Exact decimal subtraction helper.
 */
package com.lanvora.gfxiong.util;

import java.math.BigDecimal;

/**
 * Decimal arithmetic without binary rounding errors.
 */
public class DoubleUtil {

	/**
	 * v1 - v2, e.g. 100.3 - 50.1 gives 50.2 rather than 50.199999999999996.
	 */
	public static double sub(double v1, double v2) {
		// Double.toString keeps each operand's short decimal form, e.g. 100.3 stays 100.3, whereas
		// new BigDecimal(double) would carry the binary error along.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.subtract(b2).doubleValue();
	}
}
