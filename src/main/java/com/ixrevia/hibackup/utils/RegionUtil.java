package com.ixrevia.hibackup.utils;

import java.util.Locale;

public class RegionUtil {
    /**
     * True when the device is set to Chinese for mainland China (zh-CN, Simplified).
     */
    public static boolean isChineseMainLand() {
        Locale locale = Locale.getDefault();
        return "zh".equals(locale.getLanguage()) && "CN".equals(locale.getCountry());
    }
}
