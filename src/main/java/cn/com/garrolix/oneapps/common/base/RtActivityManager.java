package cn.com.garrolix.oneapps.common.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已创建未销毁的 Activity 列表
 */
public class RtActivityManager {

    private static final RtActivityManager INSTANCE = new RtActivityManager();

    private final List<Activity> mActivities = new ArrayList<>();

    public static RtActivityManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }
}
