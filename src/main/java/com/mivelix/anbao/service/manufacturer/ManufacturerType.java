/*
 * Maps the device model string to one of a fixed set of device families; BaseReceiver uses the
 * result to pick a receiver.
 */
package com.mivelix.anbao.service.manufacturer;

import android.os.Build;

public class ManufacturerType {

    public static GegModle getModel() {
        // Spaces are removed and letters uppercased before matching, so "Ebang Q6" becomes
        // "EBANGQ6". The checks run in order, so a model that matches several families gets the
        // first one.
        String modle = Build.MODEL.replace(" ", "").toUpperCase();
        if (modle.contains("EBANG") || modle.contains("WATERPROOF") || modle.contains("Q6")) {
            return GegModle.EBANG;
        } else if (modle.equals("SHUGUOS1")) {
            //数果S1
            return GegModle.SHUGUOS1;
        } else if (modle.equals("DSJ")) {
            //智迅
            return GegModle.DSJ;
        } else if (modle.equals("RLK6735M_65C_1_L1")) {
            //rfid
            return GegModle.RFIDPHONE;
        } else if (modle.contains("RKPX3")||modle.contains("PX3")) {
            //手麦
            return GegModle.SHOUMAI;
        }
        // Any other model gets RESTS, for which BaseReceiver creates no receiver.
        return GegModle.RESTS;
    }

    public enum GegModle {
        EBANG,
        SHUGUOS1,
        RESTS,
        DSJ,
        RFIDPHONE,
        SHOUMAI
    }

}
