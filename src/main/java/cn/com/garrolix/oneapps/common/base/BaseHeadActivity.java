package cn.com.garrolix.oneapps.common.base;

/**
 * 带页面切换控制的 Activity 父类
 */
public class BaseHeadActivity extends BaseActivity {

    /**
     * 关闭本页面进入时的切换动画
     */
    protected void disableSwitchActivityAnimation() {
        overridePendingTransition(0, 0);
    }
}
