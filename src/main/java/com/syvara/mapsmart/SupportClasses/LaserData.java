/*
 * Keeps a Bluetooth serial link to a laser measuring device. It turns the device's comma-separated
 * HV sentences into static azimuth, horizontal distance, inclination and slope distance values,
 * and hands each good reading and each connection change to the screen selected by
 * Globals.ShotProc. openBT picks a paired device and keeps retrying the connect on a background
 * thread. beginListenForData starts a worker thread that polls the input stream, cuts it into
 * newline-ended lines and posts each line through a Handler to the thread that called it. All
 * state is static and shared by these threads and the UI, including the socket, the streams,
 * stopWorker, Voltage and the status timeouts. laserDescription must be set before openBT and mCtx
 * before any parse. closeBT stops the worker, closes the streams and socket, and reports the lost
 * link.
 */
package com.syvara.mapsmart.SupportClasses;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.syvara.mapsmart.ActivityClasses.BL_shotscreen;
import com.syvara.mapsmart.ActivityClasses.DialogHeightBluetooth;
import com.syvara.mapsmart.ActivityClasses.DialogMissingLineBluetooth;
import com.syvara.mapsmart.ActivityClasses.RAE_gps_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RAE_gps_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RAE_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RAE_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RAE_shotscreen;
import com.syvara.mapsmart.ActivityClasses.RAE_volume;
import com.syvara.mapsmart.ActivityClasses.RAZ_gps_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RAZ_gps_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RAZ_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RAZ_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RAZ_shotscreen;
import com.syvara.mapsmart.ActivityClasses.RAZ_volume;
import com.syvara.mapsmart.ActivityClasses.RR_gps_origin_step1;
import com.syvara.mapsmart.ActivityClasses.RR_origin_enter_cp2;
import com.syvara.mapsmart.ActivityClasses.RR_origin_shoot_cp2;
import com.syvara.mapsmart.ActivityClasses.RR_shotscreen;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LaserDescription;
import com.syvara.mapsmart.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class LaserData {
  /**
   * Reset to null by closeBT, so openBT fetches the default adapter again before it uses it.
   */
  private static BluetoothAdapter mBluetoothAdapter;
  private static BluetoothDevice mmDevice;
  private static BluetoothSocket mmSocket;
  private static OutputStream mmOutputStream;
  private static InputStream mmInputStream;
  private static Thread workerThread;
  /**
   * Holds the bytes of the line being received until a newline arrives; readBufferPosition is the
   * next free index and goes back to 0 after each line.
   */
  private static byte[] readBuffer;
  private static int readBufferPosition;
  /**
   * Checked by the worker loop on every pass; set by closeBT, by an IOException, and when a
   * last-chance status request gets no answer.
   */
  private static boolean stopWorker;
  /**
   * Latest parsed reading; each setter also raises the matching b-flag, and Clear zeroes all four
   * values and lowers the flags.
   */
  private static Double _AZ = 0d, _HD = 0d, _INC = 0d, _SD = 0d;
  /**
   * bUnitsOK becomes false in ParseHV when any present field carries a unit letter other than the
   * expected one.
   */
  public static Boolean bAZ, bHD, bINC, bSD, bUnitsOK;
  /**
   * These three flags drive the status polling in the worker: first request sent, last-chance
   * request sent, and any line received since then.
   */
  private static Boolean ConnectionFirstStatusRequested;
  private static Boolean ConnectionLastChanceRequestSent;
  private static Boolean ConnectionStatusReceived;
  /**
   * Overwritten by beginListenForData: 60000 ms when the laser reports voltage, 1800000 ms (30
   * minutes) when it does not.
   */
  private static Long ConnectionStatusInterval = 60000L;
  /**
   * Absolute time in milliseconds after which a silent link triggers the next status step in the
   * worker.
   */
  public static Long ConnectionStatusTimeout;
  private static long currentTimeMillis;
  /**
   * 0 means no reading yet, VoltageWhenConnectionLost means the link is gone, and any other value
   * is the last $BV reply.
   */
  private static float Voltage = 0;
  public static Boolean SecondShot, Traverse, Meters, Reshoot; // shot parameters
  public static Double RefHeight, TargetHT, AntennaHT, InstHT, TraverseTH; // vertical measurements
  public static String LaserModel = "";
  /**
   * Must be an instance of the screen class that matches Globals.ShotProc, because both dispatch
   * switches cast it to that class.
   */
  public static AppCompatActivity appCompatActivity;
  public static LaserDescription laserDescription;
  /**
   * Set by confirmBT and used by ParseHV for the units-mismatch toast.
   */
  public static Context mCtx;
  public static Bitmap PointImage;

  public static Double getAZ() {
    return _AZ;
  }
  public static void setAZ(Double Value) {
    _AZ = Value;
    bAZ = true;
  }
  public static Double getHD() {
    return _HD;
  }
  public static void setHD(Double Value) {
    _HD = Value;
    bHD = true;
  }
  public static Double getINC() {
    return _INC;
  }
  public static void setINC(Double Value) {
    _INC = Value;
    bINC = true;
  }
  public static Double getSD() {
    return _SD;
  }
  public static void setSD(Double Value) {
    _SD = Value;
    bSD = true;
  }
  /**
   * True only when both slope distance and inclination were read; both flags must be non-null,
   * which Clear ensures.
   */
  public static Boolean bVD() {
    return (bSD & bINC);
  }
  /**
   * Sentinel value (-1) that marks a lost link; getLaserStatusIconName compares Voltage against
   * it.
   */
  private static float VoltageWhenConnectionLost = -1;
  /**
   * Run before every parse so a field missing from a sentence reads 0 with its flag false.
   */
  public static void Clear() {
    _AZ = 0d; bAZ = false;
    _HD = 0d; bHD = false;
    _INC = 0d; bINC = false;
    _SD = 0d; bSD  = false;
  }

  /**
   * Expects exactly ten comma-separated fields: a prefix, "HV", then value/unit pairs for HD, AZ,
   * INC and SD, with the checksum after '*' in field 9. For example,
   * X,HV,12.3,M,45.6,D,-1.2,D,12.4,M*5A with Meters true gives HD 12.3, AZ 45.6, INC -1.2 and SD
   * 12.4, and returns true. An empty value field is skipped and keeps 0 with its flag false. If
   * all four are empty the result is false.
   */
  public static Boolean ParseHV(String StringToProcess) {
    Boolean bResult = false, bDataFound = false;
    Clear();
    bUnitsOK = true;
    try {
      String[] FieldList = StringToProcess.split(Pattern.quote(","));
      if (FieldList.length != 10) {return false;} // wrong number of fields
      if (!FieldList[9].contains("*")) {return false;} // this is the final field and should contain checksum
      // The beep sounds once the field count and the '*' pass, before field 1 is checked, so a
      // ten-field sentence that is not HV still beeps.
      Globals.RunBeep();
      if (!FieldList[1].equals("HV")) {return false;} // first field must be HV
      int FieldPos = 2;
      if (FieldList[FieldPos].length() > 0) { // HD
        // One value in exponent form rejects the whole sentence, and the early return skips the
        // units toast even if a mismatch was already found.
        if (FieldList[FieldPos].contains("E")) {return false;} // string contains exponent, not usable
        // A unit mismatch does not stop parsing; the value is still stored, but the method returns
        // false and shows the toast.
        if (!FieldList[FieldPos + 1].equals(Meters?"M":"F")) {bUnitsOK=false;} // units do not match
        setHD(Utilities.fromUSA(FieldList[FieldPos])); // HD
        bHD = true; bDataFound = true;
      }
      // Each step of 2 moves to the next value field, and the field after it holds that value's
      // unit.
      FieldPos += 2; // azimuth
      if (FieldList[FieldPos].length() > 0) {
        if (FieldList[FieldPos].contains("E")) {return false;} // string contains exponent, not usable
        if (!FieldList[FieldPos + 1].equals("D")) {bUnitsOK = false;} // units do not match
        setAZ(Utilities.fromUSA(FieldList[FieldPos]));
        bAZ = true; bDataFound = true;
      }
      FieldPos += 2; // inclination
      if (FieldList[FieldPos].length() > 0) {
        if (FieldList[FieldPos].contains("E")) {return false;} // string contains exponent, not usable
        if (!FieldList[FieldPos + 1].equals("D")) {bUnitsOK = false;} // units do not match
        setINC(Utilities.fromUSA(FieldList[FieldPos]));
        bINC = true; bDataFound = true;
      }
      FieldPos += 2; // slope distance
      if (FieldList[FieldPos].length() > 0) {
        if (FieldList[FieldPos].contains("E")) {return false;} // string contains exponent, not usable
        // startsWith is used here because field 9 also carries the '*' checksum after the unit
        // letter.
        if (!FieldList[FieldPos + 1].startsWith(Meters?"M":"F")) {bUnitsOK=false;} // units do not match
        setSD(Utilities.fromUSA(FieldList[FieldPos])); // SD
        bSD = true; bDataFound = true;
      }
      bResult = bDataFound;
      // Any NaN among the four stored values fails the parse, including values left at 0 by Clear.
      if (Double.isNaN(_AZ)|Double.isNaN(_HD)|Double.isNaN(_INC)|Double.isNaN(_SD)) {bResult = false;} // bad data found
    } catch(Exception ignore) {
      bResult = false;
    }
    if (!bUnitsOK) { Toast.makeText(mCtx, mCtx.getText(R.string.ERR_UNITSMISMATCH), Toast.LENGTH_LONG).show(); }
    return (bResult & bUnitsOK);
  }

// ********************** routines related to Bluetooth ***********************
  public static Boolean confirmBT(Context ctx) {
    mCtx = ctx;
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter == null) {
      Toast.makeText(mCtx, mCtx.getText(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
      return false;
    } else {
      if (!mBluetoothAdapter.isEnabled()) {
        Toast.makeText(mCtx, mCtx.getText(R.string.ERR_BLUETOOTH_DISABLED), Toast.LENGTH_LONG).show();
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the names of bonded devices. The list is empty when there is no adapter and may be
   * empty while Bluetooth is off, because the enable request is only started, not waited for.
   */
  public static List<String> findBT(Context ctx) {
    List<String> FoundDevices = new ArrayList<String>();
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter == null) {
      Toast.makeText(ctx, "Cancel Bluetooth Devices", Toast.LENGTH_LONG).show();
      return FoundDevices;
    } else {
      if (!mBluetoothAdapter.isEnabled()) {
        // prompting user to turn on bluetooth
        Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // NEW_TASK lets the request start from a non-Activity context.
        enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(enableBluetooth);
      }
    }

    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    if(pairedDevices.size() > 0) {
      for(BluetoothDevice device : pairedDevices) {
        FoundDevices.add(device.getName());
      }
    }
    return FoundDevices;
  }

  private static Thread openBTThread;
  /**
   * Picks the device in this order: the first bonded device whose upper-cased name contains one of
   * the laser's BluetoothDeviceNames, then a device whose name has the fixed marker, then the
   * first bonded device. For example, the names ABC|XYZ split into ABC and XYZ, and a device named
   * xyz-12 becomes XYZ-12 and matches. List entries must be upper case to match.
   */
  public static void openBT() {
    if (mBluetoothAdapter == null) {mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();}
    openBTThread = new Thread(new Runnable() {
      public void run() {
        try {
          // Stays empty when LaserModel matches no EnglishName, so only the two fallbacks can
          // choose a device.
          String[] DeviceNames = new String[]{};
          for (int iloop = 0; iloop < Globals.laserDescriptions.size(); iloop++) {
            if (Globals.laserDescriptions.get(iloop).EnglishName.equals(LaserModel)) {
              DeviceNames = Globals.laserDescriptions.get(iloop).BluetoothDeviceNames.split(Pattern.quote("|"));
              break;
            }
          }
          // Resets the status flags and Voltage so a new connection starts with no status history.
          ConnectionStatusReceived = false;
          ConnectionFirstStatusRequested = false;
          ConnectionLastChanceRequestSent = false;
          Voltage = 0;
          // prerequisite - bluetooth device must be paired in the Android settings area
          Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
          BluetoothDevice defaultBTdevice = null, mintelliBrickBTdevice = null;
          mmDevice = null;
          if (pairedDevices.size() > 0) {
            // there are paired devices. Get the name of each paired device.
            for (BluetoothDevice device : pairedDevices) {
              if (defaultBTdevice == null) {defaultBTdevice = device;} // use first available BT device as a default value
              String deviceName = device.getName().toUpperCase();
              if (deviceName.contains("TP360B")) {mintelliBrickBTdevice = device;} // always allow override of the bluetooth device name
              for (int iloop = 0; iloop < DeviceNames.length; iloop++) { // if we find it, take it
                if (deviceName.contains(DeviceNames[iloop])) {
                  mmDevice = device;
                  break;
                }
              }
              // Stops at the first name match; later devices are never examined.
              if (mmDevice != null) {break;}
            }
            if ((mmDevice == null) && (mintelliBrickBTdevice != null)) {mmDevice = mintelliBrickBTdevice;} // inteliBrick is better than nothing
            if ((mmDevice == null) && (defaultBTdevice != null)) {mmDevice = defaultBTdevice;} // default device is better than nothing
          }
          UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
          try {
            if (mmDevice!=null) {
              mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            }
          }
          catch (Exception ignore) {}
          // Every failed connect is logged and retried on a new socket every 250 ms with no limit. The loop
          // ends only on success or when mmSocket becomes null, for example through closeBT.
          if (mmSocket!=null & mmDevice!=null) {
            Boolean bTryToConnect = true;
            while (bTryToConnect) {
              if (mmSocket == null) {return;}
                try {
                  Thread.sleep(250); // give another 1/4 second to socket creation
                  mmSocket.connect();
                mmOutputStream = mmSocket.getOutputStream();
                mmInputStream = mmSocket.getInputStream();
                // Asks the activity to rebuild its options menu once the socket and streams are
                // ready.
                appCompatActivity.invalidateOptionsMenu();
                bTryToConnect = false;
              } catch (Exception e) {
                Log.d("OpenBT connect error", String.valueOf(e.getMessage()));
                try {
                  if ((mmSocket != null) && (mmDevice != null)) {mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);}
                } catch (Exception ignore) {}
              }
            }
          }
        } catch (Exception ignore) {}
      }
    });
    openBTThread.start(); // start bluetooth thread
    // Starts right away, not after connecting; the worker idles until the socket is connected and
    // both streams are set.
    beginListenForData(); // listen for status messages from the laser
  }

  public static Boolean isConnected() {
    return ((mmSocket != null) && (mmSocket.isConnected()) ? true : false);
  }

  /**
   * new Handler() binds to the calling thread's Looper, so that thread must have one, and every
   * posted line runs there. laserDescription must be non-null here.
   */
  public static void beginListenForData() {
    final Handler handler = new Handler();
    final byte delimiter = '\n'; // This is the ASCII code for a newline character
    stopWorker = false;
    ConnectionStatusReceived = false;
    ConnectionFirstStatusRequested = false;
    ConnectionLastChanceRequestSent = false;
    // Without voltage support no $BV is sent, so the link is declared lost after 30 minutes plus 5
    // seconds without any incoming line.
    ConnectionStatusInterval = (laserDescription.VoltageAvailable ? 60000L : 30L*60L*1000L); // every minute if voltage available; every 30 minutes if no voltage
    Voltage = 0;
    readBufferPosition = 0;
    // Caps a line at 1024 bytes; extra bytes before the newline are dropped.
    readBuffer = new byte[1024];
    workerThread = new Thread(new Runnable() {
      public void run() {
        while ((!Thread.currentThread().isInterrupted()) && (!stopWorker)){
          // Sampled once per pass and used for all timeout checks in that pass.
          currentTimeMillis = System.currentTimeMillis();
          try {
            // wait until the socket and its streams are ready
            if ((mmSocket!=null) && (mmSocket.isConnected()) && (mmInputStream!=null) && (mmOutputStream!=null)) {
              int bytesAvailable = mmInputStream.available();
                if (bytesAvailable==0) {
                  // On the first idle pass it asks for voltage and arms the timeout. When the
                  // timeout passes, it sends one last-chance request with 5 seconds to answer, and
                  // then declares the link lost. For example, silence from t=0 with a 60000 ms
                  // interval sends the last chance just after 60000 and gives up just after 65000.
                  // Any received line resets this cycle.
                  if (!ConnectionFirstStatusRequested) {
                    if (laserDescription.VoltageAvailable) {mmOutputStream.write("$BV\r\n".getBytes());}
                    ConnectionFirstStatusRequested = true; ConnectionStatusReceived = false;
                    ConnectionStatusTimeout = currentTimeMillis + ConnectionStatusInterval;
                  }
                  if (currentTimeMillis > ConnectionStatusTimeout) {
                    if ((ConnectionLastChanceRequestSent) && (!ConnectionStatusReceived)) {
                      Voltage = VoltageWhenConnectionLost;
                      SendLaserConnectionUpdate();
                      stopWorker = true;
                    }
                    else {
                      if (laserDescription.VoltageAvailable) {mmOutputStream.write("$BV\r\n".getBytes());}
                      ConnectionLastChanceRequestSent = true; ConnectionStatusReceived = false;
                      ConnectionStatusTimeout = currentTimeMillis + 5000L; // 5 seconds for last-chance response timeout
                    }
                  }
                }
                else {
                if (bytesAvailable>0) {
                  byte[] packetBytes = new byte[bytesAvailable];
                  mmInputStream.read(packetBytes);
                  for(int i=0;i<bytesAvailable;i++) {
                    byte b = packetBytes[i];
                    if(b== delimiter) {
                      // Copies the line out so readBuffer can be reused at once; data is final so
                      // the posted Runnable can read it.
                      byte[] encodedBytes = new byte[readBufferPosition];
                      System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                      final String data = new String(encodedBytes, "US-ASCII");
                      readBufferPosition = 0;
                      ConnectionStatusReceived = true; // received laser data
                      ConnectionLastChanceRequestSent = false;
                      // Any complete line, not only a $BV reply, counts as proof that the link is
                      // alive.
                      ConnectionStatusTimeout = System.currentTimeMillis() + ConnectionStatusInterval;
                      handler.post(new Runnable() {
                        @Override
                        public void run() {
                          // Lines are dropped when no screen is set, ShotProc is none or a modal
                          // dialog is open; this includes $BV replies, so Voltage only updates
                          // outside those cases.
                          if ((appCompatActivity != null) && (Globals.ShotProc != Globals.ShotProcNum.none) && (!Globals.ModalDialogActive)) {
                            if (data.startsWith("$BV,")) {
                              try {
                                // For example, $BV,2510,x gives 2510,x, the comma at index 4 cuts
                                // it to 2510, and Voltage becomes 2510. With no comma the whole
                                // rest is parsed. A bad number leaves Voltage unchanged.
                                String sVoltageValue = data.substring(4);
                                int iCommaIndex = sVoltageValue.indexOf(',');
                                if (iCommaIndex > -1) {sVoltageValue = sVoltageValue.substring(0, sVoltageValue.indexOf(',', 1));} // keep only the first value after the prefix
                                Voltage = Float.parseFloat(sVoltageValue);
                                SendLaserConnectionUpdate();
                              } catch (Exception ignore) {
                              }
                            } else {
                              // A failed parse drops the line silently, apart from the units
                              // toast.
                              if (ParseHV(data)) {
                                // cRAEHD and cRAZHD share the screens of cRAE and cRAZ; a ShotProc
                                // with no case here receives nothing.
                                switch (Globals.ShotProc) {
                                  case  cBL:
                                    ((BL_shotscreen)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAEresectionLeftCP:
                                    ((RAE_resection_cp1)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAEresectionLeftCPgps:
                                    ((RAE_gps_resection_cp1)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAEresectionRightCP:
                                    ((RAE_resection_cp2)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAEresectionRightCPgps:
                                    ((RAE_gps_resection_cp2)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAE:
                                  case  cRAEHD:
                                  ((RAE_shotscreen)appCompatActivity).recieve_laser_data();
                                    break;
                                  case cRAEvolume:
                                    ((RAE_volume)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAZ:
                                  case  cRAZHD:
                                  ((RAZ_shotscreen)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAZresectionLeftCP:
                                    ((RAZ_resection_cp1)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAZresectionLeftCPgps:
                                    ((RAZ_gps_resection_cp1)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAZresectionRightCP:
                                    ((RAZ_resection_cp2)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRAZresectionRightCPgps:
                                    ((RAZ_gps_resection_cp2)appCompatActivity).recieve_laser_data();
                                    break;
                                  case cRAZvolume:
                                    ((RAZ_volume)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRR:
                                    ((RR_shotscreen)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRRoriginCp2X:
                                    ((RR_origin_enter_cp2)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRRgpsoriginCp2SDINC:
                                    ((RR_gps_origin_step1)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cRRoriginCp2SDINC:
                                    ((RR_origin_shoot_cp2)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cBTheight:
                                    ((DialogHeightBluetooth)appCompatActivity).recieve_laser_data();
                                    break;
                                  case  cBTmissingLine:
                                    ((DialogMissingLineBluetooth)appCompatActivity).recieve_laser_data();
                                    break;
                                }
                                // The voltage reply to this request refreshes the status icon
                                // after each delivered shot.
                                if (laserDescription.VoltageAvailable) {
                                  try {mmOutputStream.write("$BV\r\n".getBytes());} // request battery voltage after a shot
                                  catch (IOException ignore) {}
                                }
                              }
                            }
                          }
                        }
                      }); // end handler
                    } else if (readBufferPosition < readBuffer.length) {readBuffer[readBufferPosition++] = b;}
                  }
                }
                // The 50 ms pause applies only while connected.
                try {Thread.sleep(50, 0);}
                catch (Exception ignore){}
                }
              }
            } catch (IOException ignore) { // lost connection to laser
          // An IOException from available, read or write means the link is lost. closeBT also
          // calls SendLaserConnectionUpdate, so screens are notified twice, and its waits run on
          // this worker thread.
          stopWorker = true;
          Voltage = VoltageWhenConnectionLost;
          LaserData.closeBT(); // close connection
          SendLaserConnectionUpdate();
        }
        }
      }
    });
    workerThread.start();
  }

  /**
   * Called from the UI thread through the handler, from the worker and from closeBT's caller; each
   * case casts appCompatActivity to the screen class for the current ShotProc.
   */
  private static void SendLaserConnectionUpdate() {
    switch (Globals.ShotProc) {
      case  cBL:
        ((BL_shotscreen)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAEresectionLeftCP:
        ((RAE_resection_cp1)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAEresectionLeftCPgps:
        ((RAE_gps_resection_cp1)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAEresectionRightCP:
        ((RAE_resection_cp2)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAEresectionRightCPgps:
        ((RAE_gps_resection_cp2)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAE:
        ((RAE_shotscreen)appCompatActivity).recieve_laser_connection_update();
        break;
      case cRAEvolume:
        ((RAE_volume)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAZ:
        ((RAZ_shotscreen)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAZresectionLeftCP:
        ((RAZ_resection_cp1)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAZresectionLeftCPgps:
        ((RAZ_gps_resection_cp1)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAZresectionRightCP:
        ((RAZ_resection_cp2)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRAZresectionRightCPgps:
        ((RAZ_gps_resection_cp2)appCompatActivity).recieve_laser_connection_update();
        break;
      case cRAZvolume:
        ((RAZ_volume)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRR:
        ((RR_shotscreen)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRRoriginCp2X:
        ((RR_origin_enter_cp2)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRRgpsoriginCp2SDINC:
        ((RR_gps_origin_step1)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cRRoriginCp2SDINC:
        ((RR_origin_shoot_cp2)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cBTheight:
        ((DialogHeightBluetooth)appCompatActivity).recieve_laser_connection_update();
        break;
      case  cBTmissingLine:
        ((DialogMissingLineBluetooth)appCompatActivity).recieve_laser_connection_update();
        break;
    }
  }

  /**
   * Only sends the $GO command; the reading comes back later through the worker as an HV line.
   * When the link is not usable, it just marks Voltage lost so the icon shows nolaser. Write
   * errors are logged only.
   */
  public static void fireLaser() {
    try {
      if ((mmSocket == null) || (!mmSocket.isConnected()) || (mmInputStream == null) || (mmOutputStream == null)) {
        Voltage = VoltageWhenConnectionLost;
      } else {
        mmOutputStream.write("$GO\r\n".getBytes());
      }
    }
    catch (Exception e) {
      String msg = e.getMessage(); if (msg==null) {msg = "null exception message";}
      Log.d("Fire laser error", msg);
    }
  }

  /**
   * For example, with a connected socket, 2510 gives batterygood, 2300 gives batterylow, 0 gives
   * batterygood, and VoltageWhenConnectionLost gives nolaser.
   */
  public static String getLaserStatusIconName() {
    if (mmSocket == null) {
      return "nolaser";
    }
    else if (!mmSocket.isConnected()) {
      return "nolaser";
    }
    else if (Voltage == VoltageWhenConnectionLost){
      return "nolaser";
    }
    else {
      boolean bBatteryLow = !((Voltage > 2400) || (Voltage == 0)); // zero voltage means no reading yet and is shown as good
      return (bBatteryLow ? "batterylow" : "batterygood");
    }
  }

  public static void closeBT() {
    // Set first so the worker stops touching the streams before they are closed; nulling mmSocket
    // below also ends openBT's retry loop.
    stopWorker = true; // stop monitoring laser data and status
    Log.d("CloseBT","Starting socket shutdown");
    try {
      Thread.yield();
      Thread.sleep(250); // wait for quarter of a second to make sure it doesn't try to access the socket while closing
      Thread.yield();
    }
    catch (Exception  e) {
      String msg = e.getMessage(); if (msg==null) {msg = "null exception message";}
      Log.d("CloseBT sleep error", msg);
    }
    try {
      if (mmSocket!=null) { // an open socket exists
        // Output and input streams are closed before the socket. Nulling the adapter makes openBT
        // fetch it again.
        if (mmOutputStream!=null) {mmOutputStream.close();}
        mmOutputStream = null;
        if (mmInputStream!=null) {mmInputStream.close();}
        mmInputStream = null;
        mmSocket.close();
        mmSocket = null;
        mBluetoothAdapter = null;
      }
      Thread.yield();
      Thread.sleep(250); // wait for quarter of a second to make sure it doesn't try to access the socket while closing
      Thread.yield();
    }
    catch (Exception ex) {
      String msg = ex.getMessage(); if (msg==null) {msg = "Null exception message";}
      Log.d("CloseBT socket error", msg);
    }
    finally {
      mmSocket = null;
      mmDevice = null;
      Voltage = VoltageWhenConnectionLost;
      SendLaserConnectionUpdate();
    }
  }
}
