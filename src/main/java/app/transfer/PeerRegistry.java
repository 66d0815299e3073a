/*
 * Holds a process-wide table of peer devices keyed by IP address and persists peer lists to prefs
 * as a JSON array under "last_peer". A typical round trip is loadSavedPeers producing a list,
 * mergePeers folding it into peersByIp, snapshotPeers copying the values out, and savePeers
 * writing a list back. startHeartbeat launches a single daemon thread running CapabilityTask(1),
 * guarded by an atomic flag.
 */
package app.transfer;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

import app.network.NetUtils;

public abstract class PeerRegistry {
    /**
     * Compound steps such as get-then-put or copying values must hold this map's own monitor, as
     * mergePeers and snapshotPeers do; the synchronized wrapper only makes single calls atomic.
     */
    public static final Map<String, Device> peersByIp = Collections.synchronizedMap(new HashMap<>());
    public static volatile Runnable pendingTask = null;
    public static final AtomicBoolean heartbeatStarted = new AtomicBoolean(false);
    public static Thread heartbeatThread = null;

    /** 从传输 Intent 里取发方信息；缺 ip 时返回 null */
    public static Device peerFromIntent(Intent in) {
        if (in == null) return null;
        String ip = in.getStringExtra("eztv.peer.ip");
        // An absent or empty IP gives null; a missing port extra falls back to 47823, while a
        // missing name is passed on as null.
        if (ip == null || ip.isEmpty()) return null;
        return new Device(
            in.getStringExtra("eztv.peer.name"),
            ip, null,
            in.getIntExtra("eztv.peer.port", 47823));
    }

    /** 从 prefs JSON 数组加载保存的 peer；解析出错时返回已解析的部分 */
    public static ArrayList loadSavedPeers() {
        String prev = NetUtils.getPrefString("last_peer", "[]");
        ArrayList out = new ArrayList();
        try {
            JSONArray arr = new JSONArray(prev);
            // If an element fails to parse, for example at index 2 of five, entries 0 and 1 stay
            // in the list and the rest are dropped; an unparsable string yields an empty list.
            for (int ii = 0; ii < arr.length(); ii++)
                out.add(Device.fromJson(arr.getJSONObject(ii)));
        } catch (Exception ignored) {}
        return out;
    }

    /** 把传入的 peer 合并进 peersByIp：已有的更新字段，没有的加入 */
    public static void mergePeers(ArrayList saved) {
        synchronized (peersByIp) {
            for (Device x : (ArrayList<Device>) saved) {
                // Null entries and entries without an IP are skipped because the IP is the map
                // key.
                if (x == null || x.ip == null) continue;
                Device cur = peersByIp.get(x.ip);
                // An existing Device is updated in place, so other holders of that object see the
                // new name, port and role; new entries store the incoming object itself.
                if (cur != null) {
                    cur.name = x.name;
                    cur.port = x.port;
                    cur.role = x.role;
                } else {
                    peersByIp.put(x.ip, x);
                }
            }
        }
    }

    /** 拷贝一份当前 peersByIp 内容（锁内拷，外面遍历安全） */
    public static ArrayList snapshotPeers() {
        synchronized (peersByIp) {
            return new ArrayList(peersByIp.values());
        }
    }

    /** 把 peer 列表序列化到 prefs（"last_peer" 键），单个序列化失败的跳过 */
    public static void savePeers(ArrayList list) {
        JSONArray arr = new JSONArray();
        for (Device x : (ArrayList<Device>) list) {
            // A failing element is left out, and the remaining elements are still saved.
            try {
                arr.put(x.toJson());
            } catch (Exception ignored) {}
        }
        NetUtils.saveString("last_peer", arr.toString());
    }

    /** 启动后台心跳线程（幂等） */
    public static void startHeartbeat() {
        // getAndSet lets only the first caller through, and the flag is never cleared here, so
        // later calls return even if the thread has ended.
        if (heartbeatStarted.getAndSet(true)) return;
        Thread t = new Thread(new CapabilityTask(1), "peer-heartbeat");
        t.setDaemon(true);
        t.start();
        // The field is set only after start(), so another thread can briefly see it as null.
        heartbeatThread = t;
    }
}
