package net.jalvovia.sink;

import net.jalvovia.ProgressTracker;

import app.ui.adapters.SocketCloser;

import stream.Buffer;
import stream.ForwardingTimeout;
import stream.RealBufferedSink;
import stream.Sink;
import stream.Timeout;

/**
 * Request body sink that passes bytes through unchanged with no framing, so the body's end depends
 * only on the byte count.
 */
public final class FixedLengthSink implements Sink {
    public boolean closed;
    public final ProgressTracker sink;
    public final ForwardingTimeout timeout;

    public FixedLengthSink(ProgressTracker progressTracker) {
        this.sink = progressTracker;
        this.timeout = new ForwardingTimeout(((RealBufferedSink) progressTracker.delegate).sink.timeout());
    }

    @Override
    public final Timeout timeout() {
        return this.timeout;
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        ProgressTracker progressTracker = this.sink;
        progressTracker.getClass();
        ForwardingTimeout forwardingTimeout = this.timeout;
        // Swap in Timeout.NONE before clearing, so later users of this connection do not inherit
        // this body's deadline or timeout.
        Timeout timeout = forwardingTimeout.delegate;
        forwardingTimeout.delegate = Timeout.NONE;
        timeout.clearDeadline();
        timeout.clearTimeout();
        progressTracker.state = 3;
    }

    @Override
    public final void write(Buffer buffer, long byteCount) {
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
        long size = buffer.size;
        byte[] bytes = SocketCloser.BUFFER;
        // byteCount must be non-negative and no larger than the buffer holds. For example, a size
        // of 10 with byteCount 11 throws.
        if ((byteCount | 0) < 0 || 0 > size || size - 0 < byteCount) {
            throw new ArrayIndexOutOfBoundsException();
        }
        ((RealBufferedSink) this.sink.delegate).write(buffer, byteCount);
    }

    @Override
    public final void flush() {
        // Flushing after close does nothing, whereas write after close throws.
        if (this.closed) {
            return;
        }
        ((RealBufferedSink) this.sink.delegate).flush();
    }
}
