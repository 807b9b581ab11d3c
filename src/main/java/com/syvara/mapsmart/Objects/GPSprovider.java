/*
 * Pairs a location source kind with a display name and writes them as type=name, for example
 * Bluetooth=MyDevice.
 */
package com.syvara.mapsmart.Objects;

public class GPSprovider {
    public String Name;
    public GPSproviderType gpsProviderType;

    public enum GPSproviderType {
        LocationServices, Bluetooth
    }

    public GPSprovider(GPSproviderType type, String name) {
        this.gpsProviderType = type;
        this.Name = name;
    }

    public String getStringForm() {
        return gpsProviderType.toString() + "=" + this.Name;
    }

    public void setStringForm(String stringForm) {
        try {
            String[] parms = stringForm.split("=");
            this.gpsProviderType = GPSproviderType.valueOf(parms[0]);
        } catch (Exception ex) {
            // A null string, or text whose part before = is not a provider type, falls back to
            // Location Services.
            this.gpsProviderType = GPSproviderType.LocationServices;
            this.Name = "Location Services";
        }
    }
}
