// Stand-in for the Baidu location SDK's LocationClient: fixes come from Android's LocationManager (GPS and
// network providers, last known fix first), converted from wgs84 to the option's coorType, with the address
// from android.location.Geocoder; listeners are called on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.com.garrolix.oneapps.location.CoordinateConverter;
import cn.com.garrolix.oneapps.location.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context mContext;
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    private final LocationListener mSystemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        mStarted = true;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (mOption.openGps && mOption.locationMode != LocationClientOption.LocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mOption.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        Location last = null;
        boolean requested = false;
        try {
            for (String provider : providers) {
                if (!lm.isProviderEnabled(provider)) {
                    continue;
                }
                // A scanSpan of 0 or less asks here for continuous updates with no minimum
                // interval. The Baidu SDK instead locates once when scanSpan is below 1000.
                lm.requestLocationUpdates(provider, Math.max(mOption.scanSpan, 0), 0, mSystemListener, Looper.getMainLooper());
                requested = true;
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
            }
        } catch (SecurityException e) {
            requested = false;
        }
        if (last != null) {
            onFix(last);
        } else if (!requested) {
            BDLocation error = new BDLocation();
            error.locType = BDLocation.TypeCriteriaException;
            deliver(error);
        }
    }

    public void stop() {
        mStarted = false;
        ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mSystemListener);
    }

    private void onFix(Location fix) {
        final LocationClientOption option = mOption;
        new Thread(() -> {
            BDLocation bd = new BDLocation();
            bd.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
            LatLng p = CoordinateConverter.convert(CoordinateConverter.WGS84, option.coorType, fix.getLatitude(), fix.getLongitude());
            bd.coorType = p == null ? CoordinateConverter.WGS84 : option.coorType;
            bd.latitude = p == null ? fix.getLatitude() : p.getLat();
            bd.longitude = p == null ? fix.getLongitude() : p.getLon();
            bd.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(fix.getTime()));
            bd.locationWhere = CoordinateConverter.locationWhere(fix.getLatitude(), fix.getLongitude());
            if (option.isNeedAddress) {
                try {
                    // The address comes from Android's Geocoder, not from Baidu's reverse
                    // geocoding. If the Geocoder fails, the fix is still delivered, only without
                    // an address.
                    List<Address> list = new Geocoder(mContext).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                    if (list != null && !list.isEmpty()) {
                        Address a = list.get(0);
                        bd.country = a.getCountryName();
                        bd.province = a.getAdminArea();
                        bd.city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                        bd.district = a.getSubLocality();
                        bd.street = a.getThoroughfare();
                        bd.streetNumber = a.getSubThoroughfare();
                        bd.addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                    }
                } catch (Exception e) {
                    // the fix is reported without its address
                }
            }
            deliver(bd);
        }).start();
    }

    private void deliver(BDLocation location) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mStarted) {
                for (BDAbstractLocationListener l : mListeners) {
                    l.onReceiveLocation(location);
                }
            }
        });
    }
}
