package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Unpacks the {@code content} of a batch message (id 36) after its Base64 decoding.
 * <p>
 * The encoding is zlib-wrapped deflate (RFC 1950/1951), the format of
 * {@code java.util.zip.DeflaterOutputStream} with a default {@code Deflater}. The unpacked bytes
 * are UTF-8 text: message lines separated by '\n', each in the format of
 * {@link MessengerConnection#processBatch(String)}. So a server builds the line
 * {@code 36:<time>:::content=<urlencode(base64(zlib(utf8(lines))))>;}.
 * CLDC has no java.util.zip; the client runs on MicroEmulator over Java SE, which supplies it.
 */
public final class DecodingInputStream extends InputStream {
    private final InflaterInputStream in;

    public DecodingInputStream(InputStream compressed) {
        this.in = new InflaterInputStream(compressed);
    }

    public int read() throws IOException {
        return this.in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return this.in.read(b, off, len);
    }

    public void close() throws IOException {
        this.in.close();
    }
}
