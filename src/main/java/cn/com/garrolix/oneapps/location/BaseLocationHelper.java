/*
 * Declares what each map-SDK location helper provides: coordinate type setup, one-time
 * initialization, and current-position and reverse lookups as Singles.
 */
package cn.com.garrolix.oneapps.location;

import cn.com.garrolix.oneapps.common.map.Location;

import io.reactivex.rxjava3.core.Single;

public abstract class BaseLocationHelper {
    protected abstract void setCoordinateType(String coordinateType);

    protected abstract void initialize();

    protected abstract Single<Location> requestByCoordinate(double latitude, double longitude, int radius);

    protected abstract Single<Location> request();

}
