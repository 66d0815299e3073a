/*
 * Plain mutable record of one update check; its fields stay null or false until they are set.
 */
package net.jalvovia;

import app.update2.ChangeLog;
import app.update2.ReleaseInfo;

/**
 * 自更新检查结果：有新版时 found 为 true 并带上 tag / releaseInfo / changeLog；
 * 出错时 error 为提示文字；两者都没有表示已是最新。
 */
public final class CheckResult {
    public boolean found;
    public String tag;
    public ChangeLog changeLog;
    public ReleaseInfo releaseInfo;
    public String error;
}
