package com.ixrevia.hibackup.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File types the app accepts.
 */
public class HSTypeResource {
    private static final HSTypeResource INSTANCE = new HSTypeResource();
    private final Set<String> feedbackPicTypes = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp"));

    public static HSTypeResource get() {
        return INSTANCE;
    }

    /**
     * True for the picture extensions (without the dot, any case) a feedback may attach.
     */
    public boolean isFeedbackPicType(String ext) {
        return ext != null && feedbackPicTypes.contains(ext.toLowerCase(Locale.ROOT));
    }
}
