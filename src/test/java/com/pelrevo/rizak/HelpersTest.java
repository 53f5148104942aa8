/*
 * Checks TimeFormat.format on millisecond counts: negatives show 0:00, seconds are truncated
 * (65999 ms is 1:05), and hours appear from 3600000 ms on.
 */
package com.pelrevo.rizak;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpersTest
{
    @Test
    public void timeFormatShowsHoursFromOneHourOn()
    {
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("1:05", TimeFormat.format(65_999));
        assertEquals("59:59", TimeFormat.format(3_599_999));
        assertEquals("1:00:00", TimeFormat.format(3_600_000));
        assertEquals("1:02:03", TimeFormat.format(3_723_000));
    }
}
