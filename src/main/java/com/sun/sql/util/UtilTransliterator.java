package com.sun.sql.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

// Turns the bytes of one Java charset (ascii, ebcdic, etc.) into characters.

public class UtilTransliterator {

    private Charset charset;
    /**
     * Scratch array for decoding short strings.
     */
    private byte[] bytesCache = new byte[256];

    public UtilTransliterator (String charsetName) {
        charset = Charset.forName(charsetName);
    }

    public byte[] getBytesCache () { return bytesCache; }

    public String decode (byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, charset);
    }

    public Reader decodeAsReader (InputStream in) {
        return new InputStreamReader(in, charset);
    }

    /**
     * Return the decoded characters as ASCII bytes, '?' for a character outside ASCII.
     **/
    public InputStream decodeAsAsciiStream (InputStream in) {
        final Reader reader = decodeAsReader(in);
        return new InputStream() {
            public int read() throws IOException {
                int c = reader.read();
                return (c < 0x80) ? c : '?';
            }

            public void close() throws IOException {
                reader.close();
            }
        };
    }
}
