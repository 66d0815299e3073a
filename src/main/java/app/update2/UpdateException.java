/*
 * Carries a failure message plus whether the failed operation may be retried.
 */
package app.update2;

public final class UpdateException extends Exception {
    public final String reason;
    public final boolean retryable;

    public UpdateException(String message, boolean retryable) {
        super(message);
        this.reason = message;
        this.retryable = retryable;
    }
}
