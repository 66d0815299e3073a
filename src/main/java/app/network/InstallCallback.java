package app.network;

/** Outcome of handing an APK to the system installer (NetUtils.installFromFile / installFromUri). */
public interface InstallCallback {
    /** The app may not install packages yet; the caller guides the user to the settings page. */
    void onUnknownSourcesDenied();

    /** The installer could not be started; msg is never null. */
    void onInstallFailed(String msg);
}
