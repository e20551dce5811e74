// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.PoiInfo.
package com.baidu.mapapi.search.core;

public class PoiInfo {
    public String name;
    public String address;

    public String getAddress() {
        return address;
    }
}
