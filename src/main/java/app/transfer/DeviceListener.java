package app.transfer;

/** 设备卡片选中回调。 */
public interface DeviceListener {
    /** 用户选中一个设备。 */
    void onDeviceSelected(Device device);
}
