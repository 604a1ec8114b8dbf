/*
 * Stand-in for the host's string utilities.
 */
package jeus.util;

import java.util.Locale;

public class StringUtil {

    public static String toLowerCase(String s) {
        return s.toLowerCase(Locale.ENGLISH);
    }
}
