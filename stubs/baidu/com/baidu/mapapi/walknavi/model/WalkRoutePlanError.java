/* Stand-in for the Baidu walking-navigation SDK's route planning error (no registry serves the SDK). */
package com.baidu.mapapi.walknavi.model;

public enum WalkRoutePlanError {
    NET_ERR
}
