/*
 * Stand-in for the native library huey: the one in-memory DLNA network behind the Robolectric
 * shadows of DlnaJni, DlnaDmcJni, DlnaDmsJni, DlnaDmrJni, IrccipJni and SemcResUtil.getMetaData.
 * It reads stubs/data/network.json (media servers with their content trees, renderers, the
 * clients that reach the phone's own devices), serves stubs/data/media on a loopback HTTP server
 * (HueyHttpServer) and answers through the callbacks the Java side registers: device lists through
 * DeviceListCallback, browse and search rows through DbAccessCallback. Renderer AVTransport,
 * RenderingControl and Party state lives in HueyRenderer, the phone's DMS/DMR/IRCC state in
 * HueyLocalDevice, the content directory in HueyCds.
 *
 * Tests and the start runner use the static API: leave(udn) / join(udn) make a device leave or
 * join the network (a device marked "present": false in the data file is off it until it joins),
 * reset() restores the data file's state (Robolectric keeps this class's state for all tests of a
 * sandbox, so a test that changes the network calls it before and after),
 * baseUrl() is the HTTP server's root, queueAccess(...) lets a client reach the phone's
 * DMS/DMR/IRCC, setModel(...) makes a media server answer with another maker and model (until
 * reset()), controlRenderer(...) lets a control point drive the phone's renderer.
 */
package com.draratro.huey.dlna;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
public final class HueyNetwork {
    static final int DEVICE_STATE_ONLINE = 1;
    static final int DEVICE_STATE_OFFLINE = 2;
    static final int DEVICE_ERROR_CODE_NONE = -1;

    static final String SERVICE_CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    static final String SERVICE_CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    static final String SERVICE_AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String SERVICE_RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String SERVICE_PARTY = "urn:schemas-sony-com:service:Party:1";

    private static HueyHttpServer sHttp;
    private static HueyNetwork sNet;

    /** One device on the network: a media server or a renderer. */
    static final class Device {
        boolean server;
        String udn, friendlyName, manufacturer, manufacturerUrl, modelName, modelNumber,
                modelDescription, serialNumber, mac, dlnaDoc, maxBgmCount;
        String iconFile, iconMime;
        /** A server's video, music and photo root containers ("" when the data names none). */
        String videoRoot, musicRoot, photoRoot;
        int iconWidth, iconHeight, iconDepth;
        String[] protocols;
        boolean party;
        boolean present = true;
        /** Announced at least once: only such a device is listed as offline when it leaves. */
        boolean seen;
        HueyCds.Node root;
        int systemUpdateId = 1;
        HueyRenderer renderer;

        String deviceType() {
            return server ? "urn:schemas-upnp-org:device:MediaServer:1"
                    : "urn:schemas-upnp-org:device:MediaRenderer:1";
        }

        String[] services() {
            List<String> l = new ArrayList<String>();
            if (server) {
                l.add(SERVICE_CDS);
                l.add(SERVICE_CM);
            } else {
                l.add(SERVICE_RC);
                l.add(SERVICE_CM);
                l.add(SERVICE_AVT);
                if (party) {
                    l.add(SERVICE_PARTY);
                }
            }
            return l.toArray(new String[0]);
        }
    }

    final File mDataDir;
    final String mHost = "127.0.0.1";
    final int mPort;
    final List<Device> mDevices = new ArrayList<Device>();
    final List<Map<String, Object>> mClients = new ArrayList<Map<String, Object>>();

    // control point state
    int mCpRunning;
    Object mCpCallback;
    DbAccessCallback mDb;
    String mDbPath;
    String mSelectedServer;
    boolean mMaskOffline = true;
    final Map<String, String> mProperties = new LinkedHashMap<String, String>();
    int mLastError;
    String mLastErrorMsg = "";
    Device[] mPublishedDms = new Device[0];
    Device[] mPublishedDmr = new Device[0];
    boolean mDmsDirty = true;
    boolean mDmrDirty = true;

    // the phone's own devices
    final HueyLocalDevice mDms = new HueyLocalDevice("DMS");
    final HueyLocalDevice mDmr = new HueyLocalDevice("DMR");
    final HueyLocalDevice mIrcc = new HueyLocalDevice("IRCC");

    private HueyNetwork(File dataDir, int port) throws IOException, JSONException {
        mDataDir = dataDir;
        mPort = port;
        JSONObject json = new JSONObject(new String(
                Files.readAllBytes(new File(dataDir, "network.json").toPath()), StandardCharsets.UTF_8));
        JSONArray servers = json.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            mDevices.add(device(servers.getJSONObject(i), true));
        }
        JSONArray renderers = json.getJSONArray("renderers");
        for (int i = 0; i < renderers.length(); i++) {
            mDevices.add(device(renderers.getJSONObject(i), false));
        }
        JSONObject local = json.optJSONObject("local");
        JSONArray clients = local == null ? null : local.optJSONArray("clients");
        for (int i = 0; clients != null && i < clients.length(); i++) {
            JSONObject c = clients.getJSONObject(i);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("mac", c.getString("mac"));
            m.put("ip", c.getString("ip"));
            m.put("name", c.optString("name"));
            m.put("avClientInfo", c.optString("avClientInfo"));
            m.put("mode", c.optInt("mode", ClientInfo.ACCESS_MODE_PENDING));
            mClients.add(m);
        }
        for (HueyLocalDevice d : new HueyLocalDevice[] { mDms, mDmr, mIrcc }) {
            for (Map<String, Object> c : mClients) {
                d.addClient(new ClientInfo((Integer) c.get("mode"), (String) c.get("mac"),
                        (String) c.get("ip"), (String) c.get("name"), (String) c.get("avClientInfo")));
            }
        }
    }

    private Device device(JSONObject o, boolean server) throws JSONException {
        Device d = new Device();
        d.server = server;
        d.udn = o.getString("udn");
        d.friendlyName = o.getString("friendlyName");
        d.manufacturer = o.optString("manufacturer");
        d.manufacturerUrl = o.optString("manufacturerUrl");
        d.modelName = o.optString("modelName");
        d.modelNumber = o.optString("modelNumber");
        d.modelDescription = o.optString("modelDescription");
        d.serialNumber = o.optString("serialNumber");
        d.mac = o.optString("mac");
        d.dlnaDoc = o.optString("dlnaDoc");
        d.maxBgmCount = o.optString("maxBgmCount");
        d.videoRoot = o.optString("videoRoot");
        d.musicRoot = o.optString("musicRoot");
        d.photoRoot = o.optString("photoRoot");
        JSONObject icon = o.optJSONObject("icon");
        if (icon != null) {
            d.iconFile = icon.getString("file");
            d.iconMime = icon.optString("mime", mimeOf(d.iconFile));
            d.iconWidth = icon.optInt("width");
            d.iconHeight = icon.optInt("height");
            d.iconDepth = icon.optInt("depth", 24);
        }
        JSONArray p = o.getJSONArray(server ? "source" : "sink");
        d.protocols = new String[p.length()];
        for (int i = 0; i < p.length(); i++) {
            d.protocols[i] = expand(p.getString(i));
        }
        d.party = o.optBoolean("party");
        d.present = o.optBoolean("present", true);
        d.seen = d.present;
        if (server) {
            d.root = HueyCds.node(this, o.getJSONObject("root"), "-1");
        } else {
            d.renderer = new HueyRenderer(this, d.udn, o.optInt("volume", 50),
                    o.optInt("singerCapability", 1));
        }
        return d;
    }

    String expand(String s) {
        return s.replace("{base}", baseUrlOf()).replace("{host}", mHost)
                .replace("{port}", String.valueOf(mPort));
    }

    String baseUrlOf() {
        return "http://" + mHost + ":" + mPort;
    }

    String mediaUrl(String file) {
        return baseUrlOf() + "/media/" + file;
    }

    static synchronized HueyNetwork get() {
        if (sNet == null) {
            File dir = dataDir();
            try {
                if (sHttp == null) {
                    sHttp = new HueyHttpServer(new File(dir, "media"));
                }
                sNet = new HueyNetwork(dir, sHttp.getPort());
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("huey stand-in: cannot read " + dir, e);
            }
        }
        return sNet;
    }

    private static File dataDir() {
        String d = System.getProperty("huey.data");
        if (d != null) {
            return new File(d);
        }
        File f = new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/data");
        return f;
    }

    // ------------------------------------------------------------------ static API

    /**
     * Puts the network back as in the data file: devices present as it marks them, renderers
     * idle, control points stopped, the phone's devices stopped. What the app registered once per
     * process (the database callback and directory, the device list callback) stays.
     */
    public static synchronized void reset() {
        HueyNetwork old = sNet;
        sNet = null;
        if (old != null) {
            HueyNetwork n = get();
            synchronized (old) {
                n.mDb = old.mDb;
                n.mDbPath = old.mDbPath;
                n.mCpCallback = old.mCpCallback;
            }
        }
    }

    /** The loopback HTTP server's root, e.g. http://127.0.0.1:40123 */
    public static String baseUrl() {
        return get().baseUrlOf();
    }

    /** The device leaves the network (byebye): control points see it go. */
    public static void leave(String udn) {
        get().setPresent(udn, false);
    }

    /** The device joins the network again (alive). */
    public static void join(String udn) {
        get().setPresent(udn, true);
    }

    /** The media server answers with this manufacturer and model name until reset(). */
    public static void setModel(String udn, String manufacturer, String modelName) {
        HueyNetwork n = get();
        Device d = n.find(udn, true);
        if (d == null) {
            throw new IllegalArgumentException("no such server in network.json: " + udn);
        }
        synchronized (n) {
            d.manufacturer = manufacturer;
            d.modelName = modelName;
        }
    }

    /** The current AVTransport state of a renderer (TransportInfo.TRANSPORT_STATE_*). */
    public static int transportState(String rendererUdn) {
        HueyNetwork n = get();
        Device d = n.find(rendererUdn, false);
        if (d == null) {
            return -1;
        }
        synchronized (n) {
            return d.renderer.transportState();
        }
    }

    /**
     * A client on the network reaches the phone's device ("DMS", "DMR" or "IRCC"): the next
     * access-check wait hands it to the registered access-check callback.
     */
    public static void queueAccess(String device, String mac, String ip, String method, String uri) {
        HueyNetwork n = get();
        HueyLocalDevice d = "DMR".equals(device) ? n.mDmr : "IRCC".equals(device) ? n.mIrcc : n.mDms;
        d.queueAccess(mac, ip, method, uri);
    }

    /**
     * A control point on the network calls an AVTransport action of the phone's renderer, instance
     * 0: "SetAVTransportURI" (URI, optional metadata), "Play", "Pause", "Seek" (REL_TIME target
     * "H:MM:SS[.F]"), "Stop". As the native library does, an action thread hands it to the renderer
     * callback that DlnaDmrService registered (the content type of a new URI from its server's
     * HEAD answer); when the callback answers 0, the renderer takes its transport state (and the
     * new URI) from the callback. The future gives the callback's answer, -1 without a callback.
     */
    public static Future<Integer> controlRenderer(final String action, final String... args) {
        final HueyNetwork n = get();
        FutureTask<Integer> task = new FutureTask<Integer>(() -> n.rendererAction(action, args));
        Thread t = new Thread(task, "huey-dmr-" + action);
        t.setDaemon(true);
        t.start();
        return task;
    }

    private int rendererAction(String action, String[] args) throws IOException {
        Object cb;
        synchronized (mDmr) {
            cb = mDmr.mCallbacks.get("renderer");
        }
        if (cb == null) {
            return -1;
        }
        int answer;
        if (action.equals("SetAVTransportURI")) {
            HttpURLConnection head = (HttpURLConnection) new URL(args[0]).openConnection();
            head.setRequestMethod("HEAD");
            String type = head.getContentType();
            head.disconnect();
            answer = HueyJni.callInt(cb, "setDataSource", 0, args[0], args.length > 1 ? args[1] : "", type);
        } else if (action.equals("Play")) {
            answer = HueyJni.callInt(cb, "start", 0, "1");
        } else if (action.equals("Pause")) {
            answer = HueyJni.callInt(cb, "pause", 0);
        } else if (action.equals("Seek")) {
            double seconds = 0;
            for (String part : args[0].split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            answer = HueyJni.callInt(cb, "seekTo", 0, (int) (seconds * 1000));
        } else if (action.equals("Stop")) {
            answer = HueyJni.callInt(cb, "stop", 0);
        } else {
            throw new IllegalArgumentException("huey stand-in: no AVTransport action " + action);
        }
        if (answer == 0) {
            int state = HueyJni.callInt(cb, "getState", 0);
            synchronized (mDmr) {
                if (action.equals("SetAVTransportURI")) {
                    mDmr.mValues.put("AVTransportURI", args[0]);
                }
                mDmr.mValues.put("TransportState", ShadowDlnaDmrJni.STATES[state]);
            }
        }
        return answer;
    }

    // ------------------------------------------------------------------ devices

    synchronized Device find(String udn, boolean server) {
        for (Device d : mDevices) {
            if (d.server == server && d.udn.equalsIgnoreCase(udn)) {
                return d;
            }
        }
        return null;
    }

    /** A device that answers: known and on the network. */
    synchronized Device reach(String udn, boolean server) {
        Device d = udn == null ? null : find(udn, server);
        if (d == null || !d.present) {
            setError(2104, "Device not reachable: " + udn);
            return null;
        }
        return d;
    }

    private void setPresent(String udn, boolean present) {
        Object cb;
        synchronized (this) {
            boolean found = false;
            for (Device d : mDevices) {
                if (d.udn.equalsIgnoreCase(udn)) {
                    d.present = present;
                    d.seen |= present;
                    found = true;
                    if (d.server) {
                        mDmsDirty = true;
                    } else {
                        mDmrDirty = true;
                    }
                }
            }
            if (!found) {
                throw new IllegalArgumentException("no such device in network.json: " + udn);
            }
            cb = mCpCallback;
        }
        if (cb != null) {
            updateList(true, cb, false);
            updateList(false, cb, false);
        }
    }

    synchronized void setError(int code, String msg) {
        mLastError = code;
        mLastErrorMsg = msg == null ? "" : msg;
    }

    synchronized void clearError() {
        mLastError = 0;
        mLastErrorMsg = "";
    }

    private synchronized Device[] currentList(boolean dms) {
        List<Device> l = new ArrayList<Device>();
        if ((mCpRunning & (dms ? UpnpServiceCp.DMS_CP : UpnpServiceCp.DMR_CP)) != 0) {
            for (Device d : mDevices) {
                if (d.server == dms && (d.present || (d.seen && !mMaskOffline))) {
                    l.add(d);
                }
            }
        }
        return l.toArray(new Device[0]);
    }

    synchronized Device published(boolean dms, int index) {
        Device[] list = dms ? mPublishedDms : mPublishedDmr;
        return index >= 0 && index < list.length ? list[index] : null;
    }

    /**
     * Publishes the device list of one control point type through the DeviceListCallback when it
     * changed, when forced, or when the last notify reached no cursor (it returned 0).
     */
    int updateList(boolean dms, Object cb, boolean force) {
        Device[] list;
        int[] states;
        synchronized (this) {
            list = currentList(dms);
            Device[] old = dms ? mPublishedDms : mPublishedDmr;
            boolean dirty = dms ? mDmsDirty : mDmrDirty;
            if (!force && !dirty && java.util.Arrays.equals(old, list)) {
                return 0;
            }
            if (dms) {
                mPublishedDms = list;
                mDmsDirty = false;
            } else {
                mPublishedDmr = list;
                mDmrDirty = false;
            }
            states = new int[list.length];
            for (int i = 0; i < list.length; i++) {
                states[i] = list[i].present ? DEVICE_STATE_ONLINE : DEVICE_STATE_OFFLINE;
            }
        }
        return notifyList(dms, cb, list, states);
    }

    /** Sends a list (possibly empty) to the callback outside the network lock. */
    int notifyList(boolean dms, Object cb, Device[] list, int[] states) {
        String[] fn = new String[list.length];
        String[] udn = new String[list.length];
        int[] err = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            fn[i] = list[i].friendlyName;
            udn[i] = list[i].udn;
            err[i] = list[i].present ? DEVICE_ERROR_CODE_NONE : UpnpServiceCp.DEVICE_ERROR_CODE_NO_RESPONSE;
        }
        DeviceListCallback c = (DeviceListCallback) cb;
        int ret = dms ? c.notifyDmsListChanged(list.length, fn, udn, states, err)
                : c.notifyDmrListChanged(list.length, fn, udn, states, err);
        if (ret == 0 && list.length > 0) {
            synchronized (this) {
                if (dms) {
                    mDmsDirty = true;
                } else {
                    mDmrDirty = true;
                }
            }
        }
        return ret;
    }

    void clearAndRefresh(boolean dms, Object cb) {
        synchronized (this) {
            if (dms) {
                mPublishedDms = new Device[0];
            } else {
                mPublishedDmr = new Device[0];
            }
        }
        notifyList(dms, cb, new Device[0], new int[0]);
        updateList(dms, cb, true);
    }

    /**
     * ioctl 1: start (0x4000|type) or stop (0x8000|type) control points; a control point whose
     * running state changes announces its list at once, one already in that state does nothing.
     */
    int controlPoint(int arg) {
        int type = arg & 0x3;
        Object cb;
        synchronized (this) {
            int was = mCpRunning;
            if ((arg & UpnpServiceCp.IOCTL_START_CONTROL_POINT) != 0) {
                mCpRunning |= type;
            } else if ((arg & UpnpServiceCp.IOCTL_STOP_CONTROL_POINT) != 0) {
                mCpRunning &= ~type;
            } else {
                setError(402, "Invalid Args");
                return -1;
            }
            type &= was ^ mCpRunning;
            mDmsDirty |= (type & UpnpServiceCp.DMS_CP) != 0;
            mDmrDirty |= (type & UpnpServiceCp.DMR_CP) != 0;
            cb = mCpCallback;
        }
        if (cb != null) {
            if ((type & UpnpServiceCp.DMS_CP) != 0) {
                updateList(true, cb, false);
            }
            if ((type & UpnpServiceCp.DMR_CP) != 0) {
                updateList(false, cb, false);
            }
        }
        return 0;
    }

    static String mimeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (n.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
