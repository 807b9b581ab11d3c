/*
 * Connects the app to a laser instrument over WLAN and turns its readings into azimuth,
 * inclination and slope distance for the active survey screen. WLAN_Initialize creates the sensor
 * interface and three handlers, and searchForTruPoint broadcasts a UDP "who" query through the
 * inner searcher, polls its device list and connects to the first responder. State changes arrive
 * in SensorDataChanged, which records the state, starts the version query and a 32-second battery
 * poll once Ready, and tells the screen chosen by Globals.ShotProc to refresh. Measurements run as
 * AsyncTasks or arrive as polar events, and both paths end in the RaiseNew…Event methods, which
 * write LaserData and call recieve_laser_data on LaserData.appCompatActivity. WLAN_Shutdown undoes
 * initialization and drops all queued work.
 */
package com.syvara.mapsmart.SupportClasses;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.syvara.mapsmart.ActivityClasses.DialogHeightRTP;
import com.syvara.mapsmart.ActivityClasses.DialogMissingLineRTP;
import com.syvara.mapsmart.ActivityClasses.RTP_gps_origin_step3;
import com.syvara.mapsmart.ActivityClasses.RTP_gps_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RTP_gps_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RTP_origin;
import com.syvara.mapsmart.ActivityClasses.RTP_resection_cp1;
import com.syvara.mapsmart.ActivityClasses.RTP_resection_cp2;
import com.syvara.mapsmart.ActivityClasses.RTP_shotscreen;
import com.syvara.mapsmart.ActivityClasses.RTP_volume;
import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

import leica.disto.api.CommandInterface.Response;
import leica.disto.api.CommandInterface.SnapshotImage;
import leica.disto.api.EventInterface.SensorEventMeasurePolar;
import leica.disto.api.GeoMath.Point;
import leica.disto.api.GeoMath.SensorDirection;
import leica.disto.api.GeoMath.SensorPoint;
import leica.disto.api.HardwareInterface.EEvent;
import leica.disto.api.HardwareInterface.ISensorEvent;
import leica.disto.api.HardwareInterface.ISnapImage;
import leica.disto.api.HardwareInterface.LaserMode;
import leica.disto.api.HardwareInterface.SensorBatteryState;
import leica.disto.api.HardwareInterface.SensorDataChangedHandler;
import leica.disto.api.HardwareInterface.SensorEventReceivedHandler;
import leica.disto.api.HardwareInterface.SensorState;
import leica.disto.api.SystemInterface.SensorInterface;

/**
 * Receives state changes and measurement events from the sensor library through the three
 * implemented interfaces, and routes each result to the screen that matches Globals.ShotProc.
 */
public class TruPointWLAN implements SensorDataChangedHandler, ISnapImage, SensorEventReceivedHandler {
    // Where the "who" discovery is sent: the instrument's WLAN broadcast address (a test points it
    // at a stand-in's loopback address).
    public static String BroadcastAddress = "192.168.87.255";
    
    /**
     * Last state reported by the sensor other than Undefined, because SensorDataChanged never
     * stores Undefined; WLAN_Shutdown sets it to null.
     */
    public SensorState mCurrenState;
    
    public SensorInterface mSensor;
    private TruPointOnWlanSearcher trupointReceiver;
    /**
     * Shared by the device-search poll, the delayed connect and the 32-second battery poll, so
     * clearing its queue cancels all three.
     */
    public Handler connectionHandler;
    public Handler measurementHandler;
    /**
     * Carries sensor callbacks onto the thread it was created on before they touch any activity.
     */
    public Handler resultHandler;
    
    /**
     * Charging level from the last successful battery query; it stays 0 until one arrives, and
     * getLaserStatusIconId treats 0 as good.
     */
    private int ChargingState = 0;
    
    /**
     * Empty until the first version query succeeds; while it is empty, every Ready report starts
     * the query and the battery poll again.
     */
    private String SoftwareVersion = "";
    
    public TruPointWLAN() {
    }
    
    /**
     * Must run on a thread with a Looper, normally the main thread, because each Handler() binds
     * to the calling thread's Looper and everything posted later runs there. It must also precede
     * searchForTruPoint and WLAN_Shutdown, which use these fields.
     */
    public void WLAN_Initialize() {
        connectionHandler = new Handler();
        measurementHandler = new Handler();
        resultHandler = new Handler();
        
        trupointReceiver = new TruPointOnWlanSearcher();
        mSensor = new SensorInterface();
        mSensor.InitInstance();
        // Callbacks are registered before Startup so that a state change raised during startup
        // already reaches SensorDataChanged and OnSensorEventReceived.
        mSensor._sensorData.SensorDataChanged = this;
        mSensor.MeasurePolarEvent = this;
        
        mCurrenState = SensorState.Undefined;
        
        mSensor.Startup().Synchronize();
    }
    
    /**
     * Disconnects and shuts down the sensor first, then drops every queued runnable so no search
     * poll, battery check or UI update runs against the nulled fields afterwards; after this,
     * isConnected returns false because mSensor is null.
     */
    public void WLAN_Shutdown() {
        mSensor.Disconnect();
        mSensor.Shutdown().Synchronize();
        
        connectionHandler.removeCallbacksAndMessages(null);
        connectionHandler = null;
        measurementHandler.removeCallbacksAndMessages(null);
        measurementHandler = null;
        resultHandler.removeCallbacksAndMessages(null);
        resultHandler = null;
        mSensor.ExitInstance();
        mSensor = null;
        trupointReceiver = null;
        mCurrenState = null;
    }
    
    /**
     * Starts a fresh searcher and polls its device list every 500 ms on connectionHandler. The
     * first reply stops listening and, one second later, connects to the first device in the list.
     * If listening ends with no reply, a short toast reports that no device was found.
     */
    public void searchForTruPoint() {
        trupointReceiver = new TruPointOnWlanSearcher();
        trupointReceiver.startSearch();
        
        Runnable devicePoll = new Runnable() {
            @Override
            public void run() {
                if (trupointReceiver.getDevices().size() > 0) {
                    trupointReceiver.Stop();
                    
                    connectionHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Both fields are tested again because a shutdown during the
                            // one-second wait nulls them.
                            if (mSensor == null || trupointReceiver == null) {
                                return;
                            }
                            
                            ArrayList<TruPointOnWlanSearcher.IpDeviceDescriptor> devices = trupointReceiver.getDevices();
                            if (devices.size() > 0) {
                                mSensor.Connect(devices.get(0).get_IPAdress());
                            }
                        }
                    }, 1000);
                } else if (trupointReceiver.isListening()) {
                    //no device found so far. still looking
                    if (connectionHandler != null) {
                        // Reposts this same runnable, so polling continues until a device appears
                        // or the 12-second listen window ends.
                        connectionHandler.postDelayed(this, 500);
                    }
                } else {
                    if (trupointReceiver != null) {
                        trupointReceiver.Stop();
                        Toast.makeText(Globals.context, Globals.context.getText(R.string.ERR_NODEVICESFOUND), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        
        if (connectionHandler != null) {
            connectionHandler.postDelayed(devicePoll, 500);
        }
    }
   
    @Override
    public void SensorDataChanged(Object sender, SensorState currentState) {
        if (IsConnectedState(mCurrenState) && !IsConnectedState(currentState)) {
        } else if (!IsConnectedState(mCurrenState) && IsConnectedState(currentState)) {
        }
        
        // Undefined is never stored, so Ready followed by Undefined leaves mCurrenState at Ready.
        if (currentState != SensorState.Undefined) {
            mCurrenState = currentState;
        }
            //Once ready and the software version is still unknown, query it and start polling the battery.
        if (mCurrenState == SensorState.Ready && (SoftwareVersion.length() == 0)) {
            new SoftwareVersionTask().execute();
            checkForBattery();
        }
        
        // Posting moves the update onto resultHandler's thread. Each cast requires
        // LaserData.appCompatActivity to be the class that matches Globals.ShotProc, and
        // procedures without a case only get the options menu refreshed.
        if(resultHandler != null){
            resultHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (Globals.ShotProc) {
                        case cTPorigin:
                            if (Globals.cFile.GPS) {
                                ((RTP_gps_origin_step3) LaserData.appCompatActivity).recieve_laser_connection_update("");
                            } else {
                                ((RTP_origin) LaserData.appCompatActivity).recieve_laser_connection_update("");
                            }
                            break;
                        case cRTPresectionLeftCP:
                            ((RTP_resection_cp1)LaserData.appCompatActivity).recieve_laser_connection_update((""));
                            break;
                        case cRTPresectionRightCP:
                            ((RTP_resection_cp2)LaserData.appCompatActivity).recieve_laser_connection_update((""));
                            break;
                        case cRTPresectionLeftCPgps:
                            ((RTP_gps_resection_cp1)LaserData.appCompatActivity).recieve_laser_connection_update((""));
                            break;
                        case cRTPresectionRightCPgps:
                            ((RTP_gps_resection_cp2)LaserData.appCompatActivity).recieve_laser_connection_update((""));
                            break;
                        case cRTP:
                            ((RTP_shotscreen)LaserData.appCompatActivity).recieve_laser_connection_update((""));
                            break;
                        case cRTPvolume:
                            ((RTP_volume)LaserData.appCompatActivity).recieve_laser_connection_update((""));
                            break;
                        case cRTPheight:
                           ((DialogHeightRTP)LaserData.appCompatActivity).recieve_laser_connection_update((""));
                            break;
                        case cRTPmissingLine:
                            ((DialogMissingLineRTP)LaserData.appCompatActivity).recieve_laser_connection_update((""));
                            break;

                    }
                    LaserData.appCompatActivity.invalidateOptionsMenu();
                }
            });
        }
    }
    
    /**
     * Reschedules itself every 32 seconds for as long as the handler exists, and queries the
     * battery only when the sensor reports Ready. Clearing the queue also cancels any pending
     * search poll or delayed connect posted on the same handler.
     */
    private void checkForBattery() {
        connectionHandler.removeCallbacksAndMessages(null); //clear pending checks so the polling is not doubled
                connectionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mSensor.getSensorData().getState() == SensorState.Ready){
                    new BatteryTask().execute();
                }
                checkForBattery();
            }
        }, 32000);
    }
    
    /**
     * True only for a live sensor whose stored state is none of Undefined, Disconnected,
     * Connecting or Initializing; for example, Ready gives true and Connecting gives false.
     */
    public Boolean isConnected() {
        if (mSensor == null) {
            return false;
        }
        return mCurrenState != SensorState.Undefined && mCurrenState != SensorState.Disconnected
                && mCurrenState != SensorState.Connecting && mCurrenState != SensorState.Initializing;
    }
    
    public static boolean IsConnectedState(SensorState state) {
        if (state == SensorState.Undefined || state == SensorState.Disconnected
                || state == SensorState.Connecting || state == SensorState.Initializing) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Does nothing when not connected, and swallows any exception the library throws while
     * switching the laser off.
     */
    public void LaserPointerOff() {
        if (!isConnected()) {
            return;
        }
        try {
            mSensor.SetLaserMode(LaserMode.Off);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
    
    /**
     * Unlike LaserPointerOff, an exception from SetLaserMode here reaches the caller.
     */
    public void LaserPointerOn() {
        if (!isConnected()) {
            return;
        }
        mSensor.SetLaserMode(LaserMode.Continuous);
    }
    
    
    /**
     * Runs the angle query on a background AsyncTask, and its result arrives later through
     * RaiseNewSensorDirectionEvent on the main thread; when not connected, no task is started.
     */
    public void StartAngleMeasurement() {
        if (!isConnected()) {
            return;
        }
        try {
            MeasureAngleTask measureAngleTask = new MeasureAngleTask();
            measureAngleTask.execute();
            
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
    
    /**
     * Works like StartAngleMeasurement but for a polar shot, whose result reaches
     * RaiseNewSensorPointEvent through MeasureTask.
     */
    public void StartPolarMeasurement() {
        if (!isConnected()) {
            return;
        }
        try {
            MeasureTask measureTask = new MeasureTask();
            measureTask.execute();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
    
    /**
     * Handles only polar events, with or without an image, and ignores all other event types; it
     * returns true in every case.
     */
    @Override
    public boolean OnSensorEventReceived(SensorInterface sensor, ISensorEvent measureEvent) {
        if (measureEvent.getEventType() == EEvent.MeasurePolarWithImage || measureEvent.getEventType() == EEvent.MeasurePolar) {
            SensorEventMeasurePolar ev = (SensorEventMeasurePolar) measureEvent;
            SnapshotImage snapimg = ev.getImage();
            // The image is decoded as a mutable Bitmap, so its pixels can be changed later. A
            // polar event without an image clears LaserData.PointImage, so the previous shot's
            // picture is not kept.
            if (snapimg != null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                LaserData.PointImage = BitmapFactory.decodeByteArray(snapimg.getData(), 0, snapimg.getData().length, options);
            }else{
                LaserData.PointImage = null;
            }
            if (resultHandler != null) {
                
                // The point is read and dispatched on resultHandler's thread, where the activity
                // calls are made.
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SensorPoint pt = ev.getSensorPoint();
                        RaiseNewSensorPointEvent(pt);
                    }
                });
            }
        }
        
        return true;
    }
    
    /**
     * Hz becomes the azimuth in degrees, and the vertical angle V becomes an inclination of 90 − V
     * degrees, so V = π/3 (60°) gives +30 and V = π/2 gives 0. The slope distance is set to zero
     * and bSD to false, because an angle-only reading carries no distance.
     */
    private void RaiseNewSensorDirectionEvent(SensorDirection direction) {
        direction.getCompensatorState();
        
        LaserData.setAZ(Math.toDegrees(direction.getHz()));
        LaserData.setINC(-(Math.toDegrees(direction.getV()) - 90d));
        
        LaserData.setSD(0d);
        LaserData.bSD = false;
        
        Globals.RunBeep();
        // dispatch on the ordinal of the current shot procedure
        int shotProcOrdinal = Globals.ShotProc.ordinal();
        switch(shotProcOrdinal){
            case 23:
                if(Globals.cFile.GPS){
                    ((RTP_gps_origin_step3)LaserData.appCompatActivity).recieve_laser_data();
                } else {
                    ((RTP_origin)LaserData.appCompatActivity).recieve_laser_data();
                }
                break;
            case 22:
                ((DialogMissingLineRTP)LaserData.appCompatActivity).recieve_laser_data();
                break;
            case 30:
                ((DialogHeightRTP)LaserData.appCompatActivity).recieve_laser_data();
                break;
            case 33:
            case 34:
            case 35:
                ((RTP_volume)LaserData.appCompatActivity).recieve_laser_data();
                break;
            case 28:
            case 29:
            case 31:
            case 32:
                ((RTP_shotscreen)LaserData.appCompatActivity).recieve_laser_data();
                break;
        }
    }
    
    /**
     * Applies the same angle conversion as the direction handler and adds the slope distance,
     * which is kept in metres unless LaserData.Meters is false. In that case it is multiplied by
     * 3.28084, so 10 m becomes 32.8084 ft. A null point is ignored before the beep.
     */
    private void RaiseNewSensorPointEvent(SensorPoint point) {
        if (point == null) {
            return;
        }
        
        Globals.RunBeep();
        point._CompensatorState.getValue();
        LaserData.setAZ(Math.toDegrees(point.getHz()));
        LaserData.setINC(-(Math.toDegrees(point.getV()) - 90d));
        
        LaserData.setSD(point.getDist());
        
        // The distance is stored first in metres and then rescaled in place, so getSD must be read
        // back after setSD.
        if(!LaserData.Meters) {
            LaserData.setSD(LaserData.getSD() * 3.28084d);
        }
        // Each case casts the current activity to the screen for that procedure; procedures
        // without a case get no data.
        switch(Globals.ShotProc){
            case cTPorigin:
                if(Globals.cFile.GPS){
                    ((RTP_gps_origin_step3)LaserData.appCompatActivity).recieve_laser_data();
                } else {
                    ((RTP_origin)LaserData.appCompatActivity).recieve_laser_data();
                }
                break;
            case cRTPresectionLeftCP:
                ((RTP_resection_cp1)LaserData.appCompatActivity).recieve_laser_data();
                break;
            case cRTPresectionRightCP:
                ((RTP_resection_cp2)LaserData.appCompatActivity).recieve_laser_data();
                break;
            case cRTPresectionLeftCPgps:
                ((RTP_gps_resection_cp1)LaserData.appCompatActivity).recieve_laser_data();
                break;
            case cRTPresectionRightCPgps:
                ((RTP_gps_resection_cp2)LaserData.appCompatActivity).recieve_laser_data();
                break;
          case cRTPvolumeTraverse:
            case cRTPvolume:
                ((RTP_volume)LaserData.appCompatActivity).recieve_laser_data();
                break;
            case cRTtraverse:
            case cRTP:
            case cRTPHD:
                ((RTP_shotscreen)LaserData.appCompatActivity).recieve_laser_data();
                break;
            case cRTPheight:
                ((DialogHeightRTP)LaserData.appCompatActivity).recieve_laser_data();
                break;
            case cRTPmissingLine:
                ((DialogMissingLineRTP)LaserData.appCompatActivity).recieve_laser_data();
                break;
        }
    }
    
    
    /**
     * Finds instruments on the WLAN. One thread listens on UDP port 22222 for up to 12 seconds
     * while a second sends a "who" query to the broadcast address, and each valid reply becomes an
     * IpDeviceDescriptor in the shared list.
     */
    class TruPointOnWlanSearcher {
        private final ArrayList<IpDeviceDescriptor> _IPDevices = new ArrayList<IpDeviceDescriptor>();
        private InetAddress _IPTarget;
        private MulticastSocket _Udp;
        /**
         * Marked volatile because the listener thread and Stop write it while the sender thread
         * and the polling runnable read it.
         */
        private volatile boolean isListening;
        private static final int _PortNumber = 22222;
        private static final int _ListenForMilliseconds = 12000;
        
        public TruPointOnWlanSearcher() {
        }
        
        public void startSearch() {
            
            Thread start1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StartListening();
                    } catch (IOException ex) {
                        isListening = false;
                        Log.e("", "", ex);
                    }
                }
            });
            start1.start();
            
            // This thread spins until the listener has set isListening, so the query goes out only
            // once the socket is open to catch replies.
            Thread start2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!isListening) {
                        }
                        StartSearch();
                    } catch (IOException ex) {
                        Log.e("", "", ex);
                    }
                }
            });
            start2.start();
        }
        
        /**
         * Earlier results are cleared before the query is sent, so getDevices reports only devices
         * answering this query.
         */
        private final void StartSearch() throws IOException {
            _IPDevices.clear();
            SendTestMessage("who");
        }
        
        /**
         * Closing the socket makes a blocked receive throw, which StartListening ignores, and the
         * cleared flag then ends its loop. If the socket was never opened, the exception is
         * swallowed and the field stays null.
         */
        public final void Stop() {
            try {
                isListening = false;
                _Udp.close();
                _Udp = null;
            } catch (Exception e) {
                _Udp = null;
            }
        }
        
        void StartListening() throws IOException {
            _IPTarget = InetAddress.getByName(BroadcastAddress);
            byte[] receiveData = new byte[200];
            
            DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
            // An already open socket is reused, for example one that SendTestMessage created
            // first.
            if (_Udp == null || _Udp.isClosed()) {
                _Udp = new MulticastSocket(_PortNumber);
                // With a 500 ms timeout, each receive returns at least twice a second, so the loop
                // re-checks the deadline and isListening; the catch below ignores the timeouts.
                _Udp.setSoTimeout(500);
            }
            isListening = true;
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < _ListenForMilliseconds &&
                    isListening &&
                    !_Udp.isClosed()) {
                try {
                    _Udp.receive(packet);
                    // receive shrinks the packet's length to the size of the datagram, so the
                    // length is reset to the full 200-byte buffer before the next receive.
                    packet.setLength(receiveData.length);
                    CheckAndAddMessage(packet.getAddress(), new String(packet.getData()));
                } catch (Exception ex) {
                    //Lets ignore
                }
            }
            // The polling runnable reads this cleared flag as the end of the search.
            isListening = false;
        }
        
        //!A helper that sends a datagram package to the WLAN target.
        private void Send(String message) throws IOException {
            // Opens a new socket for each message and appends a carriage return, as
            // SendTestMessage does.
            DatagramSocket Sender = new DatagramSocket();
            
            // message and buffer
            byte[] send = (message + '\r').getBytes();
            
            // construct packet
            DatagramPacket pack = new DatagramPacket(send, send.length, _IPTarget, _PortNumber);
            
            // send to target
            Sender.send(pack);
            Sender.close();
        }
        
        //!A helper that sends a datagram package to the WLAN target.
        private void SendTestMessage(String msg) throws IOException {
            // Creates the target address and the socket only if StartListening has not already, so
            // the query normally leaves from the same port-22222 socket that listens for replies.
            // I/O errors are logged, not thrown.
            try {
                if (_IPTarget == null) {
                    _IPTarget = InetAddress.getByName(BroadcastAddress);
                }
                if (_Udp == null) {
                    _Udp = new MulticastSocket(_PortNumber);
                    _Udp.setSoTimeout(500);
                }
                
                // send the query as a broadcast
                _Udp.setBroadcast(true);
                _Udp.setReuseAddress(true);
                
                // The query is the text plus a carriage return, so "who" becomes the four bytes
                // "who\r".
                byte[] sendData = (msg + '\r').getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, _IPTarget, _PortNumber);
                _Udp.send(sendPacket);
                String name = getClass().getName();
                Log.d(name, "Broadcast packet sent to: " + _IPTarget.getHostAddress());
                
            } catch (IOException e) {
                Log.e("", "", e);
            }
        }
        
        //!A helper that parses a 'who:' reply from a scanned device and
        //!adds the device to the list.
        private void CheckAndAddMessage(InetAddress ip, String msg) {
            if (msg.startsWith("who:")) {
                // With limit -1, split keeps empty fields, and a reply needs at least eight
                // colon-separated fields, counting empty ones, or it is dropped. For "who:a:b:S1
                // x:c:_N2:V3:W4", the serial is S1, the name N2 (first token minus its first
                // character) and the version V3.
                String[] splitter = msg.split("[:]", -1);
                if (splitter.length >= 8) {
                    String ipAdr = ip.getHostAddress();
                    String serialNumber = splitter[3].split("[ ]", -1)[0];
                    String swName = splitter[5].split("[ ]", -1)[0].substring(1);
                    String swVersion = splitter[6].split("[ ]", -1)[0];
                    String swWlanVersion = splitter[7].split("[ ]", -1)[0];
                    _IPDevices.add(new IpDeviceDescriptor(ipAdr, serialNumber, swName, swVersion, ""));
                }
            }
        }
        
        /**
         * A plain value holder that describes one instrument that answered the search.
         */
        public class IpDeviceDescriptor {
            private String _IPAdress;
            private String _SerialNumber;
            private String _SwName;
            private String _SwVersion;
            private String _SwVersionWlan;
            
            public String get_IPAdress() {
                return _IPAdress;
            }
            
            public String get_SerialNumber() {
                return _SerialNumber;
            }
            
            public String get_SwName() {
                return _SwName;
            }
            
            public String get_SwVersion() {
                return _SwVersion;
            }
            
            public String get_SwVersionWlan() {
                return _SwVersionWlan;
            }
            
            public IpDeviceDescriptor(String ip, String serialnumber, String swName, String swVersion, String swWlanVersion) {
                _IPAdress = ip;
                _SerialNumber = serialnumber;
                _SwName = swName;
                _SwVersion = swVersion;
                _SwVersionWlan = swWlanVersion;
            }
        }
        
        /**
         * Returns the live list, not a copy; the listener thread fills it and the polling runnable
         * reads it.
         */
        public final ArrayList<IpDeviceDescriptor> getDevices() {
            return _IPDevices;
        }
        
        public boolean isListening() {
            return isListening;
        }
    }
    
    
    //!A class that runs GetBatteryState asynchron.
    class BatteryTask extends AsyncTask<Void, Void, Response>
    {
        @Override
        protected Response doInBackground(Void... params)
        {
            if (!isConnected())
            {
                return null;
            }
            //Get battery state
            Response resp;
            if (mSensor.GetBatteryState() != null) {
                try
                {
                    resp = mSensor.GetBatteryState().Synchronize();
                    return resp;
                }
                catch (Exception ex)
                {
                    return null;
                }
            }
            return null;
        }
        
        @Override
        public void onPostExecute(Response result)
        {
            if (result == null)
            {
                return;
            }
            
            SensorBatteryState device = (SensorBatteryState)result.getResult();
            ChargingState = device.getChargingLevel();
        }
    }
    
    /**
     * On success it stores the reported version text, which stops SensorDataChanged from
     * restarting the query and the battery poll on later Ready reports. On failure the version
     * stays empty and the next Ready report retries.
     */
    class SoftwareVersionTask extends AsyncTask<Void, Void, Response> {
        
        @Override
        protected Response doInBackground(Void... params) {
            try {
                if (!isConnected()) {
                    return null;
                }
                return mSensor.GetSoftwareVersion().Synchronize();
            } catch (Exception err) {
                return null;
            }
        }
        
        @Override
        public void onPostExecute(Response result) {
            if (result == null) {
                return;
            }
            SoftwareVersion = result.getResult().toString();
        }
    }
    
    public Point getCrosshair() {
        return null;
    }
    
    
    public SensorDirection getDirection() {
        return null;
    }
    
    
    /**
     * Returns an empty array, never null.
     */
    public byte[] getData() {
        return new byte[0];
    }
    
    /**
     * Runs a polar measurement off the main thread. A null response, an exception or a lost
     * connection produces no callback; otherwise the SensorPoint goes to RaiseNewSensorPointEvent
     * on the main thread.
     */
    class MeasureTask extends AsyncTask<Void, Void, Response>
    {
        @Override
        protected Response doInBackground(Void... params)
        {
            try
            {
                if (!isConnected())
                {
                    return null;
                }
                Response resp = mSensor.MeasurePolar().Synchronize();
                return resp;
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        
        @Override
        public void onPostExecute(Response result)
        {
            if (result == null)
            {
                return;
            }
            SensorPoint res = (SensorPoint)result.getResult();
            RaiseNewSensorPointEvent(res);
        }
    }
    
    /**
     * Follows the same pattern for an angle-only measurement, whose SensorDirection goes to
     * RaiseNewSensorDirectionEvent.
     */
    class MeasureAngleTask extends AsyncTask<Void, Void, Response>
    {
        @Override
        protected Response doInBackground(Void... params)
        {
            try
            {
                if (!isConnected())
                {
                    return null;
                }
                Response resp = mSensor.MeasureAngle().Synchronize();
                return resp;
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        
        @Override
        public void onPostExecute(Response result)
        {
            if (result == null)
            {
                return;
            }
            SensorDirection res = (SensorDirection)result.getResult();
            RaiseNewSensorDirectionEvent(res);
        }
    }
    
    
    
    /**
     * Maps the state to an icon key: not connected gives "nolaser"; a charging level of 2 or below
     * other than 0 gives "batterylow"; 0, which also means no reading yet, and any level above 2
     * give "batterygood". For example, 2 gives batterylow and 3 gives batterygood.
     */
    public String getLaserStatusIconId() {
        if (!isConnected()) {
            return "nolaser";
        }
        
        if (ChargingState <= 2 && ChargingState != 0) {
            return "batterylow";
        }
        
        return "batterygood";
    }
}
