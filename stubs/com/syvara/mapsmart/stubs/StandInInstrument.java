/*
 * StandInInstrument: a STAND-IN for the WLAN instrument device (a TruPoint 300 / 3D-Disto type
 * instrument), NOT the device and not part of the app. It lets the app and leica.disto.api run
 * against something on this machine: it listens on a loopback address (127.0.0.2 by default; the
 * library treats 127.0.0.1 as its own wake-up socket), on TCP 22222 (commands) and TCP 22223
 * (events), and answers the UDP "who" discovery on 22222. Every reply is computed from the state it
 * keeps (where the telescope points, the distance to the target, battery, laser, image, level,
 * motors, PIN/PUK, stored values); nothing is a canned answer. Tests turn the instrument by setting
 * that state (aim, battery, ...), read back what the app sent (commands()), make it send events,
 * fail a command with an error reply, or go away (dropConnections, powerOff).
 * The protocol is the one leica.disto.api speaks: CommandInterface.CCommandInterpreter writes the
 * commands and reads the replies (CParser), EventInterface.CEventInterpreter reads the events.
 */
package com.syvara.mapsmart.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Emulates the WLAN instrument on a loopback address so the app and leica.disto.api can run
 * without the device. The constructor binds the command and event TCP servers and the UDP
 * discovery socket, then starts daemon threads. accept keeps one client per channel and closes the
 * one it replaces. serve reads CR-ended lines and answers each command with reply, which computes
 * the answer from the public volatile fields and changes them. Changes the device would announce
 * go out on the event channel through eventLater, about 50 ms after the reply. Tests steer it
 * through the fields, aim, failNext, dropConnections and powerOff, and read what arrived with
 * commands().
 */
public final class StandInInstrument implements Closeable {

    public static final String DEFAULT_ADDRESS = "127.0.0.2";
    public static final int CMD_PORT = 22222;
    public static final int EVT_PORT = 22223;
    public static final int WHO_PORT = 22222;

    // ---- the instrument's state (public: a test turns the instrument by setting it) ----
    /** Horizontal angle of the telescope, rad (0..2pi). */
    public volatile double hz = 0.0;
    /** Vertical angle of the telescope from the zenith, rad (pi/2 = level). */
    public volatile double v = Math.PI / 2;
    /** Slope distance to what the laser points at, m. */
    public volatile double distance = 10.0;
    /** Tilt of the standing axis, rad; the corrected angles Hz/V are the raw ones less the tilt. */
    public volatile double tiltHz = 0.0, tiltV = 0.0;
    /** Battery voltage; the charging level (0..4) is computed from it. */
    public volatile double batteryVoltage = 8.0;
    /** External power on the line. */
    public volatile boolean linePower = false;
    /** Laser mode letter: O off, C continuous, P point, B blink. */
    public volatile char laserMode = 'O';
    public volatile char imageMode = 'S', imageBrightness = 'N', imageZoom = 'W';
    /** Level sensor mode letter (D disabled, E enabled, I immediate, L suspended, U resumed, C calibrate). */
    public volatile char levelMode = 'E';
    /** Whether the instrument stands level (inside the compensator's range). */
    public volatile boolean levelled = true;
    public volatile int brand = 1;
    public volatile String deviceName = "3DDisto";
    public volatile String softwareName = "3DDisto";
    public volatile String softwareVersion = "1.2.3";
    public volatile String wlanVersion = "4.5.6";
    public volatile int serialNumber = 1234567, equipmentNumber = 7654321, wlanChannel = 6;
    public volatile int tiltSensitivity = 1;
    public volatile int systemErrors = 0, systemWarnings = 0;
    /** Operating hours at start; the hours reported grow with the time the stand-in runs. */
    public volatile double operatingHours = 123.5;
    public volatile double tempHz = 21.5, tempV = 21.0, tempEdm = 22.5;
    /** PIN/PUK: pin 0 means no PIN is set. */
    public volatile int pin = 0, puk = 12345678, wrongPins = 0;
    public volatile boolean pinChecked = false;
    /** Motors: velocity per axis (H, V), direction +1/-1, running. */
    public volatile int velocityH = 0, velocityV = 0, directionH = 1, directionV = 1;
    public volatile boolean movingH = false, movingV = false;
    /** Image: size of the camera picture, crosshair inside it. */
    public volatile int imageWidth = 64, imageHeight = 48;

    private final String address;
    private final long started = System.nanoTime();
    private final Map<Integer, String> storedValues = new HashMap<Integer, String>();
    private final Map<String, Integer> failNext = new HashMap<String, Integer>();
    private final List<String> commands = new ArrayList<String>();
    private volatile boolean poweredOn = true;
    private volatile boolean closed;
    private ServerSocket cmdServer, evtServer;
    private DatagramSocket who;
    private volatile Socket cmdClient, evtClient;
    private final Object evtLock = new Object();

    public StandInInstrument() throws IOException {
        this(DEFAULT_ADDRESS);
    }

    public StandInInstrument(String address) throws IOException {
        this.address = address;
        InetAddress ip = InetAddress.getByName(address);
        cmdServer = server(ip, CMD_PORT);
        evtServer = server(ip, EVT_PORT);
        who = new DatagramSocket(null);
        who.setReuseAddress(true); // the app's discovery socket binds the wildcard on the same port
        who.bind(new InetSocketAddress(ip, WHO_PORT));
        daemon("stand-in cmd accept", () -> accept(cmdServer, true));
        daemon("stand-in evt accept", () -> accept(evtServer, false));
        daemon("stand-in who", this::answerWho);
    }

    public String address() {
        return address;
    }

    // ---- for tests: turn the instrument, read what it was sent, make it fail or go away ----

    /** Points the telescope: horizontal angle and zenith angle in degrees, distance to the target in m. */
    public void aim(double hzDeg, double zenithDeg, double distanceM) {
        hz = Math.toRadians(hzDeg);
        v = Math.toRadians(zenithDeg);
        distance = distanceM;
    }

    /** The commands received on the command channel, in order. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<String>(commands);
        }
    }

    /** The next command with this word (e.g. "mp") gets the error reply "word:@E<code>". */
    public void failNext(String word, int code) {
        synchronized (failNext) {
            failNext.put(word, code);
        }
    }

    /** Whether the library holds both channels open. */
    public boolean connected() {
        Socket c = cmdClient, e = evtClient;
        return c != null && !c.isClosed() && e != null && !e.isClosed();
    }

    /** Waits until both channels are open (true) or closed (false), up to timeoutMs. */
    public boolean awaitConnected(boolean state, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (connected() != state) {
            if (System.nanoTime() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Sends one event line on the event channel (CR added). */
    public void sendEvent(String line) throws IOException {
        synchronized (evtLock) {
            Socket e = evtClient;
            if (e == null) throw new IOException("no event channel");
            e.getOutputStream().write((line + "\r").getBytes(StandardCharsets.US_ASCII));
            e.getOutputStream().flush();
        }
    }

    /** The user presses the instrument's own key: a polar measurement sent as an EvMp event. */
    public void measureOnKey() throws IOException {
        sendEvent("EvMp: " + polarFields());
    }

    /** The same with the camera picture: an EvMpi event carrying the JPEG (base64). */
    public byte[] measureOnKeyWithImage() throws IOException {
        byte[] jpeg = snapshot();
        sendEvent("EvMpi: " + polarFields() + " 210 " + crosshairX() + " 211 " + crosshairY() + " 204 #"
                + Base64.getEncoder().encodeToString(jpeg));
        return jpeg;
    }

    /** The instrument goes away (out of WLAN range): both channels are cut. */
    public void dropConnections() {
        closeQuietly(cmdClient);
        closeQuietly(evtClient);
    }

    /** The instrument is switched off: channels cut, no discovery answer, no new connection. */
    public void powerOff() {
        poweredOn = false;
        dropConnections();
    }

    public void powerOn() {
        poweredOn = true;
    }

    @Override
    public void close() {
        closed = true;
        dropConnections();
        closeQuietly(cmdServer);
        closeQuietly(evtServer);
        who.close();
    }

    // ---- computed values ----

    /** Charging level 0..4 from the voltage of a 2-cell pack (6.0 V empty, 8.4 V full). */
    public int chargingLevel() {
        long level = Math.round((batteryVoltage - 6.0) / 2.4 * 4);
        return (int) Math.max(0, Math.min(4, level));
    }

    /** Compensator (IState) from the level mode and the set-up: 5 disabled, 2 obsolete if off level, 0 up to date. */
    public int compensatorState() {
        if (levelMode == 'D' || levelMode == 'L') return 5;
        return levelled ? 0 : 2;
    }

    /** Face from the zenith angle: face 1 with the telescope between 0 and 180 degrees. */
    public int face() {
        double z = norm(v);
        return z <= Math.PI ? 1 : 2;
    }

    private double hours() {
        return operatingHours + (System.nanoTime() - started) / 3.6e12;
    }

    private int crosshairX() {
        return imageWidth / 2;
    }

    private int crosshairY() {
        return imageHeight / 2;
    }

    private String polarFields() {
        return "21 " + real(norm(hz - tiltHz)) + " 22 " + real(norm(v - tiltV)) + " 23 " + real(norm(hz)) + " 24 "
                + real(norm(v)) + " 31 " + real(distance) + " 75 " + compensatorState();
    }

    /** The camera picture: a small JPEG, its brightness from the image brightness setting, a red crosshair. */
    public byte[] snapshot() throws IOException {
        // The picture is drawn, not taken. It is a uniform grey whose level follows
        // imageBrightness alone, with a crosshair in the centre that is red unless the laser is
        // off. Zoom and image mode do not change it, unlike a real camera picture, which shows the
        // scene.
        BufferedImage img = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int grey = "DLNMH".indexOf(imageBrightness) * 50 + 40;
        g.setColor(new Color(grey, grey, grey));
        g.fillRect(0, 0, imageWidth, imageHeight);
        g.setColor(laserMode == 'O' ? Color.DARK_GRAY : Color.RED);
        g.drawLine(crosshairX(), 0, crosshairX(), imageHeight);
        g.drawLine(0, crosshairY(), imageWidth, crosshairY());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * One live image frame, the answer to the UDP request byte 0x49 while the live image is on:
     * Hz, V, NiHz, NiV (rad) as doubles, crosshair x, y and face (0 = face 1) as shorts, all
     * little-endian, then the camera picture (JPEG).
     */
    public byte[] liveImageFrame() throws IOException {
        byte[] jpeg = snapshot();
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(38 + jpeg.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.putDouble(norm(hz - tiltHz)).putDouble(norm(v - tiltV)).putDouble(norm(hz)).putDouble(norm(v));
        b.putShort((short) crosshairX()).putShort((short) crosshairY()).putShort((short) (face() - 1));
        return b.put(jpeg).array();
    }

    // ---- the command channel ----

    /** Computes the reply to one command line, from the state; changes the state as the command says. */
    String reply(String line) {
        String[] t = line.trim().split("\\s+");
        String w = t[0];
        synchronized (commands) {
            commands.add(line);
        }
        Integer err;
        synchronized (failNext) {
            err = failNext.remove(w);
        }
        if (err != null) return w + ":@E" + err;
        switch (w) {
            case "a":
                return "a:!";
            case "b":
                poweredOn = false;
                return "b:!";
            case "get":
                return get(Integer.parseInt(t[1]));
            case "set":
                return set(line.trim().substring(4));
            case "gb":
                return "gb:55:" + real(batteryVoltage) + " 56:" + chargingLevel();
            case "gt":
                return "gt:51:" + real(tempHz) + " 52:" + real(tempV) + " 53:" + real(tempEdm);
            case "gf":
                return "gf:40:" + face();
            case "ma":
                return "ma:21:" + real(norm(hz - tiltHz)) + " 22:" + real(norm(v - tiltV)) + " 23:" + real(norm(hz))
                        + " 24:" + real(norm(v)) + " 75:" + compensatorState();
            case "mp":
                // The distance is whatever the distance field holds, so it comes back at once and
                // does not depend on the target. A test that wants another distance must set the
                // field or call aim before sending "mp".
                if (laserMode == 'O') laserMode = 'C'; // the distance meter switches the laser on
                return "mp:21:" + real(norm(hz - tiltHz)) + " 22:" + real(norm(v - tiltV)) + " 23:" + real(norm(hz))
                        + " 24:" + real(norm(v)) + " 31:" + real(distance) + " 75:" + compensatorState();
            case "mi":
                return "mi:70:" + real(Math.atan2(tiltV, tiltHz)) + " 71:" + real(tiltHz) + " 72:" + real(tiltV)
                        + " 75:" + compensatorState();
            case "la":
                laserMode = letter(t, "BPOC", laserMode);
                return "la:!";
            case "lm":
                levelMode = letter(t, "DEILUC", levelMode);
                // the level sensor then reports its plane: disabled (5), or settled (1, identical)
                // once the instrument stands level; a calibration ends with EvCal
                if (levelMode == 'D') eventLater("EvLev: 5");
                else if ((levelMode == 'E' || levelMode == 'I') && levelled) eventLater("EvLev: 1");
                else if (levelMode == 'C') {
                    levelled = true;
                    eventLater("EvCal: !");
                }
                return "lm:!";
            case "im":
                imageMode = letter(t, "SR", imageMode);
                return "im:!";
            case "ib":
                imageBrightness = letter(t, "HMNLD", imageBrightness);
                return "ib:!";
            case "iz":
                imageZoom = letter(t, "WNTS", imageZoom);
                return "iz:!";
            case "is":
                return imageSnap(t);
            case "pin":
                return pin(t);
            case "puk":
                return puk(t);
            case "suc":
            case "ruc":
                return w + ":!";
            case "pd":
                if (t[1].equals("H")) directionH = t[2].equals("N") ? -1 : 1;
                else directionV = t[2].equals("N") ? -1 : 1;
                return "pd:!";
            case "pv":
                if (t[1].equals("H")) velocityH = Integer.parseInt(t[2]);
                else velocityV = Integer.parseInt(t[2]);
                return "pv:!";
            case "pg":
                movingH |= t[1].equals("H") || t[1].equals("B");
                movingV |= t[1].equals("V") || t[1].equals("B");
                return "pg:!";
            case "ps":
                return stop(t[1]);
            case "gms":
                return motorStatus(t[1]);
            case "pa":
            case "pr":
                return position(w, t);
            default:
                return w + ":@E" + 1; // unknown command
        }
    }

    private String get(int id) {
        switch (id) {
            case 8: return "get:8:" + real(hours());
            case 12: return "get:12:" + serialNumber;
            case 13: return "get:13:" + brand;
            case 16: return "get:16:#" + deviceName;
            case 17: return "get:17:#" + softwareVersion;
            case 19: return "get:19:" + equipmentNumber;
            case 21: return "get:21:" + real(norm(hz - tiltHz));
            case 22: return "get:22:" + real(norm(v - tiltV));
            case 23: return "get:23:" + real(norm(hz));
            case 24: return "get:24:" + real(norm(v));
            case 40: return "get:40:" + face();
            case 55: return "get:55:" + real(batteryVoltage);
            case 56: return "get:56:" + chargingLevel();
            case 60: return "get:60:" + systemErrors;
            case 61: return "get:61:" + systemWarnings;
            case 75: return "get:75:" + compensatorState();
            case 101: // the WLAN channel under its newer id (SensorInterface.GetWlanChannel)
            case 102: return "get:" + id + ":" + wlanChannel;
            case 2100: return "get:2100:" + tiltSensitivity;
            default:
                synchronized (storedValues) {
                    String s = storedValues.get(id);
                    return s == null ? "get:@E" + 2 : "get:" + id + ":" + s;
                }
        }
    }

    /** "set <id>:<value>": value is an integer, "#text" or a real. */
    private String set(String arg) {
        int colon = arg.indexOf(':');
        if (colon < 0) return "set:@E" + 3;
        int id = Integer.parseInt(arg.substring(0, colon).trim());
        String value = arg.substring(colon + 1).trim();
        try {
            switch (id) {
                case 2100: tiltSensitivity = Integer.parseInt(value); break;
                case 101:
                case 102: wlanChannel = Integer.parseInt(value); break;
                default:
                    if (!value.startsWith("#")) {
                        value = value.contains(".") || value.contains("e") ? real(Double.parseDouble(value)) : String.valueOf(Integer.parseInt(value));
                    }
                    synchronized (storedValues) {
                        storedValues.put(id, value);
                    }
            }
        } catch (NumberFormatException e) {
            return "set:@E" + 3;
        }
        return "set:!";
    }

    /** 0 none/entered, 1 PIN required, 2 PUK required (three wrong PINs), 4 locked (wrong PUK). */
    private int pinState() {
        if (wrongPins >= 13) return 4;
        if (wrongPins >= 3) return 2;
        if (pin != 0 && !pinChecked) return 1;
        return 0;
    }

    private String pin(String[] t) {
        switch (t[1]) {
            case "x": return "pin:602:" + pinState();
            case "g": return pinState() == 0 ? "pin:601:" + pin : "pin:@E" + 5;
            case "s":
                if (pinState() != 0) return "pin:@E" + 5;
                pin = Integer.parseInt(t[2]);
                pinChecked = true;
                return "pin:!";
            case "c":
                if (pinState() >= 2) return "pin:@E" + 5;
                if (Integer.parseInt(t[2]) == pin) {
                    pinChecked = true;
                    wrongPins = 0;
                    return "pin:!";
                }
                wrongPins++;
                return "pin:@E" + 4;
            default: return "pin:@E" + 3;
        }
    }

    private String puk(String[] t) {
        switch (t[1]) {
            case "g": return pinState() == 0 ? "puk:600:" + puk : "puk:@E" + 5;
            case "s":
                if (pinState() != 0) return "puk:@E" + 5;
                puk = Integer.parseInt(t[2]);
                return "puk:!";
            case "c":
                if (pinState() == 4) return "puk:@E" + 5;
                if (Integer.parseInt(t[2]) == puk) {
                    wrongPins = 0;
                    pin = 0;
                    pinChecked = false;
                    return "puk:!";
                }
                wrongPins = Math.max(wrongPins, 3) + 1;
                return "puk:@E" + 4;
            default: return "puk:@E" + 3;
        }
    }

    private String imageSnap(String[] t) {
        int id = 200 + "LNHMV".indexOf(t.length > 1 ? t[1].charAt(0) : 'N');
        try {
            return "is:210:" + crosshairX() + " 211:" + crosshairY() + " " + id + ":#"
                    + Base64.getEncoder().encodeToString(snapshot());
        } catch (IOException e) {
            return "is:@E" + 6;
        }
    }

    private String motorStatus(String axis) {
        String h = "521:" + (movingH ? 1 : 0), vv = "522:" + (movingV ? 1 : 0);
        return "gms:" + (axis.equals("H") ? h : axis.equals("V") ? vv : h + " " + vv);
    }

    /** A stopped motor reports EvPos: the telescope has turned by velocity (mrad per stop) in its direction. */
    private String stop(String axis) {
        if ((axis.equals("H") || axis.equals("B")) && movingH) {
            movingH = false;
            hz = norm(hz + directionH * velocityH / 1000.0);
            eventLater("EvPos: H !");
        }
        if ((axis.equals("V") || axis.equals("B")) && movingV) {
            movingV = false;
            v = norm(v + directionV * velocityV / 1000.0);
            eventLater("EvPos: V !");
        }
        return "ps:!";
    }

    /** "pa 21:<hz> 22:<v>" / "pr ..." (ids 21/23 horizontal, 22/24 vertical): turns the telescope. */
    private String position(String w, String[] t) {
        try {
            for (int i = 1; i < t.length; i++) {
                String[] kv = t[i].split(":");
                int id = Integer.parseInt(kv[0]);
                double a = Double.parseDouble(kv[1]);
                boolean horizontal = id == 21 || id == 23;
                if (horizontal) hz = norm(w.equals("pa") ? a : hz + a);
                else v = norm(w.equals("pa") ? a : v + a);
                eventLater("EvPos: " + (horizontal ? "H" : "V") + " !");
            }
        } catch (RuntimeException e) {
            return w + ":@E" + 3;
        }
        return w + ":!";
    }

    // ---- plumbing ----

    private static ServerSocket server(InetAddress ip, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(ip, port));
        return s;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket server, boolean commandChannel) {
        while (!closed) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            if (!poweredOn) {
                closeQuietly(s);
                continue;
            }
            if (commandChannel) {
                closeQuietly(cmdClient);
                cmdClient = s;
            } else {
                closeQuietly(evtClient);
                evtClient = s;
            }
            final Socket client = s;
            daemon(commandChannel ? "stand-in cmd" : "stand-in evt", () -> serve(client, commandChannel));
        }
    }

    private void serve(Socket s, boolean commandChannel) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') continue;
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String req = line.toString();
                line.setLength(0);
                if (req.trim().isEmpty()) continue;
                if (commandChannel) {
                    out.write((reply(req) + "\r").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    if (!poweredOn) break; // "b": switched off after the reply
                } else if (req.equals("a")) {
                    synchronized (evtLock) {
                        out.write("a\r".getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // the channel is gone
        } finally {
            closeQuietly(s);
            if (!poweredOn) dropConnections();
        }
    }

    private void eventLater(String line) {
        daemon("stand-in event", () -> {
            try {
                Thread.sleep(50);
                sendEvent(line);
            } catch (IOException | InterruptedException e) {
                // no event channel
            }
        });
    }

    private void answerWho() {
        byte[] buf = new byte[200];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                who.receive(p);
            } catch (IOException e) {
                return;
            }
            if (poweredOn && imageMode == 'R' && p.getLength() == 1 && buf[0] == 0x49) {
                // the library's live image request (after "im R"): one frame per request
                try {
                    byte[] f = liveImageFrame();
                    who.send(new DatagramPacket(f, f.length, p.getSocketAddress()));
                } catch (IOException e) {
                    // the asker is gone
                }
                continue;
            }
            String msg = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).trim();
            if (!poweredOn || !msg.equals("who")) continue;
            // fields as the app reads them: [3] serial, [5] name after a marker character (the app
            // drops the first character and cuts at the first space), [6] software version, [7] WLAN version
            String answer = "who:" + deviceName + ":" + equipmentNumber + ":" + serialNumber + ":" + wlanChannel + ":#"
                    + softwareName + ":" + softwareVersion + ":" + wlanVersion;
            byte[] a = answer.getBytes(StandardCharsets.US_ASCII);
            try {
                who.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            } catch (IOException e) {
                // the asker is gone
            }
        }
    }

    private static char letter(String[] t, String allowed, char old) {
        if (t.length < 2 || t[1].length() != 1 || allowed.indexOf(t[1].charAt(0)) < 0) return old;
        return t[1].charAt(0);
    }

    private static double norm(double a) {
        double r = a % (2 * Math.PI);
        return r < 0 ? r + 2 * Math.PI : r;
    }

    private static String real(double d) {
        return String.format(Locale.ROOT, "%.6f", d);
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Runs the stand-in on its own: java ... StandInInstrument [address]. */
    public static void main(String[] args) throws Exception {
        StandInInstrument s = new StandInInstrument(args.length > 0 ? args[0] : DEFAULT_ADDRESS);
        System.out.println("WLAN instrument stand-in on " + s.address() + " (TCP " + CMD_PORT + "/" + EVT_PORT
                + ", UDP who " + WHO_PORT + "); Ctrl-C ends it");
        Thread.currentThread().join();
    }
}
