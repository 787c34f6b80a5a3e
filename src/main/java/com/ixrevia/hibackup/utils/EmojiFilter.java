package com.ixrevia.hibackup.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that drops emoji (pictographs, dingbats, flags, their joiners and selectors).
 */
public class EmojiFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        int i = start;
        while (i < end) {
            int cp = Character.codePointAt(source, i);
            if (!isEmoji(cp)) {
                kept.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        // null keeps the input as typed
        return kept.length() == end - start ? null : kept;
    }

    private static boolean isEmoji(int cp) {
        return cp >= 0x1F000 && cp <= 0x1FAFF
                || cp >= 0x2600 && cp <= 0x27BF
                || cp == 0x200D || cp == 0xFE0F || cp == 0x20E3;
    }
}
