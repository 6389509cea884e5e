package com.minedor.mobilesales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

    @Test
    public void formatsSums() {
        assertEquals("1234.50", Global.sumFormat(1234.5f));
        assertEquals("0.00", Global.sumFormat(0f));
        assertEquals("12", Global.intFormat(12f));
        assertEquals("1.5", Global.intFormat(1.5f));
        Global.preferences.edit().putString("text_currency", "UAH").commit();
        assertEquals("10.00 UAH", Global.currency(10f));
        assertEquals(1.13, Global.round(1.125, 2), 0);
    }

    @Test
    public void dayBoundsHoldTheWholeDay() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 15, 13, 45, 10);
        long begin = Global.beginOfDay(c.getTimeInMillis());
        long end = Global.endOfDay(c.getTimeInMillis());
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(begin);
        assertEquals(15, b.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, b.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, b.get(Calendar.MINUTE));
        assertEquals(24L * 60 * 60 * 1000 - 1, end - begin);
        assertEquals(c.getTimeInMillis(), Global.getUTCTime(Global.getLocalTime(c.getTimeInMillis())));
    }

    @Test
    public void parsesNumbersAndToleratesEmptyAndMalformedInput() {
        assertEquals(12, Global.parseInt(" 12 "));
        assertEquals(1.5f, Global.parseFloat("1,5"), 0f);
        assertEquals(1234.5f, Global.parseFloat("1 234.5"), 0f);
        assertEquals(1234567890123L, Global.parseLong("1234567890123"));
        assertEquals(0, Global.parseInt(""));
        assertEquals(0, Global.parseInt(null));
        assertEquals(0f, Global.parseFloat("abc"), 0f);
        assertEquals(0L, Global.parseLong("12x"));
        assertTrue(Global.isEmpty(""));
        assertTrue(Global.isEmpty("  "));
        assertFalse(Global.isEmpty("a"));
    }
}
