package app.transfer;

/** 发送进度列表里的一个文件条目。 */
public final class SendEntry {
    public String name;
    /**
     * path starts as an empty string, not null.
     */
    public String path = "";
    /** 该文件大小(字节)。 */
    public long size;
    public long sentBytes;
    public int state = 0;
    public double progress;
}
