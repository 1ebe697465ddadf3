package com.draratro.huey.dlna;

/**
 * Declares the native entry points that bind to libhuey. IrccipApi loads that library before
 * creating this object. Under JNI naming, each native symbol is derived from the package, class
 * and method name, so renaming any of them, or changing a parameter type, breaks binding at the
 * first call with UnsatisfiedLinkError. Methods returning int report a result code, and IrccipApi
 * returns these codes to its callers unchanged. String and ClientInfo results come straight from
 * native code. IrccipApi checks arguments before calling in, but a direct caller of this class
 * gets no such checks.
 */
class IrccipJni {
    //==========================================================================
    // General methods
    //==========================================================================
    /**
     * Get module information.
     *
     * @return result code
     */
    public native int irccipGetPluginInfo();

    /**
     * Initialize module.
     *
     * @param devPath device descriptor path
     * @param repPath base directory
     * @param udnFormat UDN string format
     *
     * @return result code
     */
    public native int irccipInitialize(String devPath, String repPath, String udnFormat);

    /**
     * Finalize module.
     * 
     * @return result code
     */
    public native int irccipFinalize();

    /**
     * Start module.
     * 
     * @return result code
     */
    public native int irccipStart();

    /**
     * Stop module.
     * 
     * @return result code
     */
    public native int irccipStop();

    /**
     * Get module status.
     *
     * @return module status
     */
    public native int irccipGetStatus();

    //==========================================================================
    // UDN methods
    //==========================================================================
    /**
     * Get current used UDN.
     * 
     * @return UDN
     */
    public native String irccipGetUDN();
    
    /**
     * Set new UDN.
     * 
     * @param udn New UDN to be used
     *
     * @return result code
     */
    public native int irccipSetUDN(String udn);

    //==========================================================================
    // FN methods
    //==========================================================================
    /**
     * Get currently-used FN.
     * 
     * @return FN
     */
    public native String irccipGetFN();

    /**
     * Set new FN.
     * 
     * @param fn FN to be used
     *
     * @return result code
     */
    public native int  irccipSetFN(String fn);

    //==========================================================================
    // NWIF methods
    //==========================================================================
    /**
     * Get current network I/F informations.
     * 
     * @return NWI/F informations
     */
    public native String irccipGetNwIf();

    /**
     * Set new network I/F.
     * 
     * @param addr New network I/F informations to be set
     * 
     * @return result code
     */
    public native int  irccipSetNwIf(String addr);

    //==========================================================================
    // Register Mode methods
    //==========================================================================
    /**
     * Get current register mode.
     *
     * @return register mode
     */
    public native int  irccipGetRegMode();

    /**
     * Set new register mode.
     * 
     * @param mode Set mode
     *
     * @return result code
     */
    public native int  irccipSetRegMode(int mode);

    //==========================================================================
    // Client Control methods
    //==========================================================================
    /**
     * Get number of clients in the given list.
     * 
     * @param clType Target list type
     * 
     * @return number of clients
     */
    public native int  irccipGetClientCount(int clType);

    /**
     * Get client information from the given list.
     * 
     * @param clType List type to be given
     * @param nth Position in the list
     * 
     * @return ClientInfo
     */
    public native ClientInfo irccipGetClientInfo(int clType, int nth);

    /**
     * Add new client.
     * 
     * @param client Client to be added
     * 
     * @return result code
     */
    public native int  irccipAddClient(ClientInfo client);

    /**
     * Remove client.
     * 
     * @param client Client to be removed
     *
     * @return result code
     */
    public native int  irccipRemoveClient(ClientInfo client);

    /**
     * Update client.
     * 
     * @param client Client to be updated
     * 
     * @return result code
     */
    public native int  irccipUpdateClient(ClientInfo client);

    /**
     * Request status update.
     * 
     * @param callbackObj Object for callback
     * 
     * @return result code
     */
    public native int  irccipUpdateStatus(Object callbackObj);

    /**
     * Synchronous access check of a client.
     * 
     * @param cpReqAccessInfo access request information
     * @param callbackObj Object for callback
     * 
     * @return result code
     */
    public native int  irccipAccessCheckSync(Object cpReqAccessInfo, Object callbackObj);

    //==========================================================================
    // Service Control methods
    //==========================================================================
    /**
     * Send IRCC request to destination.
     * 
     * @param destIp destination
     * @param irccProperty IRCC code
     * 
     * @return result code
     */
    public native int  irccipSendIrcc(String destIp, String irccProperty);

}
