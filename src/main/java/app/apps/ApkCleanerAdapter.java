/*
 * Fills each row of the package-cleaner list from the activity's entries list, which is read
 * directly at bind time and for the item count, so the adapter keeps no copy of its own. Each bind
 * builds four texts: a summary of type, detail and location; a size; a longer description; and a
 * short status label. The status label gets its own colour. It also sets the checkbox from the
 * item and attaches a fresh click listener that captures this adapter, the item and the holder.
 * What a package row says depends on its status code and versionGap, while other types get fixed
 * texts.
 */
package app.apps;

import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.network.FormatUtils;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.R;
import com.quavolix.partner.tools.ApkCleanerActivity;

public final class ApkCleanerAdapter extends RecyclerView.Adapter<ItemViewHolder> {

	public final ApkCleanerActivity activity;

	public ApkCleanerAdapter(ApkCleanerActivity act) {
		this.activity = act;
	}

	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_apk_cleaner, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
		ApkCleanerActivity act = this.activity;
		// Position indexes activity.entries directly, so the list must not change between the
		// count being read and the bind.
		ApkItem item = act.entries.get(position);
		holder.titleView.setText(item.name);
		int type = item.type;
		// Only types 1, 2 and 4 get their own labels; any other type code falls through to the
		// generic label.
		StringBuilder info = new StringBuilder(type == 1 ? "安装包" : type == 2 ? "临时文件" : type == 4 ? "空文件夹" : "其它");
		if (type == 1 && item.detail != null && item.detail.length() > 0) {
			info.append(" · ").append(item.detail);
		}
		String path = item.path;
		if (type == 1) {
			String loc = "";
			// When a path exists, locationType 0 gets the cache text. Otherwise the file's parent
			// folder names the location, e.g. "/storage/emulated/0/Download/a.apk" yields
			// "Download", and "/storage/emulated/0/a.apk" yields "0", which is digits only and so
			// maps to the storage-root text.
			if (path != null) {
				if (item.locationType == 0) loc = "在应用缓存里";
				else {
					int idx = path.lastIndexOf('/');
					// A path whose only slash is at index 0, or one with no slash at all, gives no
					// location text.
					if (idx > 0) {
						// Parent folder name of the file; starts at index 0 when there is no earlier '/'
						int st = path.lastIndexOf('/', idx - 1);
						String folder = path.substring(st + 1, idx);
						// Two slashes in a row make the folder empty, and then the location is
						// left out.
						if (!folder.isEmpty()) {
							if ("emulated".equalsIgnoreCase(folder) || (folder.length() > 0 && TextUtils.isDigitsOnly(folder))) {
								loc = "在内部存储根目录里";
							} else if ("download".equalsIgnoreCase(folder)) {
								loc = "在下载文件夹里";
							} else {
								loc = "在「" + folder + "」文件夹里";
							}
						}
					}
				}
			} else if (item.locationType == 2 && item.uri != null) {
				// With no path, only locationType 2 with a uri gets a location. For example,
				// document id "primary:Download/x.apk" loses everything up to the colon, leaving
				// "Download/x.apk", whose parent is "Download". If getDocumentId throws, docId is
				// null and the generic granted-folder text is used.
				String docId = null;
				try {
					docId = DocumentsContract.getDocumentId(item.uri);
				} catch (Throwable t) {
					docId = null;
				}
				String folder = "";
				if (docId != null) {
					int colon = docId.indexOf(':');
					if (colon >= 0) docId = docId.substring(colon + 1);
					int slash = docId.lastIndexOf('/');
					// A file directly under the tree root has no slash after the colon, so the
					// generic text is shown.
					if (slash > 0) {
						String parent = docId.substring(0, slash);
						int pslash = parent.lastIndexOf('/');
						folder = (pslash >= 0) ? parent.substring(pslash + 1) : parent;
					}
				}
				loc = folder.isEmpty() ? "在你授权的文件夹里" : ("在「" + folder + "」文件夹里");
			}
			if (loc.length() > 0) info.append(" · ").append(loc);
		}
		holder.sizeView.setText(info.toString());
		// The size goes into timeView, and empty folders show no size at all.
		String modText = (type == 4) ? "" : FormatUtils.formatBytes(item.size);
		holder.timeView.setText(modText);
		String desc = "";
		if (type != 4) {
			if (type == 4) {
				desc = "里面什么都没有";
			} else if (type == 2) {
				// A temporary file falls back to a generic fragment name when no original name was
				// recorded.
				String origin = item.originalName.length() > 0 ? item.originalName : "临时碎片文件";
				desc = origin + "，删了不影响使用";
			} else if (type == 1) {
				// Status 4 is ApkItem's initial value, so packages still at that value get the
				// unrecognised-package text.
				if (item.status == 4) {
					desc = "看不出这个包是什么应用，可能需要重新下载";
				} else {
					// The version prefers versionName, then a positive versionCode, then an
					// unknown-version text.
					String ver = item.versionName != null && item.versionName.length() > 0 ? item.versionName
							: (item.versionCode > 0 ? ("版本号 " + item.versionCode) : "版本看不出");
					String tv = item.tvVersionName.length() > 0 ? ("电视上 " + item.tvVersionName) : "电视上没装";
					StringBuilder sb = new StringBuilder("这个包 ").append(ver).append(" · ").append(tv);
					String relation;
					// The gap count appears only when versionGap is positive; otherwise a plain
					// older or newer text is used.
					switch (item.status) {
						case 0:
							relation = "同版本";
							break;
						case 1:
							relation = (item.versionGap > 0) ? ("旧 " + item.versionGap + " 个版本") : "比电视上的旧";
							break;
						case 2:
							relation = (item.versionGap > 0) ? ("新 " + item.versionGap + " 个版本") : "比电视上的新";
							break;
						case 3:
							relation = "这台电视没装过";
							break;
						default:
							relation = "";
							break;
					}
					if (relation.length() > 0) sb.append(" · ").append(relation);
					sb.append("，");
					// Only newer packages (status 2) get advice to install before deleting.
					switch (item.status) {
						case 2:
							sb.append("可能还没装，装了再删");
							break;
						case 3:
							sb.append("删了不心疼");
							break;
						default:
							sb.append("删了不影响使用");
							break;
					}
					desc = sb.toString();
				}
			} else {
				desc = "可直接清理";
			}
		}
		holder.pathView.setText(desc);
		// Only type 4 leaves desc empty, so only empty-folder rows toggle the description view
		// off.
		UiUtils.setVisible(holder.pathView, desc.length() > 0);
		String status;
		// Every non-package type gets the same deletable label, and packages are labelled by
		// status.
		if (type == 4) status = "可删";
		else if (type == 2) status = "可删";
		else if (type == 1) {
			switch (item.status) {
				case 0:
					status = "同版本，可删";
					break;
				case 1:
					status = (item.versionGap > 0) ? ("旧 " + item.versionGap + " 版，可删") : "旧版本，可删";
					break;
				case 2:
					status = (item.versionGap > 0) ? ("新 " + item.versionGap + " 版，留着装") : "新版本，留着装";
					break;
				case 3:
					status = "没装过，可删";
					break;
				default:
					status = "看不出";
					break;
			}
		} else {
			status = "可删";
		}
		holder.statusView.setText(status);
		// Only a newer package (type 1, status 2) uses the install colour; all other rows use the
		// delete colour.
		holder.statusView.setTextColor(ContextCompat.getColor(act,
				(type == 1 && item.status == 2) ? R.color.op_install : R.color.op_delete));
		holder.checkBox.setChecked(item.checked);
		holder.itemView.setOnClickListener(new OptionClickListener(this, item, holder, 0));
	}

	@Override
	public int getItemCount() {
		return this.activity.entries.size();
	}

}
