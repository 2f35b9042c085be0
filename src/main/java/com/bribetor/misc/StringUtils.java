package com.bribetor.misc;

public class StringUtils {

    /**
     * Pads the text on the right with padChar up to length characters. Text already that long or
     * longer is returned unchanged.
     */
    public static String rpad(String text, char padChar, int length) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) {
            sb.append(padChar);
        }
        return sb.toString();
    }
}
