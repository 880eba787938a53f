package torrotro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream on a background thread, until the input ends.
 * The output stream is flushed, not closed.
 */
public class StreamConnector extends Thread {
    private final InputStream in;
    private final OutputStream out;

    public StreamConnector(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
            // The other side closed; nothing more to copy.
        }
    }

    /** Waits until everything was copied. */
    public void await() throws InterruptedException {
        join();
    }
}
