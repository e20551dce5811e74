/*
 * Gets the device's position and address through the Baidu location SDK, and looks up an address
 * for a given point through Baidu reverse geocoding, returning both as RxJava Singles of the app's
 * Location. The constructor prepares one shared LocationClient and one option set.
 * setCoordinateType changes both the type requested from the SDK and the type that results are
 * converted to, and request applies those options at the moment it is called. A fix reaches the
 * listener from getLocationListener, which stops the client after the first callback and passes
 * the BDLocation to castBDLocation. Reverse geocoding builds its own GeoCoder for each
 * subscription and maps the result through convertToLocation.
 */
package cn.com.garrolix.oneapps.location;

import android.content.Context;
import android.text.TextUtils;

import cn.com.garrolix.oneapps.common.map.Location;
import cn.com.garrolix.oneapps.common.util.GsonUtils;
import cn.com.garrolix.oneapps.common.util.LogUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapsdkplatform.comjni.tools.JNITools;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.util.List;

public class BaiduLocationHelper extends BaseLocationHelper {
    private Context mContext;
    LocationClient locationClient;
    LocationClientOption locationOptions;

    /**
     * Coordinate type that emitted locations are reported in. A value of "bd09" is sent to the SDK
     * as "bd09ll" (see setCoordinateType and castBDLocation), matching the "bd09ll" set on
     * locationOptions below.
     */
    String coordinateType;

    public BaiduLocationHelper(Context context) {
        mContext = context;
        locationClient = new LocationClient(context);
        // bd09ll：百度经纬度坐标，bd09：百度墨卡托坐标
        coordinateType = "bd09";

        locationOptions = new LocationClientOption();
        //设置定位模式
        //LocationMode.Hight_Accuracy：高精度；
        //LocationMode. Battery_Saving：低功耗；
        //LocationMode. Device_Sensors：仅使用设备；
        locationOptions.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置返回经纬度坐标类型
        //gcj02：国测局坐标；
        //bd09ll：百度经纬度坐标；
        //bd09：百度墨卡托坐标；
        locationOptions.setCoorType("bd09ll");

        //设置发起定位请求的间隔，int类型，单位ms
        locationOptions.setScanSpan(1000);

        //需要获得当前点的地址信息
        locationOptions.setIsNeedAddress(true);

        //设置是否使用gps
        locationOptions.setOpenGps(true);

        locationOptions.setNeedNewVersionRgc(true);
    }

    /**
     * Asks the SDK for "bd09ll" when the caller wants "bd09", because castBDLocation treats a
     * reported "bd09ll" as "bd09" and then skips conversion. Any other type goes to the SDK
     * unchanged. The change only affects later request calls, because request copies
     * locationOptions into the client at call time.
     */
    @Override
    protected void setCoordinateType(String coordinateType) {
        if ("bd09".equals(coordinateType)) {
            locationOptions.setCoorType("bd09ll");
        } else {
            locationOptions.setCoorType(coordinateType);
        }
        this.coordinateType = coordinateType;
    }

    @Override
    protected void initialize() {
        SDKInitializer.initialize(mContext.getApplicationContext());
    }

    @Override
    public Single<Location> request() {
        // This runs when request is called, not on subscribe, so the coordinate type in effect is
        // whatever was set before this call.
        locationClient.setLocOption(locationOptions);
        // Each subscription registers its own listener and starts the client. The listener stops
        // the client after the first fix, so the 1000 ms scan interval still yields one result per
        // subscription.
        return Single.<Location>create(emitter -> {
            final BDAbstractLocationListener locationListener = getLocationListener(emitter);
            locationClient.registerLocationListener(locationListener);
            locationClient.start();

            // If the subscriber disposes before a fix arrives, this detaches the listener and
            // stops the client so no later callback reaches the emitter.
            emitter.setCancellable(() -> {
                locationClient.unRegisterLocationListener(locationListener);
                locationClient.stop();
            });
        });
    }

    @Override
    protected Single<Location> requestByCoordinate(double latitude, double longitude, int radius) {
        // Nothing runs until subscription. Each subscriber gets a fresh GeoCoder, which is
        // destroyed after the reverse result arrives or on disposal.
        return Single.<Location>create(emitter -> {
            final GeoCoder geoCoder = GeoCoder.newInstance();
            final OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
                @Override
                public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                    // Only reverse geocoding is requested here, so this callback just logs.
                    LogUtils.d( "result = \n" + GsonUtils.toJson(geoCodeResult));
                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                    LogUtils.d( "result = \n" + GsonUtils.toJson(result));
                    final Location location = convertToLocation(result);
                    emitter.onSuccess(location);
                    geoCoder.destroy();
                }
            };
            geoCoder.setOnGetGeoCodeResultListener(listener);

            // The given latitude and longitude pass through JNITools.wgsToBaidu before the query.
            // Element 0 is used as latitude and element 1 as longitude.
            final double[] baiduLatLng = JNITools.wgsToBaidu(latitude, longitude);
            LogUtils.i("---latitude, longitude-->" + baiduLatLng[0] + ", " + baiduLatLng[1]);
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                    .location(new com.baidu.mapapi.model.LatLng(baiduLatLng[0], baiduLatLng[1]))
                    .newVersion(1)
                    .radius(radius));

            emitter.setCancellable(() -> {
                geoCoder.destroy();
            });
        });
    }

    /**
     * Builds a one-shot listener that unregisters itself and stops the client before emitting, so
     * later periodic callbacks cannot reach a completed emitter. Failures thrown by castBDLocation
     * go to onError instead of escaping into the SDK callback.
     */
    BDAbstractLocationListener getLocationListener(SingleEmitter<Location> emitter) {
        return new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                locationClient.unRegisterLocationListener(this);
                locationClient.stop();
                try {
                    final Location location = castBDLocation(bdLocation);
                    emitter.onSuccess(location);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        };
    }

    /**
     * Accepts only the GPS, offline and network fix types; any other loc type throws with that
     * code in the message, and a null BDLocation returns null. Coordinates are converted only when
     * the reported type (with "bd09ll" read as "bd09") differs from coordinateType. For example,
     * with the default "bd09" and an SDK report of "bd09ll", the two match and the raw values are
     * kept. If CoordinateConverter.convert returns null, the call throws.
     */
    Location castBDLocation(BDLocation bdLocation) throws Exception {
        if (bdLocation == null) {
            return null;
        }

        int locType = bdLocation.getLocType();
        if (locType == BDLocation.TypeGpsLocation ||
                locType == BDLocation.TypeOffLineLocation ||
                locType == BDLocation.TypeNetWorkLocation) {
            String sourceType = bdLocation.getCoorType();
            //bd09ll-->bd09
            if (sourceType.equals("bd09ll")) {
                sourceType = "bd09";
            }
            double sLat = bdLocation.getLatitude();
            double sLon = bdLocation.getLongitude();
            double dLat = sLat;
            double dLon = sLon;
            if (!coordinateType.equals(sourceType)) {
                LogUtils.d("---------坐标转换前------->" + sLat + ", " + sLon);
                LatLng latLng = CoordinateConverter.convert(sourceType, coordinateType, sLat, sLon);
                if (latLng == null) {
                    throw new Exception("坐标换转失败");
                } else {
                    dLat = latLng.getLat();
                    dLon = latLng.getLon();
                    LogUtils.d("---------坐标转换后------->" + dLat + ", " + dLon);
                }
            }
            final Location location = new Location();
            location.setLatitude(dLat);
            location.setLongitude(dLon);
            location.setCountry(bdLocation.getCountry());
            location.setProvince(bdLocation.getProvince());
            location.setCity(bdLocation.getCity());
            location.setDistrict(bdLocation.getDistrict());
            location.setStreet(bdLocation.getStreet());
            location.setStreetNumber(bdLocation.getStreetNumber());
            location.setAddress(bdLocation.getAddrStr());
            location.setTime(bdLocation.getTime());
            location.setLocType(bdLocation.getLocType());
            location.setLocationWhere(bdLocation.getLocationWhere());
            location.setCoordType(coordinateType);
            return location;
        } else {
            throw new Exception("定位失败,错误代码：" + locType);
        }
    }

    /**
     * Maps a reverse-geocode result to a Location that carries only address fields; latitude and
     * longitude are not set. Empty province, city and district become "", while country is copied
     * as is. Returns null when the result or its address detail is missing.
     */
    private Location convertToLocation(ReverseGeoCodeResult result) {
        if (result == null) {
            return null;
        }

        final ReverseGeoCodeResult.AddressComponent addressComponent = result.getAddressDetail();
        if (addressComponent == null) {
            LogUtils.e( "--addressComponent is null--->");
            return null;
        }

        final Location location = new Location();
        location.setCountry(addressComponent.countryName);
        location.setProvince(TextUtils.isEmpty(addressComponent.province) ? "" : addressComponent.province);
        location.setCity(TextUtils.isEmpty(addressComponent.city) ? "" : addressComponent.city);
        location.setDistrict(TextUtils.isEmpty(addressComponent.district) ? "" : addressComponent.district);
        location.setAddress(getAddressFromReverseGeoCodeResult(result));
        // locationWhere is computed from the coordinates in the result, not from the queried
        // point.
        if (result.getLocation() != null) {
            location.setLocationWhere(CoordinateConverter.locationWhere(result.getLocation().latitude, result.getLocation().longitude));
        }
        return location;
    }

    /**
     * Prefers the first POI's address. Falls back to the result's overall address when the POI
     * list is null or empty or that first address is empty. Never returns null; an empty address
     * comes back as "".
     */
    private String getAddressFromReverseGeoCodeResult(ReverseGeoCodeResult result) {
        String address = "";
        if (result == null) {
            return address;
        }

        List<PoiInfo> poiList = result.getPoiList();
        address = (poiList == null || poiList.isEmpty()) || TextUtils.isEmpty(poiList.get(0).address)
                ? result.getAddress() : result.getPoiList().get(0).getAddress();

        return TextUtils.isEmpty(address) ? "" : address;
    }
}
