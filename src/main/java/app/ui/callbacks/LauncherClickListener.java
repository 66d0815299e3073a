/*
 * Dispatches clicks on the simple launcher's buttons by an integer action code fixed at
 * construction: 0 opens the send screen, 1 opens the home screen, and any other value opens
 * settings. Each start is wrapped so that a failure only shows a short toast.
 */
package app.ui.callbacks;

import android.content.Intent;
import android.view.View;

import com.quavolix.partner.ui.SimpleLauncherActivity;

/** 极简主页三颗按钮的点击分发：发送 / 首页 / 设置，打不开时只提示。 */
public final class LauncherClickListener implements View.OnClickListener {
    /**
     * Action code chosen per button; every value other than 0 and 1 falls through to the settings
     * branch.
     */
    public final int action;
    public final SimpleLauncherActivity activity;

    public LauncherClickListener(SimpleLauncherActivity activity, int action){
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v){
        switch(action){
            case 0:{
                // 按设备类型挑 SendActivity 还是 TvSendActivity。
                try{
                    // The class is resolved inside the try, so a failure while checking the device
                    // type also ends in the toast.
                    Class<?> cls = UiUtils.isTvDevice(activity)
                            ? com.quavolix.partner.transfer.TvSendActivity.class
                            : com.quavolix.partner.transfer.SendActivity.class;
                    activity.startActivity(new Intent(activity, cls));
                }catch(Throwable t){ UiUtils.showToast(activity, "打不开发送页"); }
                return;
            }
            case 1:{
                try{
                    activity.startActivity(new Intent(activity,
                            com.quavolix.partner.ui.HomeActivity.class));
                }catch(Throwable t){ UiUtils.showToast(activity, "打不开首页"); }
                return;
            }
            default:{
                try{
                    activity.startActivity(new Intent(activity,
                            com.quavolix.partner.ui.SettingsActivity.class));
                }catch(Throwable t){ UiUtils.showToast(activity, "打不开设置"); }
                return;
            }
        }
    }
}
