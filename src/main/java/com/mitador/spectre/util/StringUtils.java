/*
 * Upper-cases the first letter of each word in English locale and leaves the rest of each word
 * untouched.
 */
package com.mitador.spectre.util;

import java.util.Locale;

public class StringUtils {

    private StringUtils() {}

    public static String capitalizeWords(String string) {
        if (string == null) return null;

        // Runs of whitespace stay as spaces ("a  b" gives "A  B"), while leading whitespace and,
        // through split, trailing whitespace are dropped.
        String[] words = string.split("\\s");
        StringBuilder capitalizedWords = new StringBuilder();

        for (String word : words) {
            if (capitalizedWords.length() != 0) {
                capitalizedWords.append(" ");
            }
            if(word.length() > 0) capitalizedWords.append(String.valueOf(word.charAt(0)).toUpperCase(Locale.ENGLISH));
            if(word.length() > 1) capitalizedWords.append(word.substring(1));
        }

        return capitalizedWords.toString();
    }
}
