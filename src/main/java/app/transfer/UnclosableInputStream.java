/*
 * Forwards reads to a CountingInputStream but makes close do nothing. Code that closes this
 * wrapper therefore leaves the underlying stream open and its count readable.
 */
package app.transfer;

import java.io.IOException;
import java.io.InputStream;

public final class UnclosableInputStream extends InputStream {
    public final CountingInputStream source;

    public UnclosableInputStream(CountingInputStream countingInputStream) {
        this.source = countingInputStream;
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        return this.source.read();
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return this.source.read(buffer, offset, length);
    }
}
