/*
 * Checks TimeFormatter.format on millisecond values just under one hour, over one hour, and below
 * zero.
 */
package com.ixdaren.acc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void hoursAppearFromOneHourAndNegativeTimesShowZero() {
        // 3599999 ms is 59 min 59.999 s, so the expected text drops the fraction rather than
        // rounding up.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
