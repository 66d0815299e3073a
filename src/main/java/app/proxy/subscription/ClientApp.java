/*
 * Immutable description of one client app that can import a subscription: its package name,
 * display label, and kind, where "clash" selects Clash handling.
 */
package app.proxy.subscription;

// 可导入订阅的客户端：包名、显示名、协议类型
public final class ClientApp {
    public final String packageName;
    public final String label;
    public final String kind;

    public ClientApp(String packageName, String label, String kind) {
        this.packageName = packageName;
        this.label = label;
        this.kind = kind;
    }
}
