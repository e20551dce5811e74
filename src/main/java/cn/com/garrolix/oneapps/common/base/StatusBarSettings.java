package cn.com.garrolix.oneapps.common.base;

/**
 * 状态栏设置
 */
public class StatusBarSettings {
    /**
     * 状态栏背景色
     */
    public int backgroundColor;
    /**
     * 是否亮色背景（亮色时状态栏文字为深色）
     */
    public boolean isLight;
}
