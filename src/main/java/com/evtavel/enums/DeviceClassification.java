package com.evtavel.enums;

/**
 * Kind of device, as MainActivity classifies it by screen width.
 */
public enum DeviceClassification {
    DEVICE_PHONE,
    DEVICE_TABLET
}
