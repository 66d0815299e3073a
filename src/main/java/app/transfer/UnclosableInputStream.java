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
    public final int read(byte[] bArr, int i, int i2) throws IOException {
        return this.source.read(bArr, i, i2);
    }
}
