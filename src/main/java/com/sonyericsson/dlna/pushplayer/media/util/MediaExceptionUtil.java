/*
 * Defines the numeric error codes used across the player, grouped into ranges by a base offset per
 * error source. It also builds MediaException objects and translates status codes.
 * getMediaException pairs a code with a message from a small fixed table, and throwMediaException
 * throws that result. transferNanoHttpErrorCode maps a NanoHTTPD HTTP status code into the 3000
 * range, falling back to the internal-error code. Both tables are filled once in the static
 * initializer and only read afterwards.
 */
package com.sonyericsson.dlna.pushplayer.media.util;

import com.sonyericsson.dlna.pushplayer.media.MediaException;
import com.sonyericsson.dlna.pushplayer.media.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

public class MediaExceptionUtil {
    /**
     * Message given to any MediaException whose code has no entry in sErrorCodeAndMsgMap.
     */
    public static final String NO_MSG = "";
    
    /**
     * Only four codes have messages: 30000, 30001, 30002 and 30100. These are the values of
     * DMC_PLAYER_INTERNAL_ERROR, _RENDERER_NOT_FOUND, _SERVER_NOT_RUNNING and _UNKNOWN_ERROR,
     * written here as literals.
     */
    private static final Map<Integer, String> sErrorCodeAndMsgMap = new HashMap<Integer, String>();
    /**
     * Keyed by NanoHTTPD's own status-code constants; values are the NANO_HTTP_* codes below.
     */
    private static final Map<Integer, Integer> sNanoHttpCodeTranferMap;
    
    /**
     * DMC player codes run from 30000 to 30009 as offset plus 0 to 9, and each name's suffix gives
     * its step.
     */
    private static final int DLNA_DMC_PLAYER_OFFSET = 30000;	
        public static final int DMC_PLAYER_INTERNAL_ERROR = DLNA_DMC_PLAYER_OFFSET;
        public static final int DMC_PLAYER_RENDERER_NOT_FOUND = DLNA_DMC_PLAYER_OFFSET+1;
        public static final int DMC_PLAYER_SERVER_NOT_RUNNING = DLNA_DMC_PLAYER_OFFSET+2;
        public static final int DMC_PLAYER_SERVER_DIED = DLNA_DMC_PLAYER_OFFSET+3;
        public static final int DMC_PLAYER_ILLEGAL_ARGUMENT_ERROR = DLNA_DMC_PLAYER_OFFSET+4;
        public static final int DMC_PLAYER_ILLEGAL_STATE_ERROR = DLNA_DMC_PLAYER_OFFSET+5;
        public static final int DMC_PLAYER_RENDERER_STATE_ERROR = DLNA_DMC_PLAYER_OFFSET+6;
        public static final int DMC_PLAYER_PLAYING_STATE_TIMEOUT_ERROR = DLNA_DMC_PLAYER_OFFSET+7;
        public static final int DMC_PLAYER_DLNA_OPERATION_ERROR = DLNA_DMC_PLAYER_OFFSET+8;
        public static final int DMC_PLAYER_OPERATION_NOT_SUPPORTED = DLNA_DMC_PLAYER_OFFSET+9; 
    
        /**
         * Set apart at 30100, outside the 30000 to 30009 run, so it cannot collide with a new
         * offset step there.
         */
        public static final int DMC_PLAYER_UNKNOWN_ERROR = 30100;
    
    /**
     * NanoHTTPD-derived codes run 3000 to 3006; unlike the DMC and image offsets this base is
     * public.
     */
    public static final int NANO_HTTP_OFFSET = 3000; 
        public static final int NANO_HTTP_FORBIDDEN_ERROR = NANO_HTTP_OFFSET;
        public static final int NANO_HTTP_NOTFOUND_ERROR = NANO_HTTP_OFFSET+1;
        public static final int NANO_HTTP_BADREQUEST_ERROR = NANO_HTTP_OFFSET+2;
        public static final int NANO_HTTP_NOTACCEPTABLE_ERROR = NANO_HTTP_OFFSET+3;
        public static final int NANO_HTTP_REQRANGENOTSATISFIABLE_ERROR = NANO_HTTP_OFFSET+4;
        public static final int NANO_HTTP_INTERNALERROR_ERROR = NANO_HTTP_OFFSET+5;
        public static final int NANO_HTTP_NOTIMPLEMENTED_ERROR = NANO_HTTP_OFFSET+6;
        
    /**
     * Image player codes run 1000 to 1002.
     */
    private static final int IMAGE_PLAYER_OFFSET = 1000;	
        public static final int IMAGE_PLAYER_INTERNAL_ERROR = IMAGE_PLAYER_OFFSET;
        public static final int IMAGE_PLAYER_DECODE_ERROR = IMAGE_PLAYER_OFFSET + 1;
        public static final int IMAGE_PLAYER_BGM_ERROR = IMAGE_PLAYER_OFFSET + 2;
        
    /**
     * The AV player codes below are absolute values, not offset sums. 999 and 998 sit just below
     * the image range, and 703 to 718 use UPnP AV transport error numbers.
     */
    private static final int AV_PLAYER_OFFSET = 0;	
        public static final int AV_PLAYER_INTERNAL_ERROR = 999;
        public static final int AV_PLAYER_ACCESS_CONTROL_ERROR = 998;
        public static final int UPNP_ERROR_FORMAT_NOT_SUPPORTED = 704;
        public static final int UPNP_ERROR_READ_ERROR = 703;
        public static final int UPNP_ERROR_SEEK_MODE_NOT_SUPPORTED = 710;			// "Seek mode not supported"
        public static final int UPNP_ERROR_ILLEGAL_SEEK_TARGET = 711;				// "Illegal seek target" 
        public static final int UPNP_ERROR_ILLEGAL_MIME_TYPE = 714;					// "Illegal MIME type"
        public static final int UPNP_ERROR_RESOURCE_NOT_FOUND = 716;					// "Resource not found"
        public static final int UPNP_ERROR_INVALID_INSTANCE_ID = 718;				// "Invalid InstanceID"
        
    /**
     * The first common player code is offset+1, so 20001; the offset value 20000 itself names no
     * error.
     */
    public static final int PLAYER_COMMON_ERROR_OFFSET = 20000;
        public static final int PLAYER_UKNOWN_ERROR = PLAYER_COMMON_ERROR_OFFSET+1;
        public static final int PLAYER_ILLEGAL_STATE_ERROR = PLAYER_COMMON_ERROR_OFFSET+2;
        public static final int PLAYER_ILLEGAL_ARGUMENT_ERROR = PLAYER_COMMON_ERROR_OFFSET+3;
        public static final int PLAYER_NOT_ALLOWED_OPERATION_ERROR = PLAYER_COMMON_ERROR_OFFSET+4;
        
    /**
     * HTTP transport codes run 2100 to 2117, just above the 2000 to 2015 status-code range, so the
     * two do not overlap.
     */
    public static final int HTTP_ERROR_CODE_OFFSET = 2100;
        public static final int HTTP_ERROR_UNKNOWN_HOST = HTTP_ERROR_CODE_OFFSET;
        public static final int HTTP_ERROR_SELECT_ERROR = HTTP_ERROR_CODE_OFFSET+1;
        public static final int HTTP_ERROR_SOCKET_ERROR = HTTP_ERROR_CODE_OFFSET+2;
        public static final int HTTP_ERROR_CONNECT_ERROR = HTTP_ERROR_CODE_OFFSET+3;
        public static final int HTTP_ERROR_CONNECT_TIMEDOUT = HTTP_ERROR_CODE_OFFSET+4;
        public static final int HTTP_ERROR_BIND_ERROR = HTTP_ERROR_CODE_OFFSET+5;
        public static final int HTTP_ERROR_LISTEN_ERROR = HTTP_ERROR_CODE_OFFSET+6;
        public static final int HTTP_ERROR_ACCEPT_ERROR = HTTP_ERROR_CODE_OFFSET+7;
        public static final int HTTP_ERROR_SEND_ERROR = HTTP_ERROR_CODE_OFFSET+8;
        public static final int HTTP_ERROR_RECV_ERROR = HTTP_ERROR_CODE_OFFSET+9;
        public static final int HTTP_ERROR_CONNECTION_CLOSED = HTTP_ERROR_CODE_OFFSET+10;
        public static final int HTTP_ERROR_HEADER_LINE_OVERFLOW = HTTP_ERROR_CODE_OFFSET+11;
        public static final int HTTP_ERROR_HEADER_EMPTY_LINE = HTTP_ERROR_CODE_OFFSET + 12;        
        public static final int HTTP_ERROR_HEADER_DUPLICATION = HTTP_ERROR_CODE_OFFSET + 13;      
        public static final int HTTP_ERROR_INVALID_MESSAGE = HTTP_ERROR_CODE_OFFSET + 14;        
        public static final int HTTP_ERROR_ACCESS_ALLOWED = HTTP_ERROR_CODE_OFFSET + 15;         
        public static final int HTTP_ERROR_ACCESS_DENIED = HTTP_ERROR_CODE_OFFSET + 16;       
        public static final int HTTP_ERROR_INVALID_RANGE_HEADER = HTTP_ERROR_CODE_OFFSET + 17;     
        
        /**
         * These codes are literal values 10001 to 10007 with no offset constant.
         */
        public static final int HUEY_ERROR_REMOTE_EXCEPTION = 10001;
        public static final int HUEY_ERROR_ILLEGAL_STATE = 10002;
        public static final int HUEY_ERROR_NULL_TRANSPORTINFO = 10003;
        public static final int HUEY_ERROR_NULL_POSITIONINFO = 10004;
        public static final int HUEY_ERROR_SETDATASOURCE = 10005;
        public static final int HUEY_ERROR_START = 10006;
        public static final int HUEY_ERROR_TRANSITIONING_TIMEOUT = 10007;

    /**
     * Status codes run 2000 to 2015 from this base.
     */
    public static final int STATUS_CODE_COMMON_OFFSET = 2000;
        public static final int STATUS_CODE_MINT_FAILED = STATUS_CODE_COMMON_OFFSET; // "STATUS_CODE_MINT_FAILED"
        public static final int STATUS_CODE_MINT_FATAL_ERROR = STATUS_CODE_COMMON_OFFSET + 1; // "STATUS_CODE_MINT_FATAL_ERROR"
        /**
         * Values follow the offset arithmetic, not the declaration order, so INVALID_ARGUMENT is
         * 2003 and MEMORY_ERROR, declared after it, is 2002.
         */
        public static final int STATUS_CODE_MINT_INVALID_ARGUMENT = STATUS_CODE_COMMON_OFFSET + 3; // "STATUS_CODE_MINT_INVALID_ARGUMENT"
        public static final int STATUS_CODE_MINT_MEMORY_ERROR = STATUS_CODE_COMMON_OFFSET + 2; // "STATUS_CODE_MINT_MEMORY_ERROR"
        public static final int STATUS_CODE_MINT_INVALID_API_CALL = STATUS_CODE_COMMON_OFFSET + 4; // "STATUS_CODE_MINT_INVALID_API_CALL"
        public static final int STATUS_CODE_MINT_BUFFER_NOT_ENOUGH = STATUS_CODE_COMMON_OFFSET + 5; // "STATUS_CODE_MINT_BUFFER_NOT_ENOUGH"
        public static final int STATUS_CODE_MINT_TIMEDOUT = STATUS_CODE_COMMON_OFFSET + 6; // "STATUS_CODE_MINT_TIMEDOUT"
        public static final int STATUS_CODE_MINT_CANCELED = STATUS_CODE_COMMON_OFFSET + 7; // "STATUS_CODE_MINT_CANCELED"
        public static final int STATUS_CODE_MINT_NOT_FOUND = STATUS_CODE_COMMON_OFFSET + 8; // "STATUS_CODE_MINT_NOT_FOUND"
        public static final int STATUS_CODE_MINT_BUSY = STATUS_CODE_COMMON_OFFSET + 9; // "STATUS_CODE_MINT_BUSY"
        public static final int STATUS_CODE_MINT_IN_PROGRESS = STATUS_CODE_COMMON_OFFSET + 10; // "STATUS_CODE_MINT_IN_PROGRESS" 
        public static final int STATUS_CODE_MINT_NOT_IMPLEMENTED = STATUS_CODE_COMMON_OFFSET +11; // "STATUS_CODE_MINT_NOT_IMPLEMENTED" 
        public static final int STATUS_CODE_MINT_NOT_CONFIGURED = STATUS_CODE_COMMON_OFFSET + 12; // "STATUS_CODE_MINT_NOT_CONFIGURED"
        public static final int STATUS_CODE_MINT_NOT_SUPPORTED = STATUS_CODE_COMMON_OFFSET + 13; // "STATUS_CODE_MINT_NOT_SUPPORTED"
        public static final int STATUS_CODE_MINT_FULL = STATUS_CODE_COMMON_OFFSET + 14; // "STATUS_CODE_MINT_FULL"
        public static final int STATUS_CODE_MINT_TIME_ERROR = STATUS_CODE_COMMON_OFFSET + 15; // "STATUS_CODE_MINT_TIME_ERROR"
        /**
         * Lies outside the 2000-based range and equals the raw HTTP status 501.
         */
        public static final int STATUS_CODE_MINT_ERROR_501 = 501; // HTTP status code

    static {
        // The literals equal DMC_PLAYER_INTERNAL_ERROR, DMC_PLAYER_RENDERER_NOT_FOUND and
        // DMC_PLAYER_SERVER_NOT_RUNNING, so changing those constants would leave these messages on
        // the old numbers.
        sErrorCodeAndMsgMap.put(30000, "Internal error");
        sErrorCodeAndMsgMap.put(30001, "Renderer not found");            
        sErrorCodeAndMsgMap.put(30002, "Server not running");   

        // Equals DMC_PLAYER_UNKNOWN_ERROR.
        sErrorCodeAndMsgMap.put(30100, "Unknown Error");
        
        // Seven NanoHTTPD statuses are mapped; any other status falls back in
        // transferNanoHttpErrorCode.
        sNanoHttpCodeTranferMap = new HashMap<Integer, Integer>();
        sNanoHttpCodeTranferMap.put(NanoHTTPD.HTTP_FORBIDDEN_CODE, NANO_HTTP_FORBIDDEN_ERROR);
        sNanoHttpCodeTranferMap.put(NanoHTTPD.HTTP_NOTFOUND_CODE, NANO_HTTP_NOTFOUND_ERROR);
        sNanoHttpCodeTranferMap.put(NanoHTTPD.HTTP_BADREQUEST_CODE, NANO_HTTP_BADREQUEST_ERROR);
        sNanoHttpCodeTranferMap.put(NanoHTTPD.HTTP_NOTACCEPTABLE_CODE, NANO_HTTP_NOTACCEPTABLE_ERROR);
        sNanoHttpCodeTranferMap.put(NanoHTTPD.HTTP_REQRANGENOTSATISFIABLE_CODE, NANO_HTTP_REQRANGENOTSATISFIABLE_ERROR);
        sNanoHttpCodeTranferMap.put(NanoHTTPD.HTTP_INTERNALERROR_CODE, NANO_HTTP_INTERNALERROR_ERROR);
        sNanoHttpCodeTranferMap.put(NanoHTTPD.HTTP_NOTIMPLEMENTED_CODE, NANO_HTTP_NOTIMPLEMENTED_ERROR);
    }
    
    /**
     * Looks up the message with containsKey before get, falling back to NO_MSG; 30001 gets
     * "Renderer not found" while 30003 gets an empty message. Any int is accepted, including codes
     * from no range.
     */
    public static final MediaException getMediaException(final int errorCode) {
        return new MediaException(errorCode, (sErrorCodeAndMsgMap.containsKey(errorCode)) ? sErrorCodeAndMsgMap.get(errorCode) : NO_MSG);
    }
    
    /**
     * Never returns normally: every call throws the exception built by getMediaException for the
     * code.
     */
    public static final void throwMediaException(final int errorCode) throws MediaException {
        throw getMediaException(errorCode);
    }
    
    /**
     * Converts a NanoHTTPD status to this class's 3000-range code; for example,
     * NanoHTTPD.HTTP_NOTFOUND_CODE becomes 3001.
     */
    public static final Integer transferNanoHttpErrorCode(Integer errorCode) {
        Integer code = sNanoHttpCodeTranferMap.get(errorCode);
        // An unmapped status, or a null argument (HashMap.get(null) returns null here), becomes
        // NANO_HTTP_INTERNALERROR_ERROR, 3005, so the method never returns null.
        if(code == null) {
            code = NANO_HTTP_INTERNALERROR_ERROR;
        }
        return code;
    }
}
