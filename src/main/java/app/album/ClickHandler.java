package app.album;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.view.View;

import app.events.EventDispatcher;
import input.CandidatePanel;
import input.KeyboardDialog;
import app.network.NetUtils;
import app.ui.callbacks.ActionCallback;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;
import com.quavolix.partner.input.TvKeyboardActivity;
import input.KeySpec;

/**
 * One listener for several click sites; mode picks the branch and fixes the runtime types expected
 * for receiver and argument, so a mismatch throws ClassCastException.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int mode;

    public final Object argument;

    public final Object receiver;


    public ClickHandler(int mode, Object receiver, Object argument) {
        this.mode = mode;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override

    public void onClick(View v) {
        switch (mode) {
            case 0: {
                AlbumAdapter adapter = (AlbumAdapter) receiver;
                AlbumViewHolder holder = (AlbumViewHolder) argument;
                EventDispatcher l = adapter.listener;
                if (l != null) {
                    // A negative position (NO_POSITION) appears while the holder is unbound or a
                    // layout is pending, so such clicks are dropped.
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0) {
                        AlbumActivity act = (AlbumActivity) l.owner;
                        // The bound is checked against the activity's list, not the adapter's.
                        if (pos < act.items.size()) {
                            act.index = pos;
                            act.showPlayer();
                        }
                    }
                }
                break;
            }

            case 1: {
                // Commit the chosen candidate and clear the composing text
                KeyboardDialog dp = ((CandidatePanel) receiver).host.keyboard;
                dp.committed.append((String) argument);
                dp.composing.setLength(0);
                dp.updateInputView();
                dp.updateCandidates();
                break;
            }

            case 2: {
                KeyboardDialog keyboard = (KeyboardDialog) receiver;
                android.view.View __v = v;
                // The tag encodes the key position as row * 100 + column
                Object tag = __v.getTag();
                if (tag instanceof Integer) {
                    // A tag of 203 gives row 2, column 3; this encoding holds only for fewer than
                    // 100 columns.
                    int enc = (int) tag;
                    keyboard.focusRow = enc / 100;
                    keyboard.focusCol = enc % 100;
                }
                KeySpec __entry = (KeySpec) argument;
                String k = (String) __entry.value;
                KeyboardDialog __ks = keyboard;
                // Type 1 marks a function key; any other type inserts the key's text.
                boolean func = __entry.type == 1;
                StringBuilder composing = __ks.composing;
                StringBuilder committed = __ks.committed;
                if (func) {
                    if ("py".equals(k)) {
                        // Pending composing text is flushed before pinyin mode toggles and the
                        // layout is rebuilt.
                        __ks.flushComposing();
                        __ks.pinyinEnabled = !__ks.pinyinEnabled;
                        ((android.widget.TextView) __v).setText(__ks.pinyinEnabled ? "\u62fc\u97f3\u5f00" : "\u62fc\u97f3\u5173");
                        __ks.buildLayout(__ks.layoutIndex);
                    } else if ("upper".equals(k)) {
                        __ks.upperCase = !__ks.upperCase;
                        ((android.widget.TextView) __v).setText(__ks.upperCase ? "\u5927\u5199\u5f00" : "\u5927\u5199\u5173");
                        __ks.buildLayout(__ks.layoutIndex);
                    } else if ("space".equals(k)) {
                        __ks.flushComposing();
                        committed.append(' ');
                        __ks.updateInputView();
                    } else if ("back".equals(k)) {
                        // Backspace trims composing text first, then committed text; with both
                        // empty it does nothing.
                        if (composing.length() > 0) {
                            composing.setLength(composing.length() - 1);
                            __ks.updateCandidates();
                        } else if (committed.length() > 0) {
                            committed.setLength(committed.length() - 1);
                            __ks.updateInputView();
                        }
                    } else if ("clear".equals(k)) {
                        committed.setLength(0);
                        composing.setLength(0);
                        __ks.updateInputView();
                        __ks.updateCandidates();
                    } else if ("cancel".equals(k)) {
                        __ks.dialog.dismiss();
                    } else if ("ok".equals(k)) {
                        __ks.commit();
                    }
                } else {
                    boolean __isLetter = (k.length() == 1 && Character.isLetter(k.charAt(0)));
                    // Only a single letter on layout 0 with pinyin on goes to composing text; any
                    // other key flushes it and is committed directly.
                    if (__ks.pinyinEnabled && __ks.layoutIndex == 0 && __isLetter) {
                        composing.append(__ks.upperCase ? k.toUpperCase() : k);
                        __ks.updateCandidates();
                    } else {
                        __ks.flushComposing();
                        // Uppercase applies only to single letters, so multi-character keys keep
                        // their text as is.
                        committed.append((__ks.upperCase && __isLetter) ? k.toUpperCase() : k);
                        __ks.updateInputView();
                    }
                }
                break;
            }

            case 3: {
                TvKeyboardActivity tvKeyboardActivity = (TvKeyboardActivity) receiver;
                tvKeyboardActivity.previewView.setText((String) argument);
                tvKeyboardActivity.hintView.setText((String) argument);
                UiUtils.showToast(tvKeyboardActivity, tvKeyboardActivity.getString(R.string.kb_text_filled));
                break;
            }

            case 4: {
                Dialog d = (Dialog) argument;
                // The dialog is dismissed before the callback runs.
                d.dismiss();
                ActionCallback __this = (ActionCallback) receiver;
                __this.onAction();
                break;
            }

            default: {

                app.update2.LinkItem __li = (app.update2.LinkItem) receiver;
                android.app.Activity __host = (android.app.Activity) argument;
                // A missing host or a blank URL does nothing.
                if (__host == null) return;
                String rawUrl = __li.url;
                if (rawUrl == null || rawUrl.trim().length() == 0) return;
                try {
                    android.content.Intent __view = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(rawUrl));
                    boolean __systemStub = false;
                    android.content.pm.ResolveInfo __ri = null;
                    try {
                        android.content.pm.PackageManager __pm = __host.getPackageManager();
                        // MATCH_DEFAULT_ONLY keeps activities that accept an implicit launch; only
                        // the first match is inspected.
                        java.util.List<android.content.pm.ResolveInfo> __infos = __pm.queryIntentActivities(
                                __view, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
                        __ri = (__infos == null || __infos.isEmpty()) ? null : __infos.get(0);
                        if (__ri != null) {
                            String __pkg = (__ri.activityInfo == null) ? "" : __ri.activityInfo.packageName;
                            // An empty or framework package means a system stub rather than a real browser.
                            if (__pkg.isEmpty() || __pkg.contains(NetUtils.frameworkPackages[0])) __systemStub = true;
                        }
                    } catch (Throwable ignored) {
                    }
                    // A failed lookup leaves the flag false, so the launch is still attempted.
                    if (__systemStub) {
                        android.util.Log.w("Browser", "browser is a system stub: " + __ri.activityInfo.packageName);
                        // For a stub, a notice with the URL is shown instead of launching.
                        NetUtils.showNotice(__host, rawUrl, __host.getString(R.string.link_browser_stub));
                        return;
                    }
                    android.content.Intent __open = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(rawUrl));
                    __open.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    __host.startActivity(__open);
                } catch (ActivityNotFoundException __e) {
                    // Each failure shows a notice with the URL, each with its own message.
                    android.util.Log.w("Browser", "no browser", __e);
                    NetUtils.showNotice(__host, rawUrl, __host.getString(R.string.link_no_browser));
                } catch (Throwable __e) {
                    android.util.Log.w("Browser", "open url", __e);
                    NetUtils.showNotice(__host, rawUrl, __host.getString(R.string.link_open_failed));
                }

            }
        }

    }

    /**
     * Compared with the other constructor, dialog becomes argument and content becomes receiver;
     * tag becomes mode.
     */
    public ClickHandler(Object dialog, Object content, int tag, boolean strict) {
        mode = tag;
        argument = dialog;
        receiver = content;
    }

}
