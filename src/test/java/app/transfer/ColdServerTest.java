/*
 * Checks the cold-install screen end to end. Starting ColdInstallActivity brings up its own HTTP
 * server, and a loopback client then fetches the landing page and the APK that page links to. The
 * APK bytes are compared with the app's installed package file, and the test then waits for the
 * screen's status to report the download.
 */
package app.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavolix.partner.transfer.ColdInstallActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ColdServerTest {
    @Test
    public void servesPageAndOwnApk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Under Robolectric the app's own APK is its resource package: a real file to serve.
        byte[] bytes = Files.readAllBytes(
                new File(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).sourceDir).toPath());
        ActivityController<ColdInstallActivity> ctl = Robolectric.buildActivity(ColdInstallActivity.class).setup();
        ColdInstallActivity screen = ctl.get();
        // Polls while idling the main looper, because serverSocket stays null until the server has
        // bound a port and the port can only be read after that.
        Loopback.await(() -> screen.server.serverSocket != null, 5000);
        int port = screen.server.serverSocket.getLocalPort();
        // The server must have taken a port in 47824..47830, and the hint shown to the user must
        // end with that same port, e.g. ":47824/".
        assertTrue(port >= 47824 && port <= 47830);
        assertTrue(screen.hintText.getText().toString().endsWith(":" + port + "/"));

        String base = "http://127.0.0.1:" + port;
        String page = new String(Loopback.body(Loopback.open(base + "/", "GET", null)), "UTF-8");
        assertTrue(page.contains("href=\"/apk\""));
        HttpURLConnection get = Loopback.open(base + "/apk", "GET", null);
        assertEquals(200, get.getResponseCode());
        assertTrue(get.getHeaderField("Content-Disposition").contains("quavolix.apk"));
        assertArrayEquals(bytes, Loopback.body(get));
        // The status update reaches the UI through the main looper, so it is awaited rather than
        // asserted at once.
        Loopback.await(() -> screen.statusText.getText().toString().startsWith("电视正在下载安装包"), 3000);
        ctl.destroy();
    }
}
