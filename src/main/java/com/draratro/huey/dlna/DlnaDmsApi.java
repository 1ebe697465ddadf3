package com.draratro.huey.dlna;

/**
 * DLNA-API interface unique to DMS
 */
final class DlnaDmsApi {

    /* ---------------------------------------------------------------------- */
    /* - Variables                                                            */
    private static DlnaDmsJni mDlnaDms = null;
    private static final DlnaDmsApi INSTANCE = new DlnaDmsApi();

    /* ---------------------------------------------------------------------- */
    private DlnaDmsApi() {
        System.loadLibrary("huey");
        mDlnaDms = new DlnaDmsJni();
    }

    /**
     * To get instance of DlnaDmsApi
     * 
     * @return Instance of DlnaDmsApi
     */
    public static DlnaDmsApi getInstance() {
        return INSTANCE;
    }
    
    /**
     * Initialization of DLNA function
     * 
     * @param rootDir Root directory path
     * @param format UDN base format string
     * 
     * @return Error
     * @return DA_SUCCESS         : Successful
     */
    public int initialize(String rootDir, String format) {
        return mDlnaDms.dlnadmsInitialize(rootDir, format);
    }

    /**
     * End processing of DLNA function
     * 
     */
    @Override
    public void finalize() {
        mDlnaDms.dlnadmsFinalize();
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Start service search function of own device
     * 
     * @return Error
     * @return DA_SUCCESS            : Successful
     * @return DA_ERROR              : Error (other)
     */
    public int start() {
        return mDlnaDms.dlnadmsStart();
    }

    /* ---------------------------------------------------------------------- */
    /**
     * End service search function of own device
     * 
     * @return Error
     * @return DA_INITIALIZE         : Initialize
     * @return DA_SUCCESS            : Successful
     * @return DA_ERROR              : Other
     */
    public int stop() {
        return mDlnaDms.dlnadmsStop();
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Acquire service status of own device
     * 
     * @return Service status of own device
     * @return DA_INITIALIZING      : Initialization completion again
     * @return DA_READY             : Ready
     * @return DA_RUNNING           : Running
     * @return DA_ERROR             : Error
     */
    public int getStatus() {
        return mDlnaDms.dlnadmsGetStatus();
    }

    /* ---------------------------------------------------------------------- */
    /**
     * UpdateID update of own device
     */
    public void updateID() {
        mDlnaDms.dlnadmsUpdateID();
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Acquire UDN of own device
     * This is used for general purpose such as identification of service provider
     * Although it is regular specification that UDN remains unchanged between reboots,
     * if device is moved to another network, UDN may have to be changed
     * depending on service specifications(*)
     * (*)E.g. UPnP AV
     * Therefore, we must carefully handle UDN changes
     * 
     * @return UDN (format: XXXXXXXX - XXXX - XXXX - XXXX - XXXXXXXXXXXX)
     * @return null
     */
    public String getUDN() {
        return mDlnaDms.dlnadmsGetUDN();
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Set UDN of own device
     * This is used for general purpose such as identification of service provider
     * Although it is regular specification that UDN remains unchanged between reboots,
     * if device is moved to another network, UDN may have to be changed
     * depending on service specifications(*)
     * (*)E.g. UPnP AV
     * Therefore, we must carefully handle UDN changes
     * 
     * @param Set value
     * @return Error code
     * @return DA_SUCCESS           : Successful
     * @return DA_PARAM_INVALID     : Error
     */
    public int setUDN(String value) {
        return mDlnaDms.dlnadmsSetUDN(value);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Acquire FriendlyName of own device
     * Although this value is treated as part of device information when search request of discovery protocol has been received,
     * this may be changed by users or others due to reason such as easiness of recognition; therefore, this is not always the same value
     * 
     * @return FriendlyName
     * @return null
     */
    public String getFN() {
        return mDlnaDms.dlnadmsGetFN();
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Set FriendlyName of own device
     * Although this value is treated as part of device information when search request of discovery protocol has been received,
     * this may be changed by users or others due to reason such as easiness of recognition; therefore, this is not always the same value
     * 
     * @param Set value
     * @return Error code
     * @return DA_SUCCESS           : Successful
     * @return DA_PARAM_INVALID     : Error
     */
    public int setFN(String value) {
        return mDlnaDms.dlnadmsSetFN(value);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Acquire name of used wireless LAN Interface
     * @note This function does not verify status of wireless LAN connection.
     * 
     * @return Interface name
     */
    public String getNwIf() {
        return mDlnaDms.dlnadmsGetNwIf();
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Set used wireless LAN Interface name
     * 
     * @param Interface name
     * @return Error code
     * @return DA_SUCCESS         : Successful
     * @return DA_ERROR           : Error
     */
    public int setNwIf(String value) {
        return mDlnaDms.dlnadmsSetNwIf(value);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Acquire registration mode of controller
     * 
     * @return registration mode
     * @return DA_REGMODE_MC       : Multiple Controllers registration mode is supported
     * @return DA_REGMODE_PERSONAL : Personal controller registration mode is supported
     */
    public int getRegMode() {
        return mDlnaDms.dlnadmsGetRegMode();
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Set registration mode of controller
     * 
     * @param registration mode
     */
    public void setRegMode(int value) {
        mDlnaDms.dlnadmsSetRegMode(value);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Acquire number of controllers
     * When multiple controller registration mode is set, controller type is to be specified
     * 
     * @param controller type
     * @return Number of controllers
     * @return DB_ERROR            : Error
     */
    public int getClientCount(int id) {
        return mDlnaDms.dlnadmsGetClientCount(id);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Acquire controller information
     * When multiple controller registration mode is set, controller type is to be specified
     * 
     * @param controller type
     * @param information Index (acquisition serial # is not guaranteed)
     * @return controller information
     * @return null
     */
    public ClientInfo getClientInfo(int id, int no) {
        return mDlnaDms.dlnadmsGetClientInfo(id, no);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Register a controller
     * 
     * @param controller information
     * @return Error code
     * @return DA_SUCCESS           : Successful
     * @return DA_PARAM_INVALID     : Error
     */
    public int addClient(ClientInfo value) {
        return mDlnaDms.dlnadmsAddClient(value);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Delete registered controller
     *
     * @param controller information
     * @return Error code
     * @return DA_SUCCESS          : Successful
     * @return DA_PARAM_INVALID    : Error
     */
    public int removeClient(ClientInfo value) {
        return mDlnaDms.dlnadmsRemoveClient(value);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Update controller information
     * 
     * @param controller information
     * @return Error code
     * @return DA_SUCCESS          : Successful
     * @return DA_PARAM_INVALID    : Error
     */
    public int updateClient(ClientInfo value) {
        return mDlnaDms.dlnadmsUpdateClient(value);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Set support addition information of DLNA-AV Server
     * 
     * @return Error code
     * @return DA_SUCCESS            : Successful
     * @return DA_ERROR              : Error
     */
    public int setXAvServerInfo(String av, String hn, String cn, String mn, String mv) {
        return mDlnaDms.dlnadmsSetXAvServerInfo(av, hn, cn, mn, mv);
    }

    /**
     * Status update and access check, reported through the callback
     * 
     * @param context
     * @param callback
     */
    public int dlnadmsUpdateDmsStatus(Object context, Object callback) {
        return mDlnaDms.dlnadmsUpdateDmsStatus(context, callback);
    }
    public int dlnadmsAccessCheckSync(Object context, Object callback) {
        return mDlnaDms.dlnadmsAccessCheckSync(context, callback);
    }

    /**
     * Status change callback registration & release
     * 
     * @param callback 
     * @return Error to addcallback
     * @return DA_SUCCESS          : Successful
     * @return DA_ERROR            : Error
     */
    public int dlnadmsAddDmsCallback(Object callback) {
        return mDlnaDms.dlnadmsAddDmsCallback(callback);
    }
    public void dlnadmsRemoveDmsCallback() {
        mDlnaDms.dlnadmsRemoveDmsCallback();
    }

    /**
     * Search callback registration/release
     * 
     * @param callback(LPDMS_SEARCH_CALLBACK)
     * @return Error code
     * @return DA_SUCCESS            : Successful
     * @return DA_ERROR              : Error
     */
    public int addDmsSearchCallback(Object callback) {
        return mDlnaDms.dlnadmsAddDmsSearchCallback(callback);
    }
    public void removeDmsSearchCallback() {
        mDlnaDms.dlnadmsRemoveDmsSearchCallback();
    }

    /**
     * Callback registration/release to process DMS request for container and content
     * 
     * @param callback(LPDMS_CONTENT_HANDLER_CALLBACK)
     * @return Error code
     * @return DA_SUCCESS            : Successful
     * @return DA_ERROR              : Error
     */
    public int dlnadmsAddDmsContentHandlerCallback(Object callback) {
        return mDlnaDms.dlnadmsAddDmsContentHandlerCallback(callback);
    }
    public void dlnadmsRemoveDmsContentHandlerCallback() {
        mDlnaDms.dlnadmsRemoveDmsContentHandlerCallback();
    }

    /**
     * Set content directory information
     * 
     * @param content directory object information
     * @return Error code
     * @return DA_SUCCESS          : Successful
     * @return DA_ERROR              : Error
     */
    public int setCDSObject(Object cdsInfo) {
        return mDlnaDms.dlnadmsSetCDSObject(cdsInfo);
    }

    /* ---------------------------------------------------------------------- */
    /**
     * Set a non-standard UPnP device description content directory container name
     * 
     * @param container type
     * @param name
     * @return Error code
     * @return DA_SUCCESS        :Successful
     * @return DA_ERROR          :Error
     */
    public int setFixedContainerName(String type, String name) {
        return mDlnaDms.dlnadmsSetFixedContainerName(type, name);
    }
}
