/*
 * Receives a download or task progress value as a percentage.
 */
package app.update2;

public interface ProgressCallback {
    public abstract void onProgress(int percent);
}
