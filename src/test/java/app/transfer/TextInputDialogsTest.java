/*
 * Covers both ways text input reaches a caller. On a phone, the dialog holds an EditText whose
 * trimmed value is handed back on OK. On a TV, the dialog shows a QR code and waits for text
 * posted to the running TransferService's keyboard endpoint. That test also checks that the shared
 * TransferState is filled while the dialog is open and cleared once the text arrives.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.quavolix.partner.transfer.ScanActivity;
import com.quavolix.partner.transfer.TransferService;

import device.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TextInputDialogsTest {

    @After
    public void reset() {
        // Puts the static deviceType back to 3, so the TV test's value of 1 does not carry into
        // the next test.
        DeviceUtils.deviceType = 3;
    }

    /**
     * Depth-first search for the first visible view of the type; a nonzero width also requires
     * that exact layout width, which singles out the QR image.
     */
    private static <T extends View> T find(View v, Class<T> type, int width) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE
                && (width == 0 || (v.getLayoutParams() != null && v.getLayoutParams().width == width))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, width);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void phoneTypesIntoATextDialog() {
        ScanActivity host = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ArrayList<String> got = new ArrayList<>();
        // The result arrives through the consumer, here collected into got.
        TextInputDialogs.showTextInput(host, "设备名字", "客厅", got::add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class, 0);
        input.setText("  卧室  ");
        // Idling after the click lets any posted work run before the assertion.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The surrounding spaces are gone, so the text is trimmed before it is handed on.
        assertEquals("[卧室]", got.toString());
    }

    @Test
    public void tvShowsAQrAndTakesTheTextTypedOnThePhone() throws Exception {
        // The service is started so the TV dialog has a server to receive the posted text; its
        // port is read from it below.
        ServiceController<TransferService> service =
                Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
        try {
            ScanActivity host = Robolectric.buildActivity(ScanActivity.class).setup().get();
            // Switched to 1 once the host exists, so the dialog below takes the TV path.
            DeviceUtils.deviceType = 1;
            ArrayList<String> got = new ArrayList<>();
            TextInputDialogs.showTextInput(host, "订阅地址", null, got::add);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(TransferState.dialogHolder);
            assertEquals("订阅地址", TransferState.title);
            ImageView qr = find(dialog.getWindow().getDecorView(), ImageView.class,
                    host.getResources().getDimensionPixelSize(com.quavolix.partner.R.dimen.tv_qr));
            // The QR drawable appears later, so this polls up to 100 times 50 ms, about 5 s,
            // idling the looper each time.
            for (int i = 0; i < 100 && qr.getDrawable() == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertNotNull(qr.getDrawable());

            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + service.get().port + "/api/kb").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Carries the token header the server expects on its api routes.
            c.setRequestProperty("X-Etv-Token", "1");
            byte[] body = "http://127.0.0.1/sub.yaml".getBytes("UTF-8");
            // Sends a Content-Length of the body size instead of chunked encoding.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            assertEquals(200, c.getResponseCode());
            // The text reaches got through the main looper, so the looper is idled until the
            // callback has run.
            for (int i = 0; i < 100 && got.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertEquals("[http://127.0.0.1/sub.yaml]", got.toString());
            // Receiving the text closes the dialog and clears the shared holder and title, leaving
            // nothing behind for a later dialog.
            assertFalse(dialog.isShowing());
            assertNull(TransferState.dialogHolder);
            assertTrue(TransferState.title.isEmpty());
        } finally {
            // Destroys the service even when an assertion fails, so the next test starts without
            // it.
            service.destroy();
        }
    }
}
