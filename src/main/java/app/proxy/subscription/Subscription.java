/*
 * One saved subscription; updatedAt is epoch milliseconds, and a nodeCount of 0 shows as not
 * converted.
 */
package app.proxy.subscription;

public final class Subscription {
    public long updatedAt;
    public String name; // 别名，空则显示订阅地址
    public String url;
    public int nodeCount;
}
