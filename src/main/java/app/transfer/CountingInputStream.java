/*
 * Wraps a ByteArrayInputStream and keeps in count the total number of bytes actually returned by
 * either read method. End-of-stream results (-1) and zero-length reads leave count unchanged.
 * close is passed straight through to the source.
 */
package app.transfer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
    public final ByteArrayInputStream source;
    /**
     * Grows by one per byte read and by the returned length per bulk read.
     */
    public long count;

    public CountingInputStream(ByteArrayInputStream byteArrayInputStream) {
        this.source = byteArrayInputStream;
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        this.source.close();
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        int read = this.source.read();
        if (read >= 0) {
            this.count++;
        }
        return read;
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int read = this.source.read(buffer, offset, length);
        if (read > 0) {
            this.count += read;
        }
        return read;
    }
}
