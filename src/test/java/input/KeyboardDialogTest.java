package input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.partner.R;
import com.quavolix.partner.input.TvKeyboardActivity;
import com.quavolix.partner.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.network.NetUtils;

/** The in-app keyboard: typing Latin text for Settings, and pinyin candidates for a text field. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardDialogTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isClickable()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void press(Dialog d, String... keys) {
        for (String key : keys) {
            View v = find(d.getWindow().getDecorView(), key);
            assertNotNull("no key " + key, v);
            v.performClick();
            idle();
        }
    }

    private static String shown(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static List<String> candidates(Dialog d) {
        LinearLayout bar = d.findViewById(R.id.imagesLayout);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) words.add(((TextView) bar.getChildAt(i)).getText().toString());
        return words;
    }

    @Test
    public void settingsCustomFolderIsTypedWithTheKeys() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(
                Collections.singletonList(new InputMethodInfo("com.example.ime", "com.example.ime.Ime", "Ime", null)));
        settings.findViewById(R.id.rowSaveDir).performClick();
        idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "自己起个名字").performClick();
        idle();
        Dialog kb = ShadowDialog.getLatestDialog();
        assertNotNull(kb.findViewById(R.id.grid_search_container));

        press(kb, "拼音开", "大写关", "T", "V", "大写开", "f", "i", "l", "e", "s", "x", "退格");
        assertNotNull(find(kb.getWindow().getDecorView(), "拼音关"));
        assertEquals("TVfiles", shown(kb, R.id.keyword_input));
        press(kb, "完成");
        assertFalse(kb.isShowing());
        assertTrue(NetUtils.getPrefString("recv_dir_rel", ""), NetUtils.getPrefString("recv_dir_rel", "").endsWith("TVfiles"));
    }

    @Test
    public void pinyinCandidatesPageAndCommitIntoTheField() throws Exception {
        TvKeyboardActivity activity = Robolectric.buildActivity(TvKeyboardActivity.class).setup().get();
        long end = System.currentTimeMillis() + 20000;
        while (KeyboardSupport.dictionary == null && System.currentTimeMillis() < end) Thread.sleep(20);
        assertNotNull("dictionary not loaded", KeyboardSupport.dictionary);
        EditText field = activity.previewView;
        field.setText("ab");
        field.performClick();
        idle();
        Dialog kb = ShadowDialog.getLatestDialog();
        assertEquals("ab", shown(kb, R.id.keyword_input));

        press(kb, "z", "h", "o", "n", "g");
        assertEquals("zhong", shown(kb, R.id.keyword_spinner));
        List<String> page0 = candidates(kb);
        assertEquals(CandidatePanel.PAGE_SIZE, page0.size());
        assertEquals("中", page0.get(0));
        kb.findViewById(R.id.more_img).performClick();
        List<String> page1 = candidates(kb);
        assertFalse(page1.isEmpty());
        assertFalse(page0.contains(page1.get(0)));
        kb.findViewById(R.id.back_button).performClick();
        assertEquals(page0, candidates(kb));
        press(kb, "中");
        assertEquals("ab中", shown(kb, R.id.keyword_input));
        assertEquals(View.GONE, kb.findViewById(R.id.keyword_spinner).getVisibility());

        // initials find words too; unknown input says so; back edits the syllable first
        press(kb, "z", "g");
        assertTrue(candidates(kb).contains("中国"));
        press(kb, "退格", "退格", "q", "q", "q", "q", "q");
        assertEquals(Collections.singletonList(activity.getString(R.string.kb_no_suggestion)), candidates(kb));
        press(kb, "清空", "空格", "h", "t");
        assertTrue(candidates(kb).contains("http://"));
        press(kb, "网址");
        assertEquals("ht", shown(kb, R.id.keyword_input).trim());
        assertEquals(Collections.singletonList(activity.getString(R.string.kb_abc_not_supported)), candidates(kb));
        press(kb, ".com");
        press(kb, "确定");
        assertEquals("ht.com", field.getText().toString());

        // cancel returns nothing
        field.performClick();
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        press(again, "x", "取消");
        assertFalse(again.isShowing());
        assertEquals("ht.com", field.getText().toString());
    }
}
