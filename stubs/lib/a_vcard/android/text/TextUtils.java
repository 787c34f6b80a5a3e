// Stand-in for the a_vcard jar's copy of android.text.TextUtils (no registry serves the jar).
// Only isEmpty, which the app calls.
package a_vcard.android.text;

public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
