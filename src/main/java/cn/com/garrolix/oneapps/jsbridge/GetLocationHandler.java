/*
 * Answers the page's location request. It first resolves the coordinate type, then asks for fine
 * and coarse location permission. Only when the permission result is granted does it hand the type
 * to MapLocation, whose success result goes straight to the callback and whose failure becomes
 * error -1 with the throwable's message. A denial ends with error -1 and a localized prompt
 * string, and no location is queried.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.common.map.Location;
import cn.com.garrolix.oneapps.common.permission.RxPermissions;
import cn.com.garrolix.oneapps.location.MapLocation;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * getLocation：设备当前位置和地址，坐标按 type（wgs84、gcj02、bd09，默认 wgs84）给出。
 */
public class GetLocationHandler extends AbstractBridgeHandler<GetLocationHandler.InputParameter, Location> {
    private final Context mContext;

    public GetLocationHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<Location> callback) {
        // A null parameter object or an empty type both fall back to wgs84, and any other string
        // is passed on unchecked; for example {type:"gcj02"} yields gcj02.
        String type = inputParameter == null || TextUtils.isEmpty(inputParameter.type) ? "wgs84" : inputParameter.type;
        RxPermissions.withContext(mContext)
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(granted -> {
                    if (!granted) {
                        callback.onError(-1, mContext.getString(R.string.tips_privilege_require_location_service));
                        return;
                    }
                    MapLocation.requestLocationWithCoordinateType(mContext, type, callback::onSuccess,
                            throwable -> callback.onError(-1, throwable.getMessage()));
                });
    }

    static class InputParameter {
        public String type;
    }
}
