package unnamed;

/**
 * An image on its way to the server: first its raw bytes, then (after {@link #setEncoded}) the
 * Base64 text that goes out as {@code e_data}. {@link #release()} drops the raw bytes.
 */
public final class UploadContent {
    private byte[] data;
    private String encoded;

    public UploadContent(byte[] data) {
        this.data = data;
    }

    /** @return the Base64 text once encoded, else the raw bytes */
    public synchronized Object getContent() {
        return this.encoded != null ? (Object) this.encoded : (Object) this.data;
    }

    /** Frees the raw bytes; the encoded text, if any, stays for a resend. */
    public synchronized void release() {
        this.data = null;
    }

    public synchronized void setEncoded(String encoded) {
        this.encoded = encoded;
    }
}
