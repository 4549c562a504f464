/*
 * Unit checks that compare TvMath's seek ramp and clamping, its installer detection and its poster
 * grid sizing against fixed worked values.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TvMathTest {
    @Test
    public void seekRampsUpAndStaysBetweenStartAndEnd() {
        assertEquals(10000L, TvMath.seekStep(1));
        assertEquals(60000L, TvMath.seekStep(9));
        // Seeking back 10 s from 5 s clamps to 0. Seeking forward 20 s from 50 s with a 60 s end
        // stops at 58500, which is 1500 short of the end. An end of 0 applies no upper clamp, so
        // the result is 70000.
        assertEquals(0L, TvMath.seekTarget(5000, -10000, 60000));
        assertEquals(58500L, TvMath.seekTarget(50000, 20000, 60000));
        assertEquals(70000L, TvMath.seekTarget(50000, 20000, 0));
    }

    @Test
    public void installerCountsAsOpenedOnlyIfAppPausedAfterRequest() {
        assertTrue(TvMath.installerOpened(2000, 1000));
        assertFalse(TvMath.installerOpened(0, 1000));
    }

    @Test
    public void gridGrowsWithWidthFromThreeColumns() {
        assertEquals(10, TvMath.columns(1920));
        assertEquals(132, TvMath.posterWidth(1920));
        // With 400 and 240 the grid still keeps three columns, each 100 wide.
        assertEquals(3, TvMath.columns(400, 240));
        assertEquals(100, TvMath.posterWidth(400, 240));
    }
}
