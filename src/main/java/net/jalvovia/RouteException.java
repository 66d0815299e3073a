package net.jalvovia;

import java.io.IOException;

/**
 * Only firstCause goes to super. lastCause starts equal to it and can be reassigned later.
 */
public final class RouteException extends RuntimeException {
    public final IOException firstCause;
    public IOException lastCause;

    public RouteException(IOException cause) {
        super(cause);
        this.firstCause = cause;
        this.lastCause = cause;
    }
}
