/*
 * Calls MiscUtils' static helpers directly: lat/long parsing and display, location name cleaning,
 * accuracy bands and distance text. error runs a parse that must fail and returns the
 * ValidationException message; if the parse is accepted instead, the test fails and shows the
 * value it returned.
 */
package com.bribetor.commonutils;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing and formatting of lat/longs, names, accuracies and distances. */
@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {

    @Test
    public void parseLatLongFromRegexFindsThePairInText() throws Exception {
        // The pair is found inside multi-line text, after its "Latitude/Longitude:" label.
        assertEquals(new LatLng(50.8, -0.1), MiscUtils.parseLatLongFromRegex(
                "Location: Pier\nLatitude/Longitude: 50.8000/-0.1000\nNotes: bring a coat"));
        // A leading plus sign is accepted, and the pair can sit between ordinary words.
        assertEquals(new LatLng(-33.8688, 151.2093), MiscUtils.parseLatLongFromRegex("meet at -33.8688/+151.2093 at noon"));
        assertEquals(new LatLng(51.5, -0.1), MiscUtils.parseLatLongFromRegex("51.5/-0.1"));
        // The error message quotes the whole input text.
        assertEquals("Could not find lat/long in 'Latitude/Longitude: unknown'",
                error(() -> MiscUtils.parseLatLongFromRegex("Latitude/Longitude: unknown")));
    }

    @Test
    public void parseLatitudeAndLongitudeRejectBadText() throws Exception {
        // Spaces around the pair are trimmed before it is parsed.
        assertEquals(new LatLng(51.5, -0.12), MiscUtils.parseLatLong(" 51.5/-0.12 "));
        // Text without a slash, a non-numeric first part and null all give the same "Invalid
        // latitude" message.
        assertEquals("Invalid latitude", error(() -> MiscUtils.parseLatitude("51.5")));
        assertEquals("Invalid latitude", error(() -> MiscUtils.parseLatitude("north/0.1")));
        assertEquals("Invalid latitude", error(() -> MiscUtils.parseLatitude(null)));
        // An empty or non-numeric part after the slash fails as the longitude.
        assertEquals("Invalid longitude", error(() -> MiscUtils.parseLongitude("51.5/")));
        assertEquals("Invalid longitude", error(() -> MiscUtils.parseLongitude("51.5/west")));
        // A single number is rejected at the latitude, before the longitude is looked at.
        assertEquals("Invalid latitude", error(() -> MiscUtils.parseLatLong("-0.12")));
    }

    @Test
    public void displayLatLongGivesFourDecimalsThatParseBack() throws Exception {
        assertEquals("51.5000/-0.1200", MiscUtils.displayLatLong(51.5, -0.12));
        // Display rounds to four decimals: -33.86881 becomes -33.8688 and 151.20929 becomes
        // 151.2093, and the next line parses that text back to those values.
        assertEquals("-33.8688/151.2093", MiscUtils.displayLatLong(new LatLng(-33.86881, 151.20929)));
        assertEquals(new LatLng(-33.8688, 151.2093), MiscUtils.parseLatLong(MiscUtils.displayLatLong(-33.86881, 151.20929)));
    }

    @Test
    public void cleanLocationNameTurnsPunctuationIntoSingleSpaces() {
        // Commas, full stops and runs of spaces each collapse to one space, and the ends are
        // trimmed.
        assertEquals("Cutty Sark King William Walk London", MiscUtils.cleanLocationName(" Cutty Sark, King William Walk,  London. "));
        assertEquals("St Paul s", MiscUtils.cleanLocationName("St.Paul.s"));
        // A null name gives an empty string, not an exception.
        assertEquals("", MiscUtils.cleanLocationName(null));
    }

    @Test
    public void accuracyBandsGiveColourAndWords() {
        // The colour and word bands have different edges: 30 is green but "Very Good", and 500.5
        // through 700 is red and "Poor".
        float[] metres = {-1, 0, 10, 10.5f, 25, 30, 30.5f, 50, 100, 100.5f, 500, 500.5f, 700, 1000, 1000.5f};
        int orange = Color.rgb(241, 174, 44);
        int[] colours = {Color.GRAY, Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN, Color.CYAN,
                Color.CYAN, Color.CYAN, orange, orange, Color.RED, Color.RED, Color.RED, Color.RED};
        String[] words = {"Unavailable", "Awesome", "Awesome", "Excellent", "Excellent", "Very Good", "Very Good",
                "Very Good", "Good", "Moderate", "Moderate", "Poor", "Poor", "Rubbish", "Dreadful"};
        for (int i = 0; i < metres.length; i++) {
            assertEquals("colour of " + metres[i], colours[i], MiscUtils.getColor(metres[i]));
            assertEquals("words for " + metres[i], words[i], MiscUtils.getAccuracyDesc(metres[i]));
        }
    }

    @Test
    public void formatMetresSwitchesToKilometresAt1000() {
        // Under 1000 the short form ends in "m" and the long form in "meters"; from 1000 the text
        // switches to km, with thousands grouped, as in 1234567 giving "1,234.57 km".
        assertEquals("0.00 m", MiscUtils.formatMetres(0, true));
        assertEquals("999.50 meters", MiscUtils.formatMetres(999.5f, false));
        assertEquals("1.00 km", MiscUtils.formatMetres(1000, true));
        assertEquals("1,234.57 km", MiscUtils.formatMetres(1234567, false));
    }

    /**
     * Lets the lambdas throw the checked ValidationException, which a Supplier could not.
     */
    private interface Parse {
        Object run() throws ValidationException;
    }

    private static String error(Parse parse) {
        try {
            // fail throws an AssertionError, which the catch below does not handle, so an accepted
            // parse ends the test.
            fail("accepted, giving " + parse.run());
        } catch (ValidationException e) {
            return e.getMessage();
        }
        // Never reached, since fail always throws, but the compiler still needs a return.
        return null;
    }
}
