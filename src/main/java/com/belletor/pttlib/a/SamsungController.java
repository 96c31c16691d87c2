/* Stand-in for the controller built on the Samsung BLE SDK (shared library
 * com.samsung.android.sdk.bt), which no registry serves: like BroadcomController, it reports the
 * platform as not supported, finds nothing and fails every request. */
package com.belletor.pttlib.a;

import com.belletor.pttlib.service.InterpttService;

/**
 * Adds nothing of its own: every method, and the not-supported notice sent during construction,
 * come from BroadcomController.
 */
public class SamsungController extends BroadcomController {

    public SamsungController(InterpttService service) {
        super(service);
    }
}
