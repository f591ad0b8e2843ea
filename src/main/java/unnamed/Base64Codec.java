package unnamed;

import android.util.Base64;

public class Base64Codec {

    /* Decode a base64 string without line wrapping */
    public static byte[] decode(String s) {
        // Input containing line breaks may still decode, since the Android decoder ignores
        // whitespace.
        return Base64.decode(s, Base64.NO_WRAP);
    }
}
