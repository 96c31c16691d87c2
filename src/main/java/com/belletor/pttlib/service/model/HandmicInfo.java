/*
 * Plain holder with public mutable fields, one per Device Information string in LibConstants, and
 * no validation.
 */
package com.belletor.pttlib.service.model;

/**
 * Device information read from the hand mic's Device Information Service. Fields stay null until
 * read.
 */
public class HandmicInfo {
    public String model;
    public String serial;
    public String firmware;
    public String hardware;
    public String software;
    public String manufacturer;
}
