// Stand-in: a small working replacement for the outside URL helper; only unescape is called.
package com.briremex.libmisc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class URL {

    private URL() {
    }

    /** Undoes %XX escapes, read as UTF-8 bytes; all other characters stay as they are. */
    public static String unescape(final String text) {
        final byte[] in = text.getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
                out.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int hex(final byte b) {
        return Character.digit((char) b, 16);
    }
}
