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

  /**
   * While deviceType is 3, the answer comes from the model name containing "bravia" in any case. A
   * null model counts as not Bravia.
   */
  public static boolean isBravia() {
    int i = deviceType;
    if (i == 3) {
      String str = Build.MODEL;
      if (str != null && str.toLowerCase().contains("bravia")) {
        i = 1;
      } else {
        i = 2;
      } 
    } 
    return i == 1;
  }

  /**
   * A stored nickname wins. Otherwise brand plus model is saved once and returned on later calls.
   */
  public static String getNickname() {
    String str = NetUtils.getPrefString("nickname", null);
    if (!TextUtils.isEmpty(str))
      return str; 
    if (TextUtils.isEmpty(brand)) {
      str = "设备";
    } else {
      str = StringUtils.appendSpaced(brand, " ").append(model).toString();
    } 
    NetUtils.saveString("nickname", str);
    return str;
  }
}
