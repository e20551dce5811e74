// Stand-in for the Baidu map SDK's native JNITools: wgs84 -> bd09ll by the published formulas.
package com.baidu.mapsdkplatform.comjni.tools;

import cn.com.garrolix.oneapps.location.CoordinateConverter;
import cn.com.garrolix.oneapps.location.LatLng;

public class JNITools {
    /** Returns {latitude, longitude}. */
    public static double[] wgsToBaidu(double latitude, double longitude) {
        LatLng bd = CoordinateConverter.convert(CoordinateConverter.WGS84, CoordinateConverter.BD09, latitude, longitude);
        return new double[]{bd.getLat(), bd.getLon()};
    }
}
