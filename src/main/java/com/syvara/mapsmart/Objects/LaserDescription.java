/*
 * Describes one laser model: its localized and English names, Bluetooth device names, connection
 * type, whether voltage is available, survey class and default survey method.
 * LaserDescriptionCollection finds the localized name for an English name, and
 * LaserTypeListAdapter shows LocalizedName in its rows.
 */
package com.syvara.mapsmart.Objects;

public class LaserDescription {

    public enum LaserModelCode {Unknown, TP200B, TP200H, TP200X, TP360B, TP360R, TruPoint300}
    public enum ConnectionTypeCode {Bluetooth, BluetoothLowEnergy, WLAN}
    public enum LaserSurveyClassCode {none, BluetoothWithAngle, BluetoothWithCompass, BluetoothWithoutAngle, Wlan}

    public LaserModelCode LaserModel;
    public String LocalizedName;
    public String EnglishName;
    public String BluetoothDeviceNames;
    public ConnectionTypeCode ConnectionType;
    public Boolean VoltageAvailable;
    public LaserSurveyClassCode SurveyClass;
    public SurveyFile.SurveyMethodType DefaultSurveyType;


    /**
     * The defaults give an Unknown model on Bluetooth with survey class BluetoothWithAngle,
     * stRadialAE as the default method, no voltage and empty names.
     */
    public LaserDescription() {
        LaserModel = LaserModelCode.Unknown;
        ConnectionType = ConnectionTypeCode.Bluetooth;
        VoltageAvailable = false;
        SurveyClass = LaserSurveyClassCode.BluetoothWithAngle;
        DefaultSurveyType = SurveyFile.SurveyMethodType.stRadialAE;
        LocalizedName = "";
        EnglishName = "";
        BluetoothDeviceNames = "";
    }

    /**
     * The lowercase name parameter becomes LocalizedName and the capitalised Name becomes
     * EnglishName, so argument order matters.
     */
    public LaserDescription(LaserModelCode laserModel,
                            String name,
                            String Name,
                            String bluetoothDeviceNames,
                            ConnectionTypeCode connectionType,
                            Boolean voltageAvailable,
                            LaserSurveyClassCode surveyClass,
                            SurveyFile.SurveyMethodType defaultSurveyType) {
        LaserModel = laserModel;
        LocalizedName = name;
        EnglishName = Name;
        BluetoothDeviceNames = bluetoothDeviceNames;
        ConnectionType = connectionType;
        VoltageAvailable = voltageAvailable;
        SurveyClass = surveyClass;
        DefaultSurveyType = defaultSurveyType;
    }

}
