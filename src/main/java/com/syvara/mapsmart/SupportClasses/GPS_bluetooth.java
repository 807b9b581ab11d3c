/*
 * Connects to a paired Bluetooth GPS receiver over an RFCOMM serial socket and turns its NMEA text
 * into the position fields inherited from GPS. startGPS calls openBT, which picks the first bonded
 * device whose name starts with the configured provider name and connects on a background thread,
 * retrying until it succeeds or closeBT runs. openBT then starts a second worker thread at once,
 * which polls the socket's input stream, splits the bytes into newline-terminated lines and posts
 * each line to a Handler, where $GPGGA sentences update latitude, longitude, altitude, satellites
 * and hrms. stopGPS calls closeBT, which clears the retry and worker flags before closing the
 * streams and socket.
 */
package com.syvara.mapsmart.SupportClasses;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.LaserDescription;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GPS_bluetooth extends GPS
{

    private Thread openBTThread;

    /**
     * Shared with the connect thread: while it is true that thread keeps retrying connect(), and
     * closeBT sets it false to end the loop.
     */
    private Boolean bTryingToConnect = true;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mmSocket;
    private BluetoothDevice mmDevice;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;
    private Thread workerThread;
    /**
     * readBuffer holds the bytes of the line being assembled and readBufferPosition counts those
     * stored so far; beginListenForData resets both, and the position also resets after each
     * newline.
     */
    private byte[] readBuffer;
    private int readBufferPosition;
    /**
     * Set by closeBT or by a read error; the worker thread checks it on every loop pass and exits
     * once it is true.
     */
    private boolean stopWorker;
    private String gpsDeviceName;


    /**
     * Returns the names of bonded devices that match none of the Bluetooth laser descriptions, so
     * lasers are left out of a GPS device list; with no Bluetooth adapter it returns an empty
     * array.
     */
    public static String[] getPairedGPSDevices()
    {
        String[] sl = new String[0];
        List<String> lst = new ArrayList<>();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) return sl;
        // The enable request is only launched here; the bonded-device list below is read at once
        // without waiting for the user's answer.
        if (!mBluetoothAdapter.isEnabled())
        {
            Intent enableBluetooth = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            DialogFragment df = new DialogFragment();
            df.getActivity().startActivityForResult(enableBluetooth, 0);
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0)
        {
            for (BluetoothDevice device : pairedDevices)
            {
                Boolean bFoundIt = false;
                // Matching is a substring test on the upper-cased device name, while the fragments
                // from the descriptions are used as they are, so a fragment with lower-case
                // letters never matches.
                String sBluetoothDeviceName = device.getName().toUpperCase();
                for (LaserDescription ld : Globals.laserDescriptions)
                {
                    if (ld.ConnectionType == LaserDescription.ConnectionTypeCode.Bluetooth)
                    {
                        if (ld.BluetoothDeviceNames.contains("|"))
                        {
                            // A pipe-separated list is split into fragments, any one of which
                            // excludes the device; for example "AB|CD" yields "AB" and "CD".
                            String[] al = ld.BluetoothDeviceNames.split("\\|");
                            for (String s:al)
                            {
                                if (sBluetoothDeviceName.contains(s)) bFoundIt=true;
                            }
                        }
                        else
                        {
                            if (sBluetoothDeviceName.contains(ld.BluetoothDeviceNames)) bFoundIt=true;
                        }
                    }
                }
                // The name is added as the device reports it, not upper-cased; openBT's prefix
                // test ignores case anyway.
                if (!bFoundIt) lst.add(device.getName());
            }
        }
        sl = lst.toArray(new String[lst.size()]);
        return sl;
    }  // getPairedGPSDevices

    @Override
    public void startGPS(Context context)
    {
        super.startGPS(context);
        // The device is chosen by the configured provider's Name, which openBT matches as a name
        // prefix.
        openBT(Globals.gpsProvider.Name);
    }

    @Override
    public void stopGPS()
    {
        super.stopGPS();
        closeBT();
    }

    // Functions related to: GPS (bluetooth)
    public void openBT(String gpsDeviceName)
    {
        // of course we need the bluetooth adapter
        if (mBluetoothAdapter == null)
        {
            // The adapter is fetched only when null; closeBT clears it, so each reopen after a
            // close fetches the default adapter again.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        this.gpsDeviceName = gpsDeviceName;

        openBTThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Set iteration has no fixed order, so when several bonded names share the
                    // prefix whichever comes first is used; with no match mmDevice stays null and
                    // no connection is tried.
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    mmDevice = null;
                    if (pairedDevices.size() > 0)
                    {
                        for (BluetoothDevice device : pairedDevices)
                        {
                            String sBluetoothDeviceName = device.getName().toUpperCase();
                            // The prefix test ignores case: provider name "gps" matches a device
                            // named "GPS 10" but not "My GPS".
                            if (sBluetoothDeviceName.startsWith(gpsDeviceName.toUpperCase()))
                            {
                                mmDevice = device;
                                break;
                            }
                        }
                    }
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
                    try
                    {
                        if (mmDevice != null)
                        {
                            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    if (mmSocket != null & mmDevice != null)
                    {
                        bTryingToConnect = true;
                        // keep retrying until connected or closeBT() clears the flag
                        while (bTryingToConnect)
                        {
                            try
                            {
                                // Each attempt first waits 400 ms, which paces retries and is
                                // shorter than the 600 ms closeBT waits after clearing the flag.
                                Thread.sleep(400);
                                mmSocket.connect();
                                mmOutputStream = mmSocket.getOutputStream();
                                mmInputStream = mmSocket.getInputStream();
                                // The streams are set before the flag is cleared; the worker
                                // starts reading once it sees the socket connected and both
                                // streams non-null.
                                bTryingToConnect = false;
                            }
                            catch (IOException ex)
                            {
                                try
                                {
                                    // After a failed attempt the socket is closed and, unless
                                    // closeBT has cleared the flag meanwhile, replaced with a
                                    // fresh socket for the next pass.
                                    mmSocket.close();
                                    if (bTryingToConnect) mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                                }
                                catch (IOException ex2)
                                {
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        });
        openBTThread.start();
        Log.d("LaserData", "openBTThread started");
        // The reader starts without waiting for the connection; until the connect thread sets the
        // streams it just repeats its checks.
        beginListenForData();
    }

    public void beginListenForData()
    {
        // The Handler is bound to the looper of the thread calling this method, so each complete
        // line is parsed on that thread rather than on the worker.
        final Handler handler = new Handler();
        final byte delimiter = 10; //This is the ASCII code for a newline character

        stopWorker = false;
        readBufferPosition = 0;
        readBuffer = new byte[1024];
        workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                while (!Thread.currentThread().isInterrupted() && !stopWorker)
                {
                    try
                    {
                        // Nothing is read until the connect thread has opened the socket and both
                        // streams; until then the loop keeps passing without blocking.
                        if (mmSocket != null && mmSocket.isConnected() && mmInputStream != null && mmOutputStream != null)
                        {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0)
                            {
                                byte[] packetBytes = new byte[bytesAvailable];
                                // The array is sized to the count reported as available, and the
                                // loop below walks that many bytes one at a time.
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++)
                                {
                                    byte b = packetBytes[i];
                                    if (b == delimiter)
                                    {
                                        // On a newline the buffered bytes, without the newline
                                        // itself, become one ASCII string and the position resets
                                        // for the next line.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // Only GGA sentences are used; their comma fields
                                                // are 2-3 latitude and hemisphere, 4-5 longitude and
                                                // hemisphere, 6 fix quality, 7 satellite count, 8
                                                // horizontal dilution, 9 altitude and 10 its unit.
                                                if (data.startsWith("$GPGGA"))
                                                {
                                                    try
                                                    {
                                                        Log.d("BluetoothGPSdata",data);
                                                        String[] tokens = data.split(",");
                                                        // Sentences with fewer than 11 fields are skipped,
                                                        // since index 10 is read below.
                                                        if (tokens.length < 11) return;
                                                        int gpsFix = Integer.parseInt(tokens[6]);
                                                        // Only a fix value of 1 updates the fields; any
                                                        // other value, including 0 for no fix, leaves them
                                                        // unchanged.
                                                        if (gpsFix != 1) return;
                                                        latitude = Latitude2Decimal(tokens[2], tokens[3]);
                                                        longitude = Longitude2Decimal(tokens[4], tokens[5]);
                                                        double h = Double.parseDouble(tokens[9]);
                                                        // Altitude in metres is kept as is and any other
                                                        // unit is treated as feet, so 328.084 with unit F
                                                        // gives 328.084 / 3.28084 = 100.0 m.
                                                        double scaleFactor = tokens[10].toUpperCase().equals("M") ? 1.0 : 3.28084;
                                                        altitude = h / scaleFactor;
                                                        satellites = Integer.parseInt(tokens[7]);
                                                        hrms = Float.parseFloat(tokens[8]);
                                                        bHRMS = true;
                                                        bSATELLITES = true;
                                                        // The UI refresh is posted only after every field
                                                        // has parsed; a parse error jumps to the catch, but
                                                        // fields assigned before it keep their new values.
                                                        mAct.runOnUiThread(updateGPSfields);
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        String msg=e.getMessage();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else if (readBufferPosition < readBuffer.length)
                                    {
                                        // Bytes beyond the 1024-byte buffer are dropped, so an
                                        // overlong line is cut to its first 1024 bytes when its
                                        // newline arrives.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                    }
                    catch (IOException ex)
                    {
                        // A read error stops the worker for good; reading resumes only if
                        // beginListenForData is called again.
                        stopWorker = true;
                        String msg=ex.getMessage();
                        if (msg == null) msg="null exception message";
                        Log.d("IO error, worker stop", msg);
                    }
                }
            }
        });

        workerThread.start();
    }

    public void closeBT()
    {
        // Clearing both flags first lets the connect loop and the worker exit on their next check.
        bTryingToConnect = false;
        stopWorker = true;
        Log.d("CloseBT", "Starting socket shutdown");
        try
        {
            // The pause gives the connect loop, which sleeps 400 ms per attempt, and the worker
            // time to see the cleared flags before the socket closes under them.
            Thread.sleep(600);
        } catch (Exception e)
        {
            Utilities.logError( e, "Thread sleep exception in closeBT");
            String msg=e.getMessage();
            if (msg == null) msg="null exception message";
            Log.d("CloseBT sleep error", msg);
        }
        try
        {
            if (mmSocket != null)
            {
                if (mmOutputStream != null) mmOutputStream.close();
                mmOutputStream = null;
                if (mmInputStream != null) mmInputStream.close();
                mmInputStream = null;
                mmSocket.close();
                mmSocket = null;
                mBluetoothAdapter = null;
            }
            Thread.yield();
            Thread.sleep(250); // wait for shutdown.
            Thread.yield();
        }
        catch (Exception e)
        {
            try
            {
                String msg=e.getMessage();
                if (msg == null) msg="Null exception message";
                Utilities.logError(e, "e exception in closeBT");
                Log.d("CloseBT socket error", msg);
            }
            catch (Exception e2)
            {
                Utilities.logError( e2, "e2 exception in closeBT");
            }
        }
        finally
        {
            // Socket and device are cleared even when closing throws, so a later openBT starts
            // with no device chosen.
            mmSocket = null;
            mmDevice = null;
        }
    }  // end closeBT

}
