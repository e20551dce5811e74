/*
 * Converts latitude and longitude between the wgs84, gcj02 and bd09 systems. convert maps the
 * source into gcj02 and then from gcj02 into the target, so any pair takes at most two one-way
 * steps. wgs84ToGcj02 adds offsets that transformLat and transformLon compute around lon 105, lat
 * 35. gcj02ToWgs84 inverts it approximately. The bd09 pair works in polar form with small sine and
 * cosine corrections and a fixed shift.
 */
package cn.com.garrolix.oneapps.location;

/**
 * 坐标系转换：wgs84（GPS）、gcj02（国测局）、bd09（百度经纬度），按公开的转换公式；gcj02 为中转。
 * wgs84 与 gcj02 之间只在中国境内有偏移。
 */
public class CoordinateConverter {
    public static final String WGS84 = "wgs84";
    public static final String GCJ02 = "gcj02";
    public static final String BD09 = "bd09";

    public static final int LOCATION_WHERE_OUT_CN = 0;
    public static final int LOCATION_WHERE_IN_CN = 1;

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * Returns null when either type is not wgs84, gcj02 or bd09 (bd09ll is taken as bd09).
     */
    public static LatLng convert(String from, String to, double lat, double lon) {
        // Equal names, after bd09ll is folded into bd09, return the point as given without passing
        // through gcj02.
        if (normalize(from).equals(normalize(to))) {
            return new LatLng(lat, lon);
        }
        LatLng gcj;
        switch (normalize(from)) {
            case WGS84: gcj = wgs84ToGcj02(lat, lon); break;
            case GCJ02: gcj = new LatLng(lat, lon); break;
            case BD09: gcj = bd09ToGcj02(lat, lon); break;
            default: return null;
        }
        switch (normalize(to)) {
            case WGS84: return gcj02ToWgs84(gcj.getLat(), gcj.getLon());
            case GCJ02: return gcj;
            case BD09: return gcj02ToBd09(gcj.getLat(), gcj.getLon());
            default: return null;
        }
    }

    private static String normalize(String type) {
        // String.valueOf turns a null name into the text null, so a null reaching a switch falls
        // to default instead of making the switch throw.
        return "bd09ll".equals(type) ? BD09 : String.valueOf(type);
    }

    public static int locationWhere(double lat, double lon) {
        return outOfChina(lat, lon) ? LOCATION_WHERE_OUT_CN : LOCATION_WHERE_IN_CN;
    }

    public static LatLng wgs84ToGcj02(double lat, double lon) {
        // Outside the box the point is returned unchanged, so the two systems agree there.
        if (outOfChina(lat, lon)) {
            return new LatLng(lat, lon);
        }
        // Both helpers take the longitude offset from 105 as x and the latitude offset from 35 as
        // y.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // The offsets are turned into degrees by dividing by the meridian and parallel radii of
        // curvature built from A and EE at this latitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lon + dLon);
    }

    public static LatLng gcj02ToWgs84(double lat, double lon) {
        // One-step inverse: the offset is evaluated at the gcj02 point and subtracted, wgs = 2·gcj
        // − f(gcj). It is approximate because the forward offset belongs to the unknown wgs84
        // point; outside the box f(gcj) = gcj and the result is exact.
        LatLng g = wgs84ToGcj02(lat, lon);
        return new LatLng(lat * 2 - g.getLat(), lon * 2 - g.getLon());
    }

    public static LatLng gcj02ToBd09(double lat, double lon) {
        // The radius z and angle theta of the gcj02 point get small corrections from lat and lon,
        // then 0.006 is added to latitude and 0.0065 to longitude.
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    public static LatLng bd09ToGcj02(double lat, double lon) {
        // Undoes gcj02ToBd09 by removing the shift first and applying the corrections with
        // opposite sign; because the corrections use the shifted values, a round trip is close but
        // not exact.
        double x = lon - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }

    private static boolean outOfChina(double lat, double lon) {
        // A rectangular box, not an outline of the country: e.g. lat 40, lon 10 is out because its
        // longitude is below 72.004.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * A polynomial plus sine series; Math.abs keeps the square root defined west of lon 105, where
     * x is negative.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
