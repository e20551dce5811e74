// Stand-in for the Baidu location SDK's BDLocation: one fix, filled by the LocationClient stand-in.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    /**
     * These fields have no setters and are package-private, so only LocationClient in this package
     * fills them in this stub. The SDK's BDLocation has public setters.
     */
    int locType;
    String coorType;
    double latitude;
    double longitude;
    String country;
    String province;
    String city;
    String district;
    String street;
    String streetNumber;
    String addrStr;
    String time;
    int locationWhere;

    public int getLocType() {
        return locType;
    }

    public String getCoorType() {
        return coorType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getTime() {
        return time;
    }

    public int getLocationWhere() {
        return locationWhere;
    }
}
