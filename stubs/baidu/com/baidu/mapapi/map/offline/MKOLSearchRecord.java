/* Stand-in for the Baidu Map SDK's offline city record (no registry serves the SDK). */
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    /** Data size in bytes. */
    public int size;
}
