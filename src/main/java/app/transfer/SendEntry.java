/*
 * Mutable record for one row of the send progress list; ProgressUpdate overwrites its size with
 * the prepared file's length.
 */
package app.transfer;

/** 发送进度列表里的一个文件条目。 */
public final class SendEntry {
    public String name;
    public String path = "";
    /** 该文件大小(字节)。 */
    public long size;
    public long sentBytes;
    public int state = 0;
    /** 当前发送速度(字节/秒)。 */
    public double speedBytesPerSec;
    /** 失败原因；空串时显示「发送失败」。 */
    public String failReason = "";
}
