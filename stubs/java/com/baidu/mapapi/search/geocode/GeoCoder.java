// Stand-in for the Baidu search SDK's GeoCoder: reverse geocoding handed on to android.location.Geocoder
// (bd09ll in, moved back to wgs84 for Android), answered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import cn.com.garrolix.oneapps.location.CoordinateConverter;
import cn.com.garrolix.oneapps.location.LatLng;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private final Context mContext;
    private volatile OnGetGeoCoderResultListener mListener;

    private GeoCoder(Context context) {
        mContext = context;
    }

    public static GeoCoder newInstance() {
        if (SDKInitializer.getContext() == null) {
            throw new IllegalStateException("SDKInitializer.initialize not called");
        }
        return new GeoCoder(SDKInitializer.getContext());
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        LatLng wgs = CoordinateConverter.convert(CoordinateConverter.BD09, CoordinateConverter.WGS84,
                option.location.latitude, option.location.longitude);
        new Thread(() -> {
            ReverseGeoCodeResult result = new ReverseGeoCodeResult();
            result.location = option.location;
            // The POI list is always empty and the option's radius is never read, unlike the SDK,
            // which returns nearby POIs within that radius.
            result.poiList = new ArrayList<>();
            try {
                List<Address> list = new Geocoder(mContext).getFromLocation(wgs.getLat(), wgs.getLon(), 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    ReverseGeoCodeResult.AddressComponent c = new ReverseGeoCodeResult.AddressComponent();
                    c.countryName = a.getCountryName();
                    c.province = a.getAdminArea();
                    c.city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                    c.district = a.getSubLocality();
                    c.street = a.getThoroughfare();
                    c.streetNumber = a.getSubThoroughfare();
                    result.addressDetail = c;
                    result.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                }
            } catch (Exception e) {
                // no address: the result carries no detail
            }
            // A failed lookup still posts a result, only with null address and detail, where the
            // SDK's result would carry an error status.
            new Handler(Looper.getMainLooper()).post(() -> {
                OnGetGeoCoderResultListener l = mListener;
                if (l != null) {
                    l.onGetReverseGeoCodeResult(result);
                }
            });
        }).start();
        return true;
    }

    public void destroy() {
        mListener = null;
    }
}
