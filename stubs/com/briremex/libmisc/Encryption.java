// Stand-in: a small working replacement for the outside password decryption. Its own marked
// form is "{b64}" followed by Base64 of the UTF-8 password; such a value is decoded. Any other
// value is not encrypted and gives null; a marked value that is not Base64 is an IOException.
package com.briremex.libmisc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encryption {

    private static final String MARK = "{b64}";

    private Encryption() {
    }

    public static String decrypt(final String value) throws IOException {
        if (value == null || !value.startsWith(MARK)) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(value.substring(MARK.length())),
                    StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            throw new IOException("Unable to decrypt the value: " + e.getMessage(), e);
        }
    }
}
