/*
 * Callback that receives an integer progress value as work advances.
 */
package shop127.android.app.config;

public interface ProgressListener {
    void onProgress(int currentProgress);
}
