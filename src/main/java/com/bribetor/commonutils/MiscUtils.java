/*
 * Static helpers for map screens. They format and parse "latitude/longitude" strings, format
 * distances, map distances and accuracies to colours and labels, and build a colon-separated
 * message string. displayLatLong writes the slash form that parseLatitude, parseLongitude and
 * parseLatLong read back, and parse failures surface as ValidationException.
 */
package com.bribetor.commonutils;

import android.graphics.Color;
import android.hardware.SensorManager;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiscUtils {

    public static final DateFormat dfTime = new SimpleDateFormat("HH:mm:ss");

    private static final float KILOMETER = 1000;

    public static final NumberFormat nfGpsReadings = new DecimalFormat(
            "#######0.0000");

    public static String displayLatLong(LatLng latLng) {
        return displayLatLong(latLng.latitude, latLng.longitude);
    }

    /**
     * Writes four decimals, and any comma used as the locale's decimal separator becomes a dot so
     * the slash form parses back. For example, 51.5 and -0.12 give "51.5000/-0.1200".
     */
    public static String displayLatLong(double latitude, double longitude) {
        return (nfGpsReadings.format(latitude) + "/" + nfGpsReadings
                .format(longitude)).replace(",", ".");
    }

    /**
     * Parses the text before the first slash. A null string, a missing slash or a bad number all
     * become ValidationException.
     */
    public static double parseLatitude(String latLongString)
            throws ValidationException {
        double result;
        try {
            result = Double.parseDouble(latLongString.substring(0, latLongString.indexOf("/")));
        } catch (Exception e) {
            throw new ValidationException("Invalid latitude");
        }
        return result;
    }

    /**
     * Parses the text after the first slash. With no slash, indexOf gives -1, so the whole string
     * is parsed; "12.5" yields 12.5. parseLatLong still fails on such input, through
     * parseLatitude.
     */
    public static double parseLongitude(String latLongString)
            throws ValidationException {
        double result;
        try {
            result = Double.parseDouble(latLongString.substring(latLongString
                            .indexOf("/") + 1, latLongString.length()
            ));
        } catch (Exception e) {
            throw new ValidationException("Invalid longitude");
        }
        return result;
    }

    /**
     * The pattern allows no spaces around the slash, so "51.5 / -0.12" finds nothing and throws
     * with the input in the message.
     */
    public static LatLng parseLatLongFromRegex(String latLongString) throws ValidationException {

        // The first "number/number" in the text is passed to parseLatLong.
        Pattern p = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+/[-+]?[0-9]*\\.?[0-9]+");
        Matcher m = p.matcher(latLongString);

        if (m.find()) {
            return parseLatLong(m.group());
        }

        throw new ValidationException("Could not find lat/long in '" + latLongString + "'");
    }

    public static LatLng parseLatLong(String latLongString)
            throws ValidationException {
        return new LatLng(parseLatitude(latLongString),
                parseLongitude(latLongString));
    }

    public static boolean isCompassBearingAccurate(CompassBearing compassBearing) {
        return compassBearing.getAccuracy() == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ||
                compassBearing.getAccuracy() == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    }

    /**
     * Values of 1000 and up switch to kilometres, and contracted only shortens the metre unit. For
     * example, 1234 gives "1.23 km", and 250 with contracted false gives "250.00 meters".
     */
    public static String formatMetres(float distanceMetres, boolean contracted) {
        String result;
        NumberFormat nf = new DecimalFormat("###,###,###,###,##0.00");

        if (distanceMetres >= KILOMETER) {
            result = nf.format(distanceMetres / KILOMETER) + " km";
        } else {
            result = nf.format(distanceMetres) + (contracted ? " m" : " meters");
        }
        return result;
    }


    /**
     * Upper bounds are inclusive: exactly 30 is green and 30.1 is cyan. A negative distance means
     * unknown.
     */
    public static int getColor(float distanceMetres) {
        if (distanceMetres < 0) {
            return Color.GRAY;
        } else if (distanceMetres <= 30) {
            return Color.GREEN;
        } else if (distanceMetres <= 100) {
            return Color.CYAN;
        } else if (distanceMetres <= 500) {
            return Color.rgb(241, 174, 44);
        }
        return Color.RED;
    }

    /**
     * Uses the Double.toString output, not the four-decimal form. For example, 51.5, -0.12,
     * "Home", "true", 1, 0, 4 gives "51.5/-0.12:Home:true:1:0:4".
     */
    public static String constructMessageToWearable(double latitude, double longitude, String locationName, String keepScreenOn, int mapMode, int centreMode, int bearingMode) {
        return latitude + "/" + longitude + ":" + locationName + ":" +
                keepScreenOn + ":" + mapMode + ":" + centreMode + ":" + bearingMode;
    }

    /**
     * Commas and dots become spaces, runs of spaces collapse to one and the ends are trimmed. For
     * example, "St. Paul, London" gives "St Paul London".
     */
    public static String cleanLocationName(String location) {
        String result;

        if (location != null) {
            result = location.replace(',', ' ').replace('.', ' ');
            while (result.contains("  ")) {
                result = result.replace("  ", " ");
            }
        } else {
            result = "";
        }
        return result.trim();
    }

    public static String getModifiedTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        return sdf.format(new Date());
    }


    /**
     * Each label covers values up to and including its bound, so exactly 10 m is "Awesome". A
     * negative value means no accuracy is available.
     */
    public static String getAccuracyDesc(float accuracyMetres) {
        String result;

        if (accuracyMetres < 0) {
            result = "Unavailable";
        } else if (accuracyMetres <= 10) {
            result = "Awesome";
        } else if (accuracyMetres <= 25) {
            result = "Excellent";
        } else if (accuracyMetres <= 50) {
            result = "Very Good";
        } else if (accuracyMetres <= 100) {
            result = "Good";
        } else if (accuracyMetres <= 500) {
            result = "Moderate";
        } else if (accuracyMetres <= 700) {
            result = "Poor";
        } else if (accuracyMetres <= 1000) {
            result = "Rubbish";
        } else {
            result = "Dreadful";
        }
        return result;
    }

}
