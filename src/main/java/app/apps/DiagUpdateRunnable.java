package app.apps;

import app.text.StringUtils;

import com.quavolix.partner.tools.NetDiagActivity;

public final class DiagUpdateRunnable implements Runnable {
    public final int mode;
    public final NetworkChecker checker;
    public final int index;

    public DiagUpdateRunnable(NetworkChecker checker, int index, int mode) {
        this.mode = mode;
        this.checker = checker;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int size = this.checker.items.size();
                NetDiagActivity act = (NetDiagActivity) this.checker.listener.target;
                act.started = false;
                act.statusText.setText("诊断完成，异常项已标红。");
                int abnormal = index;
                act.countText.setText(abnormal == 0
                        ? StringUtils.wrap(size, "全部 ", " 项正常")
                        : abnormal + " / " + size + " 项异常，请重点看标红项");
                break;
            }
            default: {
                NetDiagActivity act = (NetDiagActivity) this.checker.listener.target;
                act.adapter.notifyItemChanged(this.index);
                break;
            }
        }
    }
}
