package app.update2;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.common.Quintet;

/** 一行中转站：左侧是地址和延迟，右侧是删除（自己添的才有）。 */
public final class RelayViewHolder extends RecyclerView.ViewHolder {

    public final Quintet binding;

    public RelayViewHolder(Quintet binding) {
        // binding.second must be the row LinearLayout that RelayAdapter.onCreateViewHolder
        // creates; the cast fails otherwise.
        super((LinearLayout) binding.second);
        this.binding = binding;
    }
}
