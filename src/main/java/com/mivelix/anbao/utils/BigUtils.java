/*
 * Formats a double with exactly one decimal place for display.
 */
package com.mivelix.anbao.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formatting for display.
 */
public class BigUtils {

    /**
     * The value rounded half-up to one decimal, e.g. 2.46 gives "2.5".
     */
    public static String getBigDecimal1(double value) {
        // valueOf goes through the double's shortest decimal text, so 2.45 rounds to "2.5" without
        // binary error.
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }
}
