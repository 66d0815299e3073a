package net.jalvovia.sink;

import net.jalvovia.ProgressTracker;

import stream.Buffer;
import stream.ForwardingTimeout;
import stream.RealBufferedSink;
import stream.Sink;
import stream.Timeout;

/**
 * Request body sink using HTTP/1.1 chunked transfer encoding. Each write becomes one chunk, and
 * close writes the terminating chunk.
 */
public final class ChunkedSink implements Sink {
    public boolean closed;
    public final ProgressTracker sink;
    public final ForwardingTimeout timeout;

    public ChunkedSink(ProgressTracker progressTracker) {
        this.sink = progressTracker;
        this.timeout = new ForwardingTimeout(((RealBufferedSink) progressTracker.delegate).sink.timeout());
    }

    @Override
    public final Timeout timeout() {
        return this.timeout;
    }

    /**
     * Synchronized with flush, so closing cannot interleave with a flush on the same stream.
     */
    @Override
    public final synchronized void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        ((RealBufferedSink) this.sink.delegate).writeUtf8("0\r\n\r\n");
        ProgressTracker progressTracker = this.sink;
        ForwardingTimeout forwardingTimeout = this.timeout;
        progressTracker.getClass();
        // Swap in Timeout.NONE before clearing, so later users of this connection do not inherit
        // this body's deadline or timeout.
        Timeout timeout = forwardingTimeout.delegate;
        forwardingTimeout.delegate = Timeout.NONE;
        timeout.clearDeadline();
        timeout.clearTimeout();
        // Sets the tracker state to 3, the same value FixedLengthSink sets on close.
        this.sink.state = 3;
    }

    @Override
    public final void write(Buffer buffer, long byteCount) {
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
        // An empty write must emit nothing, because a zero-size chunk would end the body early.
        if (byteCount == 0) {
            return;
        }
        ProgressTracker progressTracker = this.sink;
        RealBufferedSink realBufferedSink = (RealBufferedSink) progressTracker.delegate;
        // Check the underlying buffered sink too, since it can be closed while this wrapper is
        // still open.
        if (realBufferedSink.closed) {
            throw new IllegalStateException("closed");
        }
        // Chunk header: size in hex, then CRLF, data and CRLF.
        realBufferedSink.buffer.writeHex(byteCount);
        // For 300 bytes, the header is hex 12c, then CRLF, the 300 data bytes and a closing CRLF.
        realBufferedSink.emitCompleteSegments();
        RealBufferedSink delegate = (RealBufferedSink) progressTracker.delegate;
        delegate.writeUtf8("\r\n");
        delegate.write(buffer, byteCount);
        delegate.writeUtf8("\r\n");
    }

    @Override
    public final synchronized void flush() {
        if (this.closed) {
            // Flushing after close does nothing, whereas write after close throws.
            return;
        }
        ((RealBufferedSink) this.sink.delegate).flush();
    }
}
