package com.ixrevia.hibackup.utils;

import java.util.regex.Pattern;

/**
 * File name rule: the characters that FAT drives and Android file names refuse.
 */
public class RegexUtil {
    /** The refused characters, as shown to the user. */
    public static final String rename = "\\/:*?\"<>|";
    private static final Pattern FORBIDDEN = Pattern.compile("[" + Pattern.quote(rename) + "]");

    /**
     * True when the name holds a refused character.
     */
    public static boolean isReName(String name) {
        return FORBIDDEN.matcher(name).find();
    }
}
