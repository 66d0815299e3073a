package app.update2;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;
import com.quavolix.partner.update.RepoActivity;

/** 仓库列表 Adapter，显示 URL + 异步查最新版状态 + 删除按钮。 */
public final class RepoAdapter extends RecyclerView.Adapter {

    public final RepoActivity activity;

    public RepoAdapter(RepoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final int getItemCount() {
        return activity.repos.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RepoViewHolder rh = (RepoViewHolder) holder;
        String url = activity.repos.get(position);
        // Bumping the counter makes every earlier lookup thread for this holder fail its check.
        int bindCount = ++rh.bindCount;

        rh.nameView.setText(url);
        // Reset on every bind, so a recycled holder does not keep the previous repo's status. Each
        // bind also starts its own lookup thread, and none are cancelled.
        rh.statusView.setText("检查中…");
        rh.statusView.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));

        // 点击行：确认取消订阅
        rh.itemView.setOnClickListener(new RepoClickListener(this, url, 0));

        // 点击删除按钮：确认取消订阅
        RepoClickListener deleteLp = new RepoClickListener(this, url, 1);
        rh.actionView.setOnClickListener(deleteLp);

        // 后台查版本
        new Thread(new RepoVersionTask(this, url, bindCount, rh), "repo-ver").start();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RepoViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_repo, parent, false));
    }
}
