/*
 * Checks VarValue's colour bands, its formaldehyde handling and its display formats, comparing
 * ARGB ints built with Color.argb. getColor maps a reading to one of five colours through bands
 * that depend on the type. Each boundary value belongs to the milder band: for CO2, 800 is green,
 * 1000 light green, 1200 yellow, 1700 orange and 1701 red.
 */
package com.lornenix.nemoview;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VarValueTest {
    private static final int GREEN = Color.argb(255, 141, 198, 67);
    private static final int LIGHT_GREEN = Color.argb(255, 209, 232, 178);
    private static final int YELLOW = Color.argb(255, 255, 254, 3);
    private static final int ORANGE = Color.argb(255, 255, 192, 0);
    private static final int RED = Color.argb(255, 255, 90, 90);

    @Test
    public void boundariesFallIntoTheMilderBand() {
        VarValue co2 = new VarValue('C', 0);
        assertEquals(GREEN, co2.getColor(800));
        assertEquals(LIGHT_GREEN, co2.getColor(1000));
        assertEquals(YELLOW, co2.getColor(1200));
        assertEquals(ORANGE, co2.getColor(1700));
        assertEquals(RED, co2.getColor(1701));
        VarValue voc = new VarValue('c', 0);
        assertEquals(GREEN, voc.getColor(244));
        assertEquals(YELLOW, voc.getColor(813));
        assertEquals(RED, voc.getColor(2440));
        VarValue humidity = new VarValue('H', 0);
        assertEquals(GREEN, humidity.getColor(45));
        assertEquals(LIGHT_GREEN, humidity.getColor(30));
        assertEquals(RED, humidity.getColor(81));
        VarValue temperature = new VarValue('T', 0);
        assertEquals(GREEN, temperature.getColor(22.5));
        assertEquals(ORANGE, temperature.getColor(17));
        assertEquals(RED, temperature.getColor(30));
    }

    @Test
    public void formaldehydeUsesItsPpbValueOnceSet() {
        // Until setExtValue gives the ppb value, the text is "--" and the colour red; 8.123 then
        // shows as 8.1 in green, and 40.615 turns yellow.
        VarValue hcho = new VarValue('O', 100, 1700000000L);
        assertEquals("--", hcho.getValueString());
        assertEquals(RED, hcho.getColor());
        hcho.setExtValue(8.123);
        assertEquals("8.1", hcho.getValueString());
        assertEquals(GREEN, hcho.getColor());
        hcho.setExtValue(40.615);
        assertEquals(YELLOW, hcho.getColor());
    }

    @Test
    public void formatsFollowTheType() {
        // Pressure is rounded to a whole number (1012.6 shows as 1013) and temperature to one
        // decimal; an unknown letter prints as "Unk:" followed by that letter.
        assertEquals("1013", new VarValue('P', 1012.6).getValueString());
        assertEquals("21.5", new VarValue('T', 21.46).getValueString());
        assertEquals("Unk:x", new VarValue('x', 1).getValueString());
    }
}
