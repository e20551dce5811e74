/*
 * Receives the cancel and confirm clicks from BottomConfirmLayout's two buttons.
 */
package cn.com.garrolix.oneapps.corelib.video.widget;

/**
 * 拍摄完成后的取消/确认
 */
public interface TypeListener {
    void cancel();

    void confirm();
}
