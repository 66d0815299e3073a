/*
 * A single click listener that switches on mode and casts receiver and argument to the types that
 * branch expects. Mode 0 opens the player for an album tile. Mode 1 commits a candidate. Mode 2
 * handles a keyboard key. Mode 3 fills the TV keyboard preview. Mode 4 dismisses a dialog and then
 * runs a callback. Any other mode opens a link in a browser. If the objects do not match the mode,
 * the casts throw ClassCastException, so each constructor call must pair the mode with the right
 * receiver and argument.
 */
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

public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the branch that onClick takes.
     */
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
                EventOwner gridListener = adapter.listener;
                if (gridListener != null) {
                    // getAdapterPosition returns NO_POSITION (-1) when the holder is no longer
                    // bound, and the pos >= 0 check filters that case out.
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0) {
                        AlbumActivity act = (AlbumActivity) gridListener.owner;
                        // The position is also checked against the activity's own item list, so an
                        // index that list cannot hold is never set.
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
                KeyboardDialog keyboardDialog = ((CandidatePanel) receiver).host.keyboard;
                // The argument is the candidate text. Clearing composing afterwards means the
                // candidate replaces the letters typed for it.
                keyboardDialog.committed.append((String) argument);
                keyboardDialog.composing.setLength(0);
                keyboardDialog.updateInputView();
                // Both views are refreshed: the input view shows the new committed text, and the
                // candidates are rebuilt from an empty composing buffer.
                keyboardDialog.updateCandidates();
                break;
            }

            case 2: {
                KeyboardDialog keyboardDialog = (KeyboardDialog) receiver;
                // The tag encodes the key position as row * 100 + column
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int enc = (int) tag;
                    // Example: a tag of 203 gives row 2, column 3. The tag can only decode columns
                    // 0 to 99.
                    keyboardDialog.focusRow = enc / 100;
                    keyboardDialog.focusCol = enc % 100;
                }
                KeySpec pressedKey = (KeySpec) argument;
                String k = pressedKey.value;
                // Type 1 marks a function key; any other type inserts the key's text.
                boolean func = pressedKey.type == 1;
                StringBuilder composing = keyboardDialog.composing;
                StringBuilder committed = keyboardDialog.committed;
                if (func) {
                    // Any pending composing text is flushed before pinyin mode flips. The key
                    // label is then set from the new flag, and the current layout is rebuilt.
                    if ("py".equals(k)) {
                        keyboardDialog.flushComposing();
                        keyboardDialog.pinyinEnabled = !keyboardDialog.pinyinEnabled;
                        ((android.widget.TextView) v).setText(keyboardDialog.pinyinEnabled ? "\u62fc\u97f3\u5f00" : "\u62fc\u97f3\u5173");
                        keyboardDialog.buildLayout(keyboardDialog.layoutIndex);
                    } else if ("upper".equals(k)) {
                        // The case toggle does not flush composing, so letters already in
                        // composing keep the case they were typed in.
                        keyboardDialog.upperCase = !keyboardDialog.upperCase;
                        ((android.widget.TextView) v).setText(keyboardDialog.upperCase ? "\u5927\u5199\u5f00" : "\u5927\u5199\u5173");
                        keyboardDialog.buildLayout(keyboardDialog.layoutIndex);
                    } else if ("space".equals(k)) {
                        keyboardDialog.flushComposing();
                        committed.append(' ');
                        keyboardDialog.updateInputView();
                    } else if ("back".equals(k)) {
                        // Backspace removes from composing first and reaches committed only when
                        // composing is empty. Example: with composing "ab" and committed "x",
                        // composing becomes "a". Only the view tied to the changed buffer is
                        // refreshed.
                        if (composing.length() > 0) {
                            composing.setLength(composing.length() - 1);
                            keyboardDialog.updateCandidates();
                        } else if (committed.length() > 0) {
                            committed.setLength(committed.length() - 1);
                            keyboardDialog.updateInputView();
                        }
                    } else if ("clear".equals(k)) {
                        committed.setLength(0);
                        composing.setLength(0);
                        keyboardDialog.updateInputView();
                        keyboardDialog.updateCandidates();
                    } else if ("cancel".equals(k)) {
                        // Cancel dismisses the dialog without committing. An unknown function
                        // value matches no branch and does nothing.
                        keyboardDialog.dialog.dismiss();
                    } else if ("ok".equals(k)) {
                        keyboardDialog.commit();
                    }
                } else {
                    // True only for one character that is a letter: "a" qualifies, while "ab" and
                    // "1" do not.
                    boolean singleLetter = (k.length() == 1 && Character.isLetter(k.charAt(0)));
                    // Only when pinyin is on, the layout is index 0 and the key is a single letter
                    // does the letter go into composing for candidate lookup. Every other key
                    // flushes composing and appends straight to committed.
                    if (keyboardDialog.pinyinEnabled && keyboardDialog.layoutIndex == 0 && singleLetter) {
                        composing.append(keyboardDialog.upperCase ? k.toUpperCase() : k);
                        keyboardDialog.updateCandidates();
                    } else {
                        keyboardDialog.flushComposing();
                        // Upper case is applied to single letters only; keys with longer text are
                        // appended unchanged.
                        committed.append((keyboardDialog.upperCase && singleLetter) ? k.toUpperCase() : k);
                        keyboardDialog.updateInputView();
                    }
                }
                break;
            }

            case 3: {
                TvKeyboardActivity tvKeyboardActivity = (TvKeyboardActivity) receiver;
                // The same argument string goes into both the preview and the hint.
                tvKeyboardActivity.previewView.setText((String) argument);
                tvKeyboardActivity.hintView.setText((String) argument);
                UiUtils.showToast(tvKeyboardActivity, tvKeyboardActivity.getString(R.string.kb_text_filled));
                break;
            }

            case 4: {
                // The dialog is dismissed before the callback runs.
                Dialog d = (Dialog) argument;
                d.dismiss();
                ActionCallback actionCallback = (ActionCallback) receiver;
                actionCallback.onAction();
                break;
            }

            default: {

                // Here receiver is the link and argument is the host activity. A null activity or
                // a blank URL returns without any notice.
                app.update2.LinkItem linkItem = (app.update2.LinkItem) receiver;
                android.app.Activity hostActivity = (android.app.Activity) argument;
                if (hostActivity == null) return;
                String rawUrl = linkItem.url;
                if (rawUrl == null || rawUrl.trim().length() == 0) return;
                try {
                    android.content.Intent viewIntent = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(rawUrl));
                    // Handlers are resolved before launching. If the first handler has an empty
                    // package, or one containing frameworkPackages[0], a notice with the URL is
                    // shown instead. Errors during resolution are ignored, and the launch goes
                    // ahead.
                    boolean systemStub = false;
                    android.content.pm.ResolveInfo firstHandler = null;
                    try {
                        android.content.pm.PackageManager pm = hostActivity.getPackageManager();
                        java.util.List<android.content.pm.ResolveInfo> handlers = pm.queryIntentActivities(
                                viewIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
                        firstHandler = (handlers == null || handlers.isEmpty()) ? null : handlers.get(0);
                        if (firstHandler != null) {
                            String handlerPackage = (firstHandler.activityInfo == null) ? "" : firstHandler.activityInfo.packageName;
                            // An empty or framework package means a system stub rather than a real browser.
                            if (handlerPackage.isEmpty() || handlerPackage.contains(NetUtils.frameworkPackages[0])) systemStub = true;
                        }
                    } catch (Throwable ignored) {
                    }
                    if (systemStub) {
                        // firstHandler cannot be null here, because systemStub is set only after a
                        // handler is found.
                        android.util.Log.w("Browser", "browser is a system stub: " + firstHandler.activityInfo.packageName);
                        NetUtils.showNotice(hostActivity, rawUrl, hostActivity.getString(R.string.link_browser_stub));
                        return;
                    }
                    android.content.Intent openIntent = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(rawUrl));
                    // FLAG_ACTIVITY_NEW_TASK starts the browser in its own task.
                    openIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    hostActivity.startActivity(openIntent);
                } catch (ActivityNotFoundException notFound) {
                    android.util.Log.w("Browser", "no browser", notFound);
                    NetUtils.showNotice(hostActivity, rawUrl, hostActivity.getString(R.string.link_no_browser));
                } catch (Throwable launchFailure) {
                    android.util.Log.w("Browser", "open url", launchFailure);
                    NetUtils.showNotice(hostActivity, rawUrl, hostActivity.getString(R.string.link_open_failed));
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
