/*
 * Holds device facts as mutable strings, filled through setters and read through getters. No field
 * is checked or given a default, so a field never set reads as null, and a setter called twice
 * keeps only the last value. Only four of the six fields can be read back here.
 */
package device;

/**
 * The device facts sent when a login registers the device.
 */
public class DeviceInfo {
    private String brand;
    private String buildId;
    private String model;
    private String sdkVersion;
    private String extra;
    private String androidId;

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getAndroidId() {
        return androidId;
    }
}
