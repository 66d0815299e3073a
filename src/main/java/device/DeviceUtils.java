/*
 * Reads device identity from Build: isBravia checks the model name for "bravia" ignoring case, and
 * getNickname returns the stored nickname or builds one from brand and model, saving it so later
 * calls return the same name.
 */
package device;

import android.os.Build;
import android.text.TextUtils;

import app.network.NetUtils;

import app.text.StringUtils;

public abstract class DeviceUtils {
  public static final String brand = Build.BRAND;
  // 3 = not determined, 1 = Bravia, 2 = other
  public static int deviceType = 3;
  public static final String model = Build.MODEL;

  public static boolean isBravia() {
    int type = deviceType;
    // A deviceType of 1 or 2 is used as is; with 3 the check runs on each call, since the result
    // is not written back.
    if (type == 3) {
      String buildModel = Build.MODEL;
      if (buildModel != null && buildModel.toLowerCase().contains("bravia")) {
        type = 1;
      } else {
        type = 2;
      } 
    } 
    return type == 1;
  }

  public static String getNickname() {
    String deviceNickname = NetUtils.getPrefString("nickname", null);
    if (!TextUtils.isEmpty(deviceNickname))
      return deviceNickname; 
    if (TextUtils.isEmpty(brand)) {
      deviceNickname = "设备";
    } else {
      deviceNickname = StringUtils.builder(brand, " ").append(model).toString();
    } 
    NetUtils.saveString("nickname", deviceNickname);
    return deviceNickname;
  }
}
