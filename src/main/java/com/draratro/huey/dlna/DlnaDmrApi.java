package com.draratro.huey.dlna;

/**
 * The main API for the DLNA DMR middleware.
 * <p>
 *  This API communicates with the DLNA DMR middleware via the JNI interface.
 * </p>
 * <p>
 *  An instance of this class is established by calling getInstance().
 * </p>
 * <p>
 *  Typical sequence for using the API is as follows:<br>
 *   <ol>
 *    <li>DlnaDmrApi api = DlnaDmrApi.getInstance();</li>
 *    <li>int initResult = api.initialize( <pluginpath>, <basedir>, <udnFmt>);</li>
 *    <li>int startResult = api.start();</li>
 *    <li>
 *        <blockquote>[middleware issues requests until stopped...]</blockquote>
 *    </li>
 *    <li>int stopResult = api.stop();</li>
 *    <li>api.finalize();</li>
 *   </ol>
 * </p>
 */
final class DlnaDmrApi {
    
    //---[ STATIC MEMBERS ]-------------------------------------------------
    /** Log tag to use for this class. */
    private static final String TAG = "Huey";
    
    /** The shared library to load for JNI native code. */
    private static final String LIB_HUEY = "huey";
    
    /** The singleton instance of this class. */
    private static final DlnaDmrApi INSTANCE = new DlnaDmrApi();
    
    /** The native implementation called by this Java API. Initialized with singleton instance. */
    private static DlnaDmrJni sDlnaDmr;

    //---[ CONSTRUCTORS AND DESTRUCTORS ]-------------------------------------------------
    /**
     * Instantiates a new DlnaDmrApi class instance by
     * loading the JNI library
     * and instantiating the actual internal native implementation (using the JNI interface).
     * <p>Note: this class is a singleton implementation.</p>
     */
    private DlnaDmrApi() {
        // This constructor runs while INSTANCE is being created, during static initialization.
        // sDlnaDmr is declared after INSTANCE and has no initializer of its own. Adding one, even
        // "= null", would overwrite the value set here, because static fields are initialized in
        // textual order.
        super();
        // The library is loaded before DlnaDmrJni is created, so its native methods are bound
        // before any call on them. If loading fails, the UnsatisfiedLinkError is thrown while
        // INSTANCE is being created. The class then fails to initialize, and every later use fails
        // as well.
        System.loadLibrary( LIB_HUEY);      // load the library that contains DLNA plugin

        // instantiate the native JNI implementation.
        sDlnaDmr = new DlnaDmrJni();
    }
    
    /**
     * Gets singleton instance of this class.
     *
     * @return the instance of this class.
     */
    public static DlnaDmrApi getInstance() {
        // INSTANCE is created when the class is initialized, so the first call here also loads the
        // native library. Class initialization makes this lazy creation thread-safe without
        // locking.
        return INSTANCE;
    }

    //-------------------------------------------------------
    // public native API
    //-------------------------------------------------------
    /**
     * (1) Initialize.
     * <p>
     * Initialize the native middleware with the given plugin path, base directory
     * and UDN base format.
     * <p>Note: synchronous call.
     *
     * @param pluginName the plugin path; must not be null or blank
     * @param cacheDirPath the base dir path
     * @param udnformat the udn base format
     * @return result code from the native layer, or <i>-1</i> if the plugin path is null or blank
     */
    public int initialize( String pluginName, String cacheDirPath, String udnformat) {
        // trim() makes a whitespace-only path count as blank, so " " is rejected like "". Only the
        // plugin path is checked; cacheDirPath and udnformat reach the native layer as given,
        // including null.
        if( pluginName == null || pluginName.trim().length() == 0) {
            return -1;
        }
        return sDlnaDmr.dlnadmrInitialize( pluginName, cacheDirPath, udnformat);
    }
    
    /**
     * (2) Finalize.
     * <p>
     * Release the native middleware resources.
     * <p> Note: synchronous call.
     */
    @Override
    public void finalize() {
        // INSTANCE stays referenced by a static final field, so the collector does not reclaim it
        // while the class is loaded. Native resources are therefore released only when this is
        // called explicitly.
        sDlnaDmr.dlnadmrFinalize();
    }
    
    /**
     * (3) Start operation.
     * <p>
     * Start the DMR service.
     * <p> Note: synchronous call.
     *
     * @return result code from the native layer
     */
    public int start() {
        return sDlnaDmr.dlnadmrStart();
    }
    
    /**
     * (4) Stop operation.
     * <p>
     * Stop the DMR service.
     * <p> Note: synchronous call.
     *
     * @return result code from the native layer
     */
    public int stop() {
        return sDlnaDmr.dlnadmrStop();
    }
    
    /**
     * (5) Get status of DMR operation.
     *
     * @return the status information of DMR from the native layer
     */
    public int getStatus()  {
        return sDlnaDmr.dlnadmrGetStatus();
    }

    
    /**
     * (6) Get UDN of DMR Player
     *
     * @return the current UDN string.
     */
    public String getUDN()  {
        return sDlnaDmr.dlnadmrGetUDN();
    }
    
    /**
     * (7) Set UDN of DMR Player
     *
     * @param udn the UDN string value to set the UDN 
     * @return result code from the native layer, or <i>-1</i> if udn is null or blank
     */
     public int setUDN(String udn)  {
         // A whitespace-only UDN counts as blank and is rejected without a native call.
         if( udn == null || udn.trim().length() == 0) {
             return -1;
         }
         return sDlnaDmr.dlnadmrSetUDN( udn);
     }
    
    /**
     * (8) Gets name of DMR Player.
     *
     * @return the current friendly name string.
     */
    public String getFN()  {
        return sDlnaDmr.dlnadmrGetFN();
    }
    
    /**
     * (9) Set name of DMR Player.
     *
     * @param fn the friendly name string value to set
     * @return result code from the native layer, or <i>-1</i> if fn is null or blank
     */
    public int setFN(String fn)  {
        // A whitespace-only friendly name counts as blank and is rejected without a native call.
        if( fn == null || fn.trim().length() == 0) {
            return -1;
        }
        return sDlnaDmr.dlnadmrSetFN( fn);
    }
    
    /**
     * (10) Get NW interface name.
     *
     * @return the current NW interface name.
     */
     public String getNwIf()  {
         return sDlnaDmr.dlnadmrGetNwIf();
     }
     
    /**
     * (11) Set NW interface name.
     *
     * @param nwIf the NW interface string. <strong>If null or blank, return error</strong>
     * @return result code from the native layer, or <i>-1</i> if nwIf is null or blank
     */
     public int setNwIf(String nwIf)  {
         // A whitespace-only interface name counts as blank and is rejected without a native call.
         if( nwIf == null || nwIf.trim().length() == 0) {
             return -1;
         }
         return sDlnaDmr.dlnadmrSetNwIf( nwIf);
     }
         
    /**
     * (12) Get registration mode.
     *
     * @return the current registration mode from the native layer
     */
    public int getRegMode()  {
         return sDlnaDmr.dlnadmrGetRegMode();
    }
     
    /**
     * (13) Set registration mode.
     *
     * @param regMode registration mode; only 0 and 1 are accepted
     * @return result code from the native layer, or <i>-1</i> if regMode is not accepted
     */
    public int setRegMode(int regMode)  {
        // Registration mode is limited to 0 or 1. Any other value, such as 2 or -1, returns -1
        // without reaching the native layer.
        if( regMode != 0 && regMode != 1) {
             return -1;
        }
        return sDlnaDmr.dlnadmrSetRegMode( regMode);
     }
    
    /**
     * (14) Get client count of specified mode.
     *
     * @param mode the client mode (see {@link #isAllowedMode(int)})
     * @return the number of clients from the native layer, or <i>-1</i> if mode is not allowed
     */
    public int getClientCount(int mode) {
        // Only mode is validated here; any other value gets -1 without a native call.
        if( !isAllowedMode( mode)) {
            return -1;
        }
        return sDlnaDmr.dlnadmrGetClientCount( mode);
    }
    
    /**
     * (15) Get client information of specified mode by index.
     *
     * @param mode the client mode (see {@link #isAllowedMode(int)})
     * @param index the list index
     * @return the client information from the native layer, or null if mode is not allowed
     */
    public ClientInfo getClientInfo( int mode, int index) {
        // An object is returned here, so a rejected mode gives null instead of -1, and callers
        // must check for null.
        if( !isAllowedMode( mode)) {
            return null;
        }
        // index is passed through unchecked; this layer enforces no range for it.
        return sDlnaDmr.dlnadmrGetClientInfo( mode, index);
    }
    
    /**
     * (16) Add client information.
     *
     * @param client the client information
     * @return result code from the native layer, or <i>-1</i> if client is null
     */
    public int addClient( ClientInfo client) {
        // A null client returns -1 before the native call.
        if( client == null) {
            return -1;
        }
        return sDlnaDmr.dlnadmrAddClient( client);
    }
    
    /**
     * (17) Remove client information.
     *
     * @param client the client information
     * @return result code from the native layer, or <i>-1</i> if client is null
     */
    public int removeClient( ClientInfo client) {
        if( client == null) {
            return -1;
        }
        return sDlnaDmr.dlnadmrRemoveClient( client);
     }
    
    /**
     * (18) Update client information.
     *
     * @param client the client information
     * @return result code from the native layer, or <i>-1</i> if client is null
     */
    public int updateClient( ClientInfo client) {
        if( client == null) {
            return -1;
        }
        return sDlnaDmr.dlnadmrUpdateClient( client);
    }
    
    /**
     * (19) Gets information about the last accessing control point.
     *
     * @return the access information from the native layer.
     */
    public HueyNacAccessNotifyInfo getLastAccessControlPoint() { 
        return sDlnaDmr.dlnadmrGetLastAccessControlPoint();
    }
    
    /**
     * (20) Gets the state variables of the given service in the instance.
     *
     * @param serviceID the service ID; only 0 and 1 are accepted
     * @param instanceID the instance ID
     * @return the state variables from the native layer, or null if serviceID is not accepted
     */
    public StateVar[] getStateVariables(int serviceID, int instanceID) {
        // serviceID must be 0 or 1. instanceID is not checked and is passed as given.
        if( serviceID != 0 && serviceID != 1) {
            return null;
        }
        return sDlnaDmr.dlnadmrGetStateVariables( serviceID, instanceID);        
    }
    
    /**
     * (21) Updates the change of DMR status to registered clients.
     *
     * @param context the context
     * @param callback the callback
     * @return result code from the native layer, or <i>-1</i> if callback is null
     */
    public int updateStatus( Object context, Object callback)  {
        // Only the callback is required; context may be null and is forwarded as is.
        if( callback == null) {
            return -1;
        }
        return sDlnaDmr.dlnadmrUpdateStatus( context, callback);        
    }
    
    /**
     *  (22) Performs a synchronous access check.
     *
     * @param context the context
     * @param callback the callback
     * @return result code from the native layer, or <i>-1</i> if either argument is null
     */
    public int accessCheckSync( Object context, Object callback) {
        // Both arguments must be non-null, unlike updateStatus, which requires only the callback.
        if( context == null || callback == null) {
            return -1;
        }
        return sDlnaDmr.dlnadmrAccessCheckSync( context, callback);
    }
    
    //-------------------------------------------------------
    // callback API
    //-------------------------------------------------------
    /**
     * (27) Add callback.
     *
     * @param callback the callback which receives DLNA DMR information.
     * @return result code from the native layer, or <i>-1</i> if callback is null
     */
    public int addCallback( Object callback) {
        if( callback == null) {
            return -1;
        }
        return sDlnaDmr.dlnadmrAddCallback( callback);
    }
    
    /**
     * (28) Remove callback.
     *
     * @return result code from the native layer
     */
    public int removeCallback()  {
        return sDlnaDmr.dlnadmrRemoveCallback();
    }
    
  //-------------------------------------------------------
  // Notify error API
  //-------------------------------------------------------
  /**
   * (31) Notifies occurrence of an error. 
   *
   * @param type the instance ID
   * @param errorcode the error code
   * @param msg the error message
   * @return result code from the native layer
   */
  public int notifyErrorOccurred( int type, int errorcode, String msg) {
      // No argument is validated here; msg is forwarded even when null or blank.
      return sDlnaDmr.dlandmrNotifyErrorOccurred( type, errorcode, msg);
  }

  //-------------------------------------------------------
  // notifyXXX() API
  //-------------------------------------------------------
  /**
   * (32) Notifies a change of content.
   *
   * @param systemID the instance ID
   * @param dword the content URI
   * @return result code from the native layer, or <i>-1</i> if the URI is null or blank
   */
  public int notifyContentChanged( int systemID, String dword) {
      // A blank or whitespace-only URI is rejected before the native call. systemID is not
      // checked.
      if( dword == null || dword.trim().length() == 0) {
          return -1;
      }
      return sDlnaDmr.dlnadmrNotifyContentChanged( systemID, dword);
  }
  
  /**
   * (33) Notifies playback completion.
   *
   * @param systemID the instance ID
   * @param dword the content URI
   * @return result code from the native layer, or <i>-1</i> if the URI is null or blank
   */
  public int notifyPlaybackCompleted( int systemID, String dword) {
      // This uses the same blank-URI rule as notifyContentChanged.
      if( dword == null || dword.trim().length() == 0) {
          return -1;
      }
      return sDlnaDmr.dlnadmrNotifyPlaybackCompleted( systemID, dword);
  } 
  
  /**
   * (34) Notifies the state.
   *
   * @param systemID the instance ID
   * @param state the state of DMR; must be within 0 ~ 6
   * @return result code from the native layer, or <i>-1</i> if state is out of range
   */
  public int notifyStateChanged( int systemID, int state) {
      // The range is inclusive: 0 and 6 pass, while -1 and 7 return -1.
      if( state < 0 || state > 6) {
          return -1;
      }
      return sDlnaDmr.dlnadmrNotifyStateChanged( systemID, state);
  } 

  //-------------------------------
  // Private methods
  //-------------------------------
  /**
   * Checks if mode is in list of allowable modes for features that use a mode:
   * <ul>
   * <li>0: normal</li>
   * <li>1: decoration</li>
   * <li>2: DLNA thumbnail</li>
   * <li>100: debug</li>
   * </ul>
   * 
   * @param mode the mode to check
   * @return true if mode is allowed; false otherwise.
   */
  private boolean isAllowedMode( final int mode) {
      // Only these four values pass; the range is not contiguous. For example, 2 and 100 are
      // accepted, while 3 through 99 are rejected.
      switch( mode) {
          case 0: // normal
          case 1: // decoration
          case 2: // DLNA thumbnail
          case 100: // debug
              return true;
          default:
              return false;
      }
  }
}
