/*
 * An abstract base for a renderer's playback controller: subclasses supply the playback
 * primitives, and this class turns request broadcasts into calls on them and broadcasts a
 * response. The response echoes the command, instance id and transaction id, plus a result extra
 * for query commands. It also keeps a set of registered DmrPlayerService objects and fans out
 * state changes, errors, track changes and completions to each of them while holding that set's
 * lock. A static category field is shared by every instance and is updated on each dispatched
 * request. parseDidlLiteXml and getNodeValuesByTagName let subclasses pull text out of metadata
 * XML.
 */
package com.draratro.huey.dlna.dmr.player;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DmrController {

    public static final String TAG = "Huey";

    /**
     * dispatchIntent reads requests sent with the request action and always replies with the
     * response action.
     */
    public static final String ACTION_REQUEST = "com.draratro.huey.dlna.dmr.REQUEST";
    public static final String ACTION_RESPONSE = "com.draratro.huey.dlna.dmr.RESPONSE";

    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_LEFT_VOLUME = "leftVolume";
    public static final String EXTRA_METADATA = "metadata";
    public static final String EXTRA_MUTE = "mute";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_RIGHT_VOLUME = "eightVolume";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_TRANSACTION_ID = "transactionId";
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_VOLUME = "volume";
    public static final String EXTRA_PLAYSPEED = "playSpeed";
    public static final String EXTRA_INSTANCE_ID = "instanceId";

    /**
     * Values for the "which" extra of getVolume; a request without it reads the left channel.
     */
    public static final int WHICH_LEFT_VOLUME  = 0;
    public static final int WHICH_RIGHT_VOLUME = 1;

    /**
     * The errno passed to error() when parseDidlLiteXml cannot parse the metadata.
     */
    public static final int ERROR_PARSE_METADATA = 1;

    /**
     * Bit flags meant to be ORed into getPlayerCapabilities, so play plus pause is 0x08 | 0x10 =
     * 0x18; SUPPORT_ALL sets all 32 bits.
     */
    public static final int SUPPORT_ALL                = 0xffffffff;
    public static final int SUPPORT_SETDATASOURCE      = 0x00000001;
    public static final int SUPPORT_SETNEXTDATASOURCE  = 0x00000002;
    public static final int SUPPORT_STOP               = 0x00000004;
    public static final int SUPPORT_PLAY               = 0x00000008;
    public static final int SUPPORT_PAUSE              = 0x00000010;
    public static final int SUPPORT_SEEKTO             = 0x00000020;
    public static final int SUPPORT_GETCURRENTPOSITION = 0x00000040;
    public static final int SUPPORT_GETSTATE           = 0x00000080;
    public static final int SUPPORT_SETVOLUME          = 0x00000100;
    public static final int SUPPORT_GETVOLUME          = 0x00000200;
    public static final int SUPPORT_SETMUTE            = 0x00000800;
    public static final int SUPPORT_GETMUTE            = 0x00000400;

    public static final String ACTION_DMR_PLAYER        = "com.draratro.huey.dlna.dmr.player";
    public static final String CATEGORY_PLAYER_AUDIO    = "com.draratro.huey.dlna.dmr.audio";
    public static final String CATEGORY_PLAYER_PHOTO    = "com.draratro.huey.dlna.dmr.photo";
    public static final String CATEGORY_PLAYER_VIDEO    = "com.draratro.huey.dlna.dmr.video";

    /**
     * The values grabController takes; -1 means no category has been grabbed yet.
     */
    public static final int CATEGORY_UNKNOWN = -1;
    public static final int CATEGORY_PHOTO = 0;
    public static final int CATEGORY_AUDIO = 1;
    public static final int CATEGORY_VIDEO = 2;

    /**
     * Static, so one value is shared by every controller in the process.
     */
    private static int sCategory = CATEGORY_UNKNOWN;

    protected DmrPlayer mActivity;
    protected Context mContext;
    protected int mState = 6;
    /**
     * Passed with every notification to registered services so they can route it to the callbacks
     * for this id; it stays 0 unless a subclass assigns it.
     */
    protected int mInstanceId;

    // Registerd services.
    private final HashSet<DmrPlayerService> mServiceList = new HashSet<DmrPlayerService>();

    /**
     * Only subclasses can construct a controller.
     */
    protected DmrController() {}

    public static DmrController getInstance(int iid) {
        return null;
    }

    /**
     * Picks a branch from the command's first character, then matches the full name
     * case-insensitively; a name that matches nothing still gets a response, just without a result
     * extra. Action commands such as play or stop add nothing beyond the echoed extras.
     */
    public void dispatchIntent(Context context, Intent intent) {
        setContext(context);
        String command = intent.getStringExtra(EXTRA_COMMAND);
        long tid = intent.getLongExtra(EXTRA_TRANSACTION_ID, 0);

        // Runs for every request, whatever its command, so the shared category becomes photo
        // before any command is handled.
        grabController(DmrController.CATEGORY_PHOTO);

        Intent res = new Intent(ACTION_RESPONSE);
        // Echoed back as a long; a request without it answers with instance id 0.
        res.putExtra(EXTRA_INSTANCE_ID, intent.getLongExtra(EXTRA_INSTANCE_ID, 0));
        res.putExtra(EXTRA_COMMAND, command);

        Log.d(TAG, "request: " + command);
        // The check comes after grabController, so even an empty request changes the category, but
        // it gets no response broadcast.
        if (command == null || command.length() == 0) {
            Log.e(TAG, "dispatchIntent: empty command");
            return;
        }

        switch (command.charAt(0)) {
        case 'a':
            if (command.equalsIgnoreCase("availablePlaySpeed")) {
                res.putExtra(EXTRA_PLAYSPEED, availablePlaySpeed());
            }
            break;

        case 'g':
            if (command.equalsIgnoreCase("getPosition")) {
                res.putExtra(EXTRA_POSITION, getCurrentPosition());
                break;
            }
            if (command.equalsIgnoreCase("getMute")) {
                res.putExtra(EXTRA_MUTE, getMute());
                break;
            }
            if (command.equalsIgnoreCase("getState")) {
                res.putExtra(EXTRA_STATE, getState());
                break;
            }

            if (command.equalsIgnoreCase("getVolume")) {
                // Without a "which" extra this reads WHICH_LEFT_VOLUME.
                res.putExtra(EXTRA_VOLUME,
                        getVolume(intent.getIntExtra("which", WHICH_LEFT_VOLUME)));
            }
            break;

        case 'p':
            if (command.equalsIgnoreCase("play")) {
                play();
                break;
            }

            if (command.equalsIgnoreCase("pause")) {
                pause();
            }
            break;

        case 's':
            if (command.equalsIgnoreCase("setDataSource")) {
                // A missing uri or metadata extra arrives here as null.
                setDataSource(
                        intent.getStringExtra(EXTRA_URI),
                        intent.getStringExtra(EXTRA_METADATA));
                break;
            }

            if (command.equalsIgnoreCase("setNextDataSource")) {
                setNextDataSource(
                    intent.getStringExtra(EXTRA_URI),
                    intent.getStringExtra(EXTRA_METADATA)
                    );
                break;
            }

            if (command.equalsIgnoreCase("stop")) {
                stop();
                break;
            }

            if (command.equalsIgnoreCase("seekTo")) {
                // A missing position seeks to 0.
                seekTo(intent.getIntExtra(EXTRA_POSITION, 0));
                break;
            }

            if (command.equalsIgnoreCase("setMute")) {
                setMute(intent.getBooleanExtra(EXTRA_MUTE, false));
                break;
            }

            if (command.equalsIgnoreCase("setVolume")) {
                // A missing volume extra defaults to full level, 1.0f, for that channel.
                float lv = intent.getFloatExtra(EXTRA_LEFT_VOLUME, 1.0f);
                float rv = intent.getFloatExtra(EXTRA_RIGHT_VOLUME, 1.0f);
                setVolume(lv, rv);
                break;
            }

            if (command.equalsIgnoreCase("setPlaySpeed")) {
                // With the base setPlaySpeed, "1" answers 0 and any other value, including a
                // missing one, answers -1.
                res.putExtra(EXTRA_PLAYSPEED,
                       setPlaySpeed(intent.getStringExtra(EXTRA_PLAYSPEED)));
            }
            break;

        default:
            break;
        }

        // Added last, so every response that is sent carries the caller's transaction id (0 if
        // absent) to pair it with its request.
        res.putExtra(EXTRA_TRANSACTION_ID, tid);
        context.sendBroadcast(res);
    }

    /**
     * Setting the category already held does nothing; otherwise the change is logged and stored in
     * the shared static field.
     */
    public synchronized void grabController(int category) {
        if (sCategory != category) {
            if (sCategory != CATEGORY_UNKNOWN) {
                // No action is taken for the previously held category.
            }
            Log.d(TAG, "grabController: " + sCategory + " -> " + category);
            sCategory = category;
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setActivity(DmrPlayer activity) {
        mActivity = activity;
    }

    /**
     * Protected, yet DmrPlayerService reaches it because both classes share a package.
     */
    protected int getState() {
        return mState;
    }

    /**
     * Services are notified only when the value actually changes, so repeating a state sends
     * nothing; the yield lets other threads run after the fan-out.
     */
    protected void setState(int state) {
        if (mState != state) {
            mState = state;
            synchronized(mServiceList) {
                Iterator<DmrPlayerService> iter = mServiceList.iterator();
                while(iter.hasNext()){
                    DmrPlayerService s = iter.next();
                    s.state(mInstanceId, state);
                }
            }
            Thread.yield();
        }
    }

    /**
     * The abstract methods below are the playback primitives a concrete controller supplies;
     * dispatchIntent and the binder in DmrPlayerService both call them directly.
     */
    abstract public int getCurrentPosition();

    abstract public float getVolume(int which);

    abstract public boolean getMute();

    abstract public void pause();

    abstract public void play();

    abstract public void seekTo(int msec);

    abstract public void setDataSource(String uri, String metadata);

    abstract public void setNextDataSource(String uri, String metadata);

    abstract public void setMute(boolean mute);

    abstract public void setVolume(float leftVolume, float rightVolume);

    abstract public void stop();

    /**
     * Expected to return an OR of the SUPPORT_ flags.
     */
    abstract public int getPlayerCapabilities();

    /**
     * The base answer is an empty string, which dispatchIntent and the binder pass through
     * unchanged.
     */
    protected String availablePlaySpeed() {
        return "";
    }

    /**
     * Only "1" (case-insensitively) returns 0; every other value, null included, returns -1,
     * because "1".equalsIgnoreCase(null) is false.
     */
    protected int setPlaySpeed(String speed) {
        return ("1".equalsIgnoreCase(speed)) ? 0 : -1;
    }

    /**
     * Returns null for null metadata or for any parse failure, and reports a failure to the
     * registered services with ERROR_PARSE_METADATA before returning.
     */
    protected Document parseDidlLiteXml(String metadata) {
        if (metadata == null) {
            return null;
        }

        DocumentBuilderFactory mFactory = DocumentBuilderFactory.newInstance();
        try {
            // Asks the parser to reject any document containing a DOCTYPE declaration; a parser
            // that doesn't know the feature throws, and parsing then goes ahead without it.
            mFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ex) {
            // feature not supported by this parser
        }
        // Entity references are kept as nodes instead of being replaced by their text.
        mFactory.setExpandEntityReferences(false);
        Document document = null;
        try {
            document = mFactory.newDocumentBuilder().parse(
                new ByteArrayInputStream(metadata.getBytes("UTF-8")));
        } catch (Exception ex) {
            // Any exception type lands here, including an unsupported encoding, and its message
            // may be null.
            error(TAG, ERROR_PARSE_METADATA, ex.getMessage());
            // invalid xml document; will be ignored.
        }
        return document;
    }

    /**
     * Concatenates text depth-first, so <a>x<b>y</b></a> gives "xy". A null node, or any type
     * other than element, text or CDATA, yields null.
     */
    private static String getTextValue(Node n) {
        String s = null;
        if (n != null) {
            int type = n.getNodeType();
            switch(type) {
            case Node.ELEMENT_NODE:
                NodeList list = n.getChildNodes();
                StringBuffer buffer = new StringBuffer();
                for(int i = 0, len = list.getLength(); i < len; i++) {
                    String v = getTextValue(list.item(i));
                    if (v != null) {
                        buffer.append(v);
                    }
                }
                s = buffer.toString();
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                s = n.getNodeValue();
                break;
            }
        }
        return s;
    }

    /**
     * Returns null, not an empty array, for a null document, a null tag name or no matches;
     * otherwise one string per matching element in document order. The factory is not namespace
     * aware by default, so a prefixed tag such as "upnp:class" must be passed with its prefix.
     */
    public static String[] getNodeValuesByTagName(Document doc, String tagName) {
        String[] uris = null;
        if (doc != null && tagName != null) {
            NodeList nlist = doc.getElementsByTagName(tagName);
            int len = nlist.getLength();
            if (len != 0) {
                uris = new String[len];
                for(int i = 0; i < len; i++) {
                    uris[i] = getTextValue(nlist.item(i));
                }
            }
        }
        return uris;
    }

    /**
     * The tag only chooses the log tag; each registered service receives this controller's
     * instance id with the errno and message.
     */
    public void error(String tag, int errno, String msg) {
        Log.e(tag, "error: " + msg);
        synchronized(mServiceList) {
            Iterator<DmrPlayerService> iter = mServiceList.iterator();
            while(iter.hasNext()){
                DmrPlayerService s = iter.next();
                s.error(mInstanceId, errno, msg);
            }
        }
    }

    /**
     * Tells each registered service, with this instance id, which uri is now current.
     */
    public void change(String uri) {
        Log.d(TAG, "change: " + uri);
        synchronized(mServiceList) {
            Iterator<DmrPlayerService> iter = mServiceList.iterator();
            while(iter.hasNext()){
                DmrPlayerService s = iter.next();
                s.change(mInstanceId, uri);
            }
        }
    }

    /**
     * Tells each registered service, with this instance id, that the uri has finished.
     */
    public void completion(String uri) {
        Log.d(TAG, "completion: " + uri);
        synchronized(mServiceList) {
            Iterator<DmrPlayerService> iter = mServiceList.iterator();
            while(iter.hasNext()){
                DmrPlayerService s = iter.next();
                s.completion(mInstanceId, uri);
            }
        }
    }

    /**
     * Null is ignored, and because the list is a set, registering the same service twice keeps one
     * entry.
     */
    public void registerService(DmrPlayerService service) {
        if (service != null) {
            synchronized(mServiceList) {
                mServiceList.add(service);
            }
        }
    }

    /**
     * Null or unknown services are ignored.
     */
    public void unregisterService(DmrPlayerService service) {
        if (service != null) {
            synchronized(mServiceList) {
                mServiceList.remove(service);
            }
        }
    }
}
