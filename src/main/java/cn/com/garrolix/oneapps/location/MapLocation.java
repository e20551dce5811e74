/*
 * Chooses a location helper at construction by probing for a Baidu, then Gaode, then Google SDK
 * class, and creates the matching helper by reflection from its class name. The instance methods
 * forward to that helper and return a failing Single when none was found. The static convenience
 * methods build a fresh MapLocation for each call and subscribe the caller's callbacks.
 * getGPSLocation skips the helpers and reads the platform LocationManager directly.
 */
package cn.com.garrolix.oneapps.location;

import android.content.Context;
import android.location.LocationManager;

import cn.com.garrolix.oneapps.common.map.Location;
import cn.com.garrolix.oneapps.common.util.LogUtils;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

public class MapLocation {
    private static final String CLASS_PACKAGE = "cn.com.garrolix.oneapps.location.";
    private static final String CLASS_BAIDU = CLASS_PACKAGE + "BaiduLocationHelper";
    private static final String CLASS_GAODE = CLASS_PACKAGE + "GaodeLocationHelper";
    private static final String CLASS_GOOGLE = CLASS_PACKAGE + "GoogleLocationHelper";

    private static final String FLAG_CLASS_BAIDU = "com.baidu.location.LocationClient";
    private static final String FLAG_CLASS_GAODE = "com.amap.api.location.AMapLocationClient";
    private static final String FLAG_CLASS_GOOGLE = "com.google.android.gms.location.FusedLocationProviderClient";

    /**
     * Null when no marker class is present or reflection failed; initialize and every request or
     * configuration method check for this.
     */
    private BaseLocationHelper mLocationHelper;
    private final Context mContext;
    public MapLocation(Context context) {
        mContext = context;
        init();
    }

    /**
     * The first marker class found wins, so Baidu takes precedence when several SDKs are present.
     * The Gaode helper is built with its no-argument constructor, the others with the Context. Any
     * throwable, including one from a null constructor returned by getConstructor, is caught and
     * only printed.
     */
    private void init() {
        try {
            if (checkFlagClassExist(FLAG_CLASS_BAIDU)) {
                mLocationHelper = (BaseLocationHelper) getConstructor(CLASS_BAIDU, Context.class).newInstance(mContext);
            } else if (checkFlagClassExist(FLAG_CLASS_GAODE)) {
                mLocationHelper = (BaseLocationHelper) getConstructor(CLASS_GAODE).newInstance();
            } else if (checkFlagClassExist(FLAG_CLASS_GOOGLE)) {
                mLocationHelper = (BaseLocationHelper) getConstructor(CLASS_GOOGLE, Context.class).newInstance(mContext);
            }
            LogUtils.d("--init--->location class-->" + mLocationHelper.getClass().getName());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs the chosen helper's one-time SDK setup on a throwaway instance. The request methods
     * never call initialize themselves.
     */
    public static void initialize(Context context) {
        final MapLocation mapLocation = new MapLocation(context);
        if (mapLocation.mLocationHelper != null) {
            mapLocation.mLocationHelper.initialize();
        }
    }

    /**
     * Without a helper, onError receives the failure.
     */
    public static void requestLocation(Context context, Consumer<? super Location> onSuccess, Consumer<? super Throwable> onError) {
        new MapLocation(context).request()
                .subscribe(onSuccess, onError);
    }

    /**
     * withCoordinateType has to come before request, because the Baidu helper applies its options
     * when request is called.
     */
    public static void requestLocationWithCoordinateType(Context context, String coordinateType, Consumer<? super Location> onSuccess, Consumer<? super Throwable> onError) {
        new MapLocation(context)
            .withCoordinateType(coordinateType)
            .request()
            .subscribe(onSuccess, onError);
    }

    public static void requestLocationByCoordinate(Context context, double latitude, double longitude, int radiusPoi,
                                                   Consumer<? super Location> onSuccess, Consumer<? super Throwable> onError) {
        new MapLocation(context).requestByCoordinate(latitude, longitude, radiusPoi)
                .subscribe(onSuccess, onError);
    }

    /**
     * Fails with an IllegalStateException when no helper was found.
     */
    public Single<Location> request() {
        if (mLocationHelper != null) {
            return mLocationHelper.request();
        }
        return Single.error(new IllegalStateException("no map SDK found"));
    }

    public Single<Location> requestByCoordinate(double latitude, double longitude, int radiusPoi) {
        if (mLocationHelper != null) {
            return mLocationHelper.requestByCoordinate(latitude, longitude, radiusPoi);
        }
        return Single.error(new IllegalStateException("no map SDK found"));
    }

    /**
     * Does nothing when there is no helper, and returns this for chaining.
     */
    public MapLocation withCoordinateType(String coordinateType) {
        if (mLocationHelper != null) {
            mLocationHelper.setCoordinateType(coordinateType);
        }
        return this;
    }

    /**
     * Returns the last known GPS fix, falling back to the network provider's. No new fix is
     * requested, and the result is null if neither provider has one.
     */
    public android.location.Location getGPSLocation() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * Class.getConstructor only finds public constructors; setAccessible is applied when the class
     * itself is not public. Returns null on any failure, which then makes newInstance throw inside
     * init's catch.
     */
    private Constructor getConstructor(String className, Class<?>...parameterTypes) {
        Constructor constructor = null;
        try {
            final Class clazz = Class.forName(className);
            constructor = clazz.getConstructor(parameterTypes);
            if (!Modifier.isPublic(clazz.getModifiers())) {
                constructor.setAccessible(true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return constructor;
    }

    /**
     * Only ClassNotFoundException becomes false. Other errors while loading, such as linkage
     * errors, propagate to the catch in init.
     */
    private boolean checkFlagClassExist(String flagClassName) {
        try {
            Class.forName(flagClassName);
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
