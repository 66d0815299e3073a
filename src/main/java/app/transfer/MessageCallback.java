/*
 * Single-method callback that receives a status text string.
 */
package app.transfer;

/** 状态文本回调接口 */
public interface MessageCallback {
    public void report(String text);
}
