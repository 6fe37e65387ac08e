/*
 * A plain mutable holder with public fields. Every value is a String, versionCode included, and
 * any field stays null until it is filled.
 */
package is.leap.android.core.data;

/**
 * The device and app facts sent with requests and crash events; filled by
 * LeapCoreCache.formDeviceInfo. osVersion holds the API level.
 */
public class DeviceInfo {
    public String osVersion;
    public String device;
    public String manufacturer;
    public String product;
    public String model;
    public String versionName;
    public String versionCode;
}
