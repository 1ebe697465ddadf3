/*
 * Controls a party session on a remote renderer by sending SOAP actions through an IUpnpServiceCp.
 * create stores the service in a static field and probes the renderer with CHECK_SERVICE_EXIST. It
 * returns an instance bound to the renderer UDN only when that call returns 0. Every later call
 * follows one pattern: fill an input string array, size an output array to the number of values
 * expected, call callSoapAction, then parse the outputs into a state object, a session id or a
 * return code. start yields the session id that entry, leave and abort take, and listener lists
 * travel as comma-joined strings through toCsv and toStringList.
 */
package com.draratro.huey.dlna;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * PARTYの制御を行うクラスです。<br>
 * インスタンスの作成は{@link #create(Context, IUpnpServiceCp, String)}にのみ提供されます。
 */
public final class DlnaDmcParty {

    /**
     * SONG種別。<br>
     * @see PartyDeviceState#getPartySong()
     */
    public static enum PartySong {
        /**
         * PUBLIC SONG。
         */
        PUBLIC,

        /**
         * PROTECTED SONG。
         */
        PROTECTED,

        /**
         * PRIVATE SONG。
         */
        PRIVATE,
    }

    /**
     * PARTYモード。<br>
     * @see PartyDeviceState#getPartyMode()
     */
    public static enum PartyMode {
        /**
         * IDLE(リスナーはいないけど、予約してなければ歌える状態)。
         */
        IDLE,

        /**
         * PARTY(PARTYしている)。
         */
        PARTY,

        /**
         * LINK。
         */
        LINK
    }

    /**
     * PARTY状態。<br>
     * @see PartyDeviceState#getPartyState()
     */
    public static enum PartyState {
        /**
         * NOT READY(予約待ち)。
         */
        NOT_READY,

        /**
         * IDLE(リスナーはいないけど、予約が無ければ歌える)。
         */
        IDLE,

        /**
         * START SINGING(歌ってる予約入れてる)。
         */
        START_SINGING,

        /**
         * ABORT SINGING(歌えてない予約入れてる)。
         */
        ABORT_SINGING,

        /**
         * SINGING(歌ってる)。
         */
        SINGING,

        /**
         * LISTENING(歌えないおとなしくしてる)。
         */
        LISTENING
    }

    /**
     * PARTYデバイス情報を表すクラスです。<br>
     */
    public class PartyDeviceInfo {
        /**
         * Filled only by getDeviceInfo from the first X_GetDeviceInfo output, parsed as an int;
         * there is no setter, so only the enclosing class writes it.
         */
        private int mSingerCapability;
        private int mTransportPort;

        /**
         * SINGER CAPABILITYを取得します。<br>
         * @return SINGER CAPABILITY.
         */
        public final int getSingerCapability() {
            return mSingerCapability;
        }

        /**
         * TRANSPORT PORTを取得します。<br>
         * @return TRANSPORT PORT.
         */
        public final int getTransportPort() {
            return mTransportPort;
        }
    }

    /**
     * PARTY状態を表すクラスです。<br>
     */
    public class PartyDeviceState {
        /**
         * Set by getState through PartyState.valueOf on the first output; a reply naming no
         * constant makes getState return null instead of an object.
         */
        private PartyState mPartyState;
        private PartyMode mPartyMode;
        private PartySong mPartySong;
        private String mSessionId;
        /**
         * Parsed from the fifth output independently of mListenerList, so nothing here ties this
         * number to the list size.
         */
        private int mNumberOfListeners;
        /**
         * Built by toStringList from a comma-joined string; an empty reply gives a one-element
         * list holding an empty string, and getListenerList returns this same ArrayList, not a
         * copy.
         */
        private List<String> mListenerList;
        private String mSingerUuid;
        private String mSingerSessionId;

        /**
         * STATEを取得します。<br>
         * @return STATE.
         */
        public final PartyState getPartyState() {
            return mPartyState;
        }

        /**
         * MODEを取得します。<br>
         * @return MODE.
         */
        public final PartyMode getPartyMode() {
            return mPartyMode;
        }

        /**
         * SONG MODEを取得します。<br>
         * @return SONG MODE.
         */
        public final PartySong getPartySong() {
            return mPartySong;
        }

        /**
         * SESSION IDを取得します。<br>
         * @return SESSION ID.
         */
        public final String getSessionId() {
            return mSessionId;
        }

        /**
         * LISTENER NUMBERを取得します。<br>
         * @return LISTENER NUMBER.
         */
        public final int getNumberOfListeners() {
            return mNumberOfListeners;
        }

        /**
         * LISTENER LISTを取得します。<br>
         * @return LISTENER LIST.
         */
        public final List<String> getListenerList() {
            return mListenerList;
        }

        /**
         * SINGER UUIDを取得します。<br>
         * @return SINGER UUID.
         */
        public final String getSingerUuid() {
            return mSingerUuid;
        }

        /**
         * SINGER SESSION IDを取得します。<br>
         * @return SINGER SESSION ID.
         */
        public final String getSingerSessionId() {
            return mSingerSessionId;
        }
    }

    /**
     * PARTY機能を表すサービスタイプ定義です。<br>
     */
    public static final String SERVICE_TYPE =
        "urn:schemas-sony-com:service:Party";

    /**
     * messages: ログ出力で利用するTAG。
     */
    private static final String TAG = "Huey";

    /**
     * messages: Argument nullエラー.
     */
    private static final String EXCEPTION_MSG_NULL_ARGUMENT =
        "Argument is null.";

    /**
     * Reference to the UPnP service.
     */
    private static IUpnpServiceCp mService;

    /**
     * The UDN of DMR which providing (X_) Party service.
     */
    private String mDmrUDN;

    /**
     * Private so that instances come only from create, after the renderer has answered the service
     * check with 0.
     */
    private DlnaDmcParty(String DmrUDN) {
        mDmrUDN = DmrUDN;
    }

    /**
     * DlnaDmcPartyインスタンスを作成します。<br>
     * 対象のDMRまたはService プラグインインストールされていない場合は、
     * nullが返ります。<br>
     * @param context 必須。コンテキスト。
     * @param service 必須。UPnP service.
     * @param DmrUDN 必須。UPnP DMR UDN.
     * @return DlnaDmcPartyインスタンス、対象のDMRまたはService プラグイン
     *         インストールされていない場合は、nullが返ります。
     */
    public static DlnaDmcParty create(Context context, IUpnpServiceCp service,
        String DmrUDN) {
        DlnaDmcParty me = null;
        if ((context == null) || (service == null) || (DmrUDN == null)) {
            throw new IllegalArgumentException(EXCEPTION_MSG_NULL_ARGUMENT);
        }

        // Stored statically before the probe, so every existing instance uses this service from
        // now on, even if the probe then fails and null is returned.
        mService = service;

        try {
            // No input arguments and an empty output array: only the return code matters for this
            // existence probe.
            String inArgs[] = null;
            String outArgs[] = new String[0];

            int result;
            result = mService.callSoapAction(DmrUDN, SERVICE_TYPE,
                "CHECK_SERVICE_EXIST", inArgs, outArgs);

            // Any non-zero code leaves me null, so the caller gets null rather than an exception.
            if (result == 0) {
                me = new DlnaDmcParty(DmrUDN);
            }
        } catch (Exception e) {
            // try block内の処理が返す例外はすべてエラーと見なして、nullを返す
            Log.d(TAG, "create failed:", e);
            me = null;
        }

        return me;
    }

    /**
     * DMRの%%GET DEVICE INFO実行してPARTY Device情報を取得します。<br>
     * @return PARTY情報 PartyDeviceInfo。
     */
    public PartyDeviceInfo getDeviceInfo() {
        PartyDeviceInfo obj = null;

        try {
            String inArgs[] = null;
            // Two outputs are expected by position: singer capability first, then transport port,
            // both as decimal strings.
            String outArgs[] = new String[2];

            int result;
            result = mService.callSoapAction(mDmrUDN, SERVICE_TYPE,
                "X_GetDeviceInfo", inArgs, outArgs);

            if (result == 0) {
                obj = new PartyDeviceInfo();
                // Integer.parseInt throws on a non-numeric or null value; the catch then resets
                // obj, so a partly filled object is never returned.
                obj.mSingerCapability = Integer.parseInt(outArgs[0]);
                obj.mTransportPort = Integer.parseInt(outArgs[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * DMRの%%GET STATE実行してPARTY状態情報を取得します。<br>
     * @return PARTY状態 PartyDeviceState。
     */
    public PartyDeviceState getState() {
        PartyDeviceState obj = null;

        try {
            String inArgs[] = null;
            // Eight outputs map by position: state, mode, song, session id, listener count,
            // listener CSV, singer UUID, singer session id.
            String outArgs[] = new String[8];

            int result;
            result = mService.callSoapAction(mDmrUDN, SERVICE_TYPE,
                "X_GetState", inArgs, outArgs);

            if (result == 0) {
                obj = new PartyDeviceState();
                // Enum valueOf needs the exact constant name, e.g. "SINGING"; any other text, or
                // null, throws and getState returns null.
                obj.mPartyState = PartyState.valueOf(outArgs[0]);
                obj.mPartyMode = PartyMode.valueOf(outArgs[1]);
                obj.mPartySong = PartySong.valueOf(outArgs[2]);
                obj.mSessionId = outArgs[3];
                obj.mNumberOfListeners = Integer.parseInt(outArgs[4]);
                // toStringList dereferences its argument, so a null sixth output also ends in a
                // null result through the catch.
                obj.mListenerList = toStringList(outArgs[5]);
                obj.mSingerUuid = outArgs[6];
                obj.mSingerSessionId = outArgs[7];
            }
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * DMRで該当アクションを実行するためのAPIです。<br>
     * DMRの%%STARTを実行してPARTYを開始します。<br>
     * @param partyMode 必須。 PARTYモード、{@link PartyMode}を設定してください。
     * @param listenerList リスナーUUID一覧、最初にリスナーとして
     *                     呼ばれるUUIDをここにセットしてください。
     * @return SESSION ID、セッションIDが取得出来ない場合は、nullが返ります。
     */
    public String start(PartyMode partyMode, List<String> listenerList) {
        // Only partyMode is required; a null listenerList is sent as an empty string because toCsv
        // handles null.
        if (partyMode == null) {
            throw new IllegalArgumentException(EXCEPTION_MSG_NULL_ARGUMENT);
        }

        String sessionId = null;

        try {
            String inArgs[] = new String[2];
            String outArgs[] = new String[1];

            // The mode travels as its constant name, e.g. PartyMode.LINK becomes "LINK".
            inArgs[0] = partyMode.name();
            inArgs[1] = toCsv(listenerList);

            int result;
            result = mService.callSoapAction(mDmrUDN, SERVICE_TYPE, "X_Start",
                inArgs, outArgs);

            // On a non-zero code, or when an exception is caught, sessionId stays null, so both
            // cases look the same to the caller.
            if (result == 0) {
                sessionId = outArgs[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sessionId;
    }

    /**
     * DMRで該当アクションを実行するためのAPIです。<br>
     * DMRの%%ENTRYを実行して新しいリスナーをPARTYに加えます。<br>
     * @param sessionId 必須。 SESSION ID、{@link #start(PartyMode, List)}で取得した
     *                       SESSION IDセットしてください。
     * @param listenerList 必須。追加するUUID一覧。
     * @return アクションコード<br>
     *    <br>
     *          成功時は0。
     *    <br>
     *          失敗時はCallSoapActionのエラーコード、例外発生時は-1が返ります。
     */
    public int entry(String sessionId, List<String> listenerList) {
        if ((sessionId == null) || (listenerList == null)) {
            throw new IllegalArgumentException(EXCEPTION_MSG_NULL_ARGUMENT);
        }

        // -1 is the result only when callSoapAction throws; otherwise its own code is returned
        // unchanged, with 0 for success.
        int result = -1;

        try {
            String inArgs[] = new String[2];
            String outArgs[] = new String[0];

            inArgs[0] = sessionId;
            // An empty list is accepted and becomes an empty string; e.g. ["u1", "u2"] is sent as
            // "u1,u2".
            inArgs[1] = toCsv(listenerList);

            result = mService.callSoapAction(mDmrUDN, SERVICE_TYPE, "X_Entry",
                inArgs, outArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * DMRで該当アクションを実行するためのAPIです。<br>
     * DMRの%%LEAVEを実行してリスナーをPARTYから削除します。<br>
     * @param sessionId 必須。 SESSION ID、{@link #start(PartyMode, List)}で取得した
     *                       SESSION IDセットしてください。
     * @param listenerList 必須。削除するUUID一覧。
     * @return アクションコード<br>
     *    <br>
     *          成功時は0。
     *    <br>
     *          失敗時はCallSoapActionのエラーコード、例外発生時は-1が返ります。
     */
    public int leave(String sessionId, List<String> listenerList) {
        if ((sessionId == null) || (listenerList == null)) {
            throw new IllegalArgumentException(EXCEPTION_MSG_NULL_ARGUMENT);
        }

        int result = -1;

        try {
            String inArgs[] = new String[2];
            String outArgs[] = new String[0];

            inArgs[0] = sessionId;
            // Same encoding and error handling as entry; only the action name X_Leave differs.
            inArgs[1] = toCsv(listenerList);

            result = mService.callSoapAction(mDmrUDN, SERVICE_TYPE, "X_Leave",
                inArgs, outArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * DMRで該当アクションを実行するためのAPIです。<br>
     * DMRの%%ABORTを実行してSESSION IDが指すPARTYを削除します。<br>
     * @param sessionId 必須。 SESSION ID、{@link #start(PartyMode, List)}で取得した
     *                       SESSION ID。
     * @return アクションコード<br>
     *    <br>
     *          成功時は0。
     *    <br>
     *          失敗時はCallSoapActionのエラーコード、例外発生時は-1が返ります。
     */
    public int abort(String sessionId) {
        if (sessionId == null) {
            throw new IllegalArgumentException(EXCEPTION_MSG_NULL_ARGUMENT);
        }

        int result = -1;

        try {
            String inArgs[] = new String[1];
            String outArgs[] = new String[0];

            // abort sends the session id alone and expects no output values.
            inArgs[0] = sessionId;

            result = mService.callSoapAction(mDmrUDN, SERVICE_TYPE, "X_Abort",
                inArgs, outArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * String.split drops trailing empty pieces, so "a,b," gives [a, b], while "" gives a single
     * empty string. A null input throws NullPointerException, which getState's catch turns into a
     * null result.
     */
    private List<String> toStringList(String csvStr) {
        List<String> strList = new ArrayList<String>();

        String[] strings = csvStr.split(",");
        for (int i = 0; i < strings.length; i++) {
            strList.add(strings[i]);
        }

        return strList;
    }

    /**
     * The length check puts a separator before every item except the first, so [a, b, c] gives
     * "a,b,c" with no spaces or escaping. A null or empty list yields "", and string concatenation
     * appends a null element as "null".
     */
    private String toCsv(List<String> strList) {
        String csvStr = "";
        if (strList != null) {
            for (String str : strList) {
                if (csvStr.length() > 0) {
                    csvStr += ",";
                }
                csvStr += str;
            }
        }

        return csvStr;
    }
}
