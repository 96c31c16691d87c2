/* Stand-in for the Baidu Map SDK's record of a downloaded offline city (no registry serves the SDK). */
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

public class MKOLUpdateElement {
    public int cityID;
    public String cityName;
    /** Downloaded share in percent. */
    public int ratio;
    public int status;
    public boolean update;
    public LatLng geoPt;
}
