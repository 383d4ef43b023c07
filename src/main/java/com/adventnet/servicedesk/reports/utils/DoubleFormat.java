/*
 * Rounds numbers half-up through BigDecimal, shared by both public methods; format then pads to
 * the minimum number of decimals and renders plain text, and formatD returns the rounded value as
 * a Double.
 */
package com.adventnet.servicedesk.reports.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formatting for report cells; called from the expressions of the generated report designs,
 * so it must stay public and static.
 */
public class DoubleFormat {

    /**
     * Rounds to maxDecimals places and shows at least minPrecision of them: format(3.14159, 3, 2)
     * gives "3.142", format(3.1, 3, 2) gives "3.10". A null value gives "".
     */
    public static String format(Number value, int maxDecimals, int minPrecision) {
        if (value == null) {
            return ""; //No I18N
        }
        BigDecimal rounded = round(value, maxDecimals);
        // The minimum is capped at maxDecimals, so format(2, 1, 3) gives "2.0", not "2.000".
        if (rounded.scale() < Math.min(minPrecision, maxDecimals)) {
            rounded = rounded.setScale(Math.min(minPrecision, maxDecimals));
        }
        // toPlainString never uses exponent notation, so 1200 is shown as 1200.
        return rounded.toPlainString();
    }

    /**
     * The same rounding as format, kept as a number (for spreadsheet cells). Null stays null.
     */
    public static Double formatD(Number value, int maxDecimals, int minPrecision) {
        if (value == null) {
            return null;
        }
        // minPrecision has no effect here, since a Double keeps no trailing zeros.
        return round(value, maxDecimals).doubleValue();
    }

    private static BigDecimal round(Number value, int maxDecimals) {
        // Built from the number's text, so 0.1 stays 0.1 and not its binary expansion; a NaN or
        // infinite Double has no BigDecimal form and makes this throw NumberFormatException.
        BigDecimal decimal = new BigDecimal(value.toString());
        // Half-up: 2.345 to two places gives 2.35. A negative maxDecimals counts as 0.
        decimal = decimal.setScale(Math.max(maxDecimals, 0), RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale: 1200 at two places becomes 1200.00 and
        // then 1.2E+3 with scale -2. Resetting the scale to 0 restores 1200.
        if (decimal.scale() < 0) {
            decimal = decimal.setScale(0);
        }
        return decimal;
    }
}
