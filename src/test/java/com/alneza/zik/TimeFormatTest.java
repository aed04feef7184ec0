package com.alneza.zik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesAndSecondsAndNegativesAsZero() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("12:00", TimeFormat.format(720000));
        assertEquals("1:01:01", TimeFormat.format(3661000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
