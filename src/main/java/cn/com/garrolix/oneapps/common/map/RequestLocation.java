package cn.com.garrolix.oneapps.common.map;

import android.content.Context;

import cn.com.garrolix.oneapps.location.MapLocation;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * 定位入口：设备当前位置，或某一坐标（wgs84）的地址。
 */
public class RequestLocation {
    // 逆地理编码时检索周边 POI 的半径（米）
    private static final int RADIUS_POI = 1000;

    public static void initialize(Context context) {
        MapLocation.initialize(context);
    }

    public static void requestLocation(Context context, Consumer<? super Location> onSuccess, Consumer<? super Throwable> onError) {
        MapLocation.requestLocation(context, onSuccess, onError);
    }

    public static void requestLocationByCoordinate(Context context, double latitude, double longitude,
                                                   Consumer<? super Location> onSuccess, Consumer<? super Throwable> onError) {
        MapLocation.requestLocationByCoordinate(context, latitude, longitude, RADIUS_POI, onSuccess, onError);
    }
}
