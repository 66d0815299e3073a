package app.album;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.view.View;

import app.events.EventOwner;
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
                EventOwner listener = adapter.listener;
                if (listener != null) {
                    // A negative position (NO_POSITION) appears while the holder is unbound or a
                    // layout is pending, so such clicks are dropped.
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0) {
                        AlbumActivity act = (AlbumActivity) listener.owner;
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
                KeyboardDialog keyboard = ((CandidatePanel) receiver).host.keyboard;
                keyboard.committed.append((String) argument);
                keyboard.composing.setLength(0);
                keyboard.updateInputView();
                keyboard.updateCandidates();
                break;
            }

            case 2: {
                KeyboardDialog keyboard = (KeyboardDialog) receiver;
                // The tag encodes the key position as row * 100 + column
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    // A tag of 203 gives row 2, column 3; this encoding holds only for fewer than
                    // 100 columns.
                    int enc = (int) tag;
                    keyboard.focusRow = enc / 100;
                    keyboard.focusCol = enc % 100;
                }
                KeySpec key = (KeySpec) argument;
                String k = key.value;
                // Type 1 marks a function key; any other type inserts the key's text.
                boolean func = key.type == 1;
                StringBuilder composing = keyboard.composing;
                StringBuilder committed = keyboard.committed;
                if (func) {
                    if ("py".equals(k)) {
                        // Pending composing text is flushed before pinyin mode toggles and the
                        // layout is rebuilt.
                        keyboard.flushComposing();
                        keyboard.pinyinEnabled = !keyboard.pinyinEnabled;
                        ((android.widget.TextView) v).setText(keyboard.pinyinEnabled ? "\u62fc\u97f3\u5f00" : "\u62fc\u97f3\u5173");
                        keyboard.buildLayout(keyboard.layoutIndex);
                    } else if ("upper".equals(k)) {
                        keyboard.upperCase = !keyboard.upperCase;
                        ((android.widget.TextView) v).setText(keyboard.upperCase ? "\u5927\u5199\u5f00" : "\u5927\u5199\u5173");
                        keyboard.buildLayout(keyboard.layoutIndex);
                    } else if ("space".equals(k)) {
                        keyboard.flushComposing();
                        committed.append(' ');
                        keyboard.updateInputView();
                    } else if ("back".equals(k)) {
                        // Backspace trims composing text first, then committed text; with both
                        // empty it does nothing.
                        if (composing.length() > 0) {
                            composing.setLength(composing.length() - 1);
                            keyboard.updateCandidates();
                        } else if (committed.length() > 0) {
                            committed.setLength(committed.length() - 1);
                            keyboard.updateInputView();
                        }
                    } else if ("clear".equals(k)) {
                        committed.setLength(0);
                        composing.setLength(0);
                        keyboard.updateInputView();
                        keyboard.updateCandidates();
                    } else if ("cancel".equals(k)) {
                        keyboard.dialog.dismiss();
                    } else if ("ok".equals(k)) {
                        keyboard.commit();
                    }
                } else {
                    boolean isLetter = (k.length() == 1 && Character.isLetter(k.charAt(0)));
                    // Only a single letter on layout 0 with pinyin on goes to composing text; any
                    // other key flushes it and is committed directly.
                    if (keyboard.pinyinEnabled && keyboard.layoutIndex == 0 && isLetter) {
                        composing.append(keyboard.upperCase ? k.toUpperCase() : k);
                        keyboard.updateCandidates();
                    } else {
                        keyboard.flushComposing();
                        // Uppercase applies only to single letters, so multi-character keys keep
                        // their text as is.
                        committed.append((keyboard.upperCase && isLetter) ? k.toUpperCase() : k);
                        keyboard.updateInputView();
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
                ActionCallback callback = (ActionCallback) receiver;
                callback.onAction();
                break;
            }

            default: {

                app.update2.LinkItem link = (app.update2.LinkItem) receiver;
                android.app.Activity host = (android.app.Activity) argument;
                // A missing host or a blank URL does nothing.
                if (host == null) return;
                String rawUrl = link.url;
                if (rawUrl == null || rawUrl.trim().length() == 0) return;
                try {
                    android.content.Intent viewIntent = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(rawUrl));
                    boolean systemStub = false;
                    android.content.pm.ResolveInfo resolved = null;
                    try {
                        android.content.pm.PackageManager pm = host.getPackageManager();
                        // MATCH_DEFAULT_ONLY keeps activities that accept an implicit launch; only
                        // the first match is inspected.
                        java.util.List<android.content.pm.ResolveInfo> infos = pm.queryIntentActivities(
                                viewIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
                        resolved = (infos == null || infos.isEmpty()) ? null : infos.get(0);
                        if (resolved != null) {
                            String pkg = (resolved.activityInfo == null) ? "" : resolved.activityInfo.packageName;
                            // An empty or framework package means a system stub rather than a real browser.
                            if (pkg.isEmpty() || pkg.contains(NetUtils.frameworkPackages[0])) systemStub = true;
                        }
                    } catch (Throwable ignored) {
                    }
                    // A failed lookup leaves the flag false, so the launch is still attempted.
                    if (systemStub) {
                        android.util.Log.w("Browser", "browser is a system stub: " + resolved.activityInfo.packageName);
                        // For a stub, a notice with the URL is shown instead of launching.
                        NetUtils.showNotice(host, rawUrl, host.getString(R.string.link_browser_stub));
                        return;
                    }
                    android.content.Intent open = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(rawUrl));
                    open.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    host.startActivity(open);
                } catch (ActivityNotFoundException e) {
                    // Each failure shows a notice with the URL, each with its own message.
                    android.util.Log.w("Browser", "no browser", e);
                    NetUtils.showNotice(host, rawUrl, host.getString(R.string.link_no_browser));
                } catch (Throwable e) {
                    android.util.Log.w("Browser", "open url", e);
                    NetUtils.showNotice(host, rawUrl, host.getString(R.string.link_open_failed));
                }

            }
        }

    }

    /**
     * The same fields in another order: argument first, receiver second, mode third; the flag is
     * ignored.
     */
    public ClickHandler(Object argument, Object receiver, int mode, boolean ignored) {
        this.mode = mode;
        this.argument = argument;
        this.receiver = receiver;
    }

}
