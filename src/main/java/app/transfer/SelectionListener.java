package app.transfer;

/** 勾选变化回调：列表里选中的条目变了。 */
public interface SelectionListener {
    /** 选中项增减后调用，用来刷新「已选 N 项」。 */
    void onSelectionChanged();
}
