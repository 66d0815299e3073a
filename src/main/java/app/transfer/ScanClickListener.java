/*
 * Handles the scan screen's buttons. Back closes the screen; any other action reads the pasted
 * peer address, parses it into a Device and starts a background connect. Parsing accepts a URL, a
 * bracketed IPv6 host with a port, or host:port. Any failure, including a port that is not a
 * number, ends in a toast with a format hint.
 */
package app.transfer;

import com.quavolix.partner.transfer.ScanActivity;

import app.ui.callbacks.UiUtils;

/**
 * 扫码发送页各按钮点击的统一入口。
 */
public final class ScanClickListener implements android.view.View.OnClickListener {
    public static final int ACTION_BACK = 0;

    public final int action;
    public final ScanActivity activity;

    public ScanClickListener(ScanActivity a, int action) {
        this.action = action;
        this.activity = a;
    }

    @Override
    public final void onClick(android.view.View v) {
        final ScanActivity a = activity;
        switch (action) {
            case ACTION_BACK:
                a.finish();
                break;
            default:
                // A null text is read as empty, and surrounding whitespace is trimmed.
                String input = a.codeInput.getText() == null ? "" : a.codeInput.getText().toString().trim();
                if (input.isEmpty()) {
                    UiUtils.toast(a, "先粘贴对方的二维码内容");
                } else {
                    Device d = null;
                    try {
                        String host = null;
                        // Default port, used when a URL carries none and when a parsed port falls
                        // outside 1 to 65535.
                        int port = 47823;
                        if (input.contains("://")) {
                            android.net.Uri uri = android.net.Uri.parse(input);
                            host = uri.getHost();
                            // Uri.getPort returns -1 when the URL has no port, which leaves the
                            // default in place.
                            if (uri.getPort() > 0) {
                                port = uri.getPort();
                            }
                        } else if (input.startsWith("[")) {
                            int end = input.indexOf(']');
                            if (end >= 0) {
                                // Searching from the closing bracket skips the colons inside the
                                // IPv6 address: for [fe80::1]:5000 the host is fe80::1 and the
                                // port 5000. Without a port, host stays null and the input is
                                // rejected.
                                int colon = input.indexOf(':', end);
                                if (colon >= 0) {
                                    host = input.substring(1, end);
                                    port = Integer.parseInt(input.substring(colon + 1));
                                }
                            }
                        } else {
                            // lastIndexOf takes the final colon; colon > 0 rejects input that has
                            // no colon or starts with one.
                            int colon = input.lastIndexOf(':');
                            if (colon > 0) {
                                host = input.substring(0, colon);
                                port = Integer.parseInt(input.substring(colon + 1));
                            }
                        }
                        if (host != null) {
                            if (host.startsWith("[") && host.endsWith("]")) {
                                host = host.substring(1, host.length() - 1);
                            }
                            // Only dotted four-number IPv4 literals or hex-and-colon IPv6 literals
                            // pass; host names are rejected.
                            boolean isV4 = host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
                            boolean isV6 = host.indexOf(':') >= 0 && host.matches("[0-9A-Fa-f:]+");
                            if (isV4 || isV6) {
                                if (port <= 0 || port > 65535) {
                                    port = 47823;
                                }
                                d = new Device("", host, null, port);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    if (d == null) {
                        UiUtils.toast(a, "格式不对，应形如 http://192.168.1.5:47823");
                    } else {
                        UiUtils.toast(a, "正在连接 " + d.ip + "…");
                        // The connect runs on its own thread so the UI thread is not blocked.
                        new Thread(new PeerLaunchTask(a, d, 0),
                                "manual-connect").start();
                    }
                }
                break;
        }
    }

}
