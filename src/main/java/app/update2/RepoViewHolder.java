package app.update2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

/** 仓库行的 ViewHolder，保存引用避免 findViewById。 */
public final class RepoViewHolder extends RecyclerView.ViewHolder {
    /**
     * Raised on every bind by RepoAdapter and compared by RepoVersionTask, so a slow lookup cannot
     * overwrite a rebound row.
     */
    public int bindCount;
    public final TextView nameView;
    public final TextView statusView;
    public final TextView actionView;

    public RepoViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.repo_url_text);
        statusView = itemView.findViewById(R.id.repo_status_text);
        actionView = itemView.findViewById(R.id.repo_delete_button);
    }
}
