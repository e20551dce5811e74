// Stand-in for the Baidu search SDK's GeoCodeResult (forward geocoding; the stand-in never runs it).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
