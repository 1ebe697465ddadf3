/*
 * Runs a small HTTP/1.1 file server on an Android device for DLNA media renderers. The constructor
 * binds a server socket and starts an accept thread. That thread hands each connection to an
 * HTTPSession, whose own thread reads the raw request, parses the request line, the headers and
 * the DLNA protocol info carried inside the URI, and then calls serve(). serveFile() checks the
 * path and the DLNA-specific headers, resolves byte ranges and, for DLNA.ORG_CI=1 GET requests,
 * may write a scaled copy into a temporary app file before building a Response. sendResponse()
 * writes it with Content-Length or chunked framing and deletes that temporary file. Temporary
 * names rotate over ten numbered slots shared by all sessions, server start and stop are broadcast
 * as intents, and each sent status of 400 or more is broadcast as an error intent.
 */
package com.sonyericsson.dlna.pushplayer.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.sonyericsson.dlna.pushplayer.util.ImageResizer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * One instance owns one listening socket and its accept thread; construction starts serving at
 * once, and stop() ends it.
 */
public final class NanoHTTPD {
    /**
     * logging tag.
     */
    private static final String       TAG                         = "dlna-media";
    /**
     * Added to most log messages together with the thread id, so lines from concurrent session
     * threads can be told apart.
     */
    private static final String       SUB_TAG                     = "NanoHTTPD : ";

    private static final boolean      DebugTcpData2FileFlag       = false;
    private static final String       sDebugOutFileName           = "out_media_content.bin";

    /**
     * Common temporal output file name.
     */
    public static final String        sScaledTmpFilename          = "tmpScaledImageFile";
    /**
     * Intent extra key carrying the integer status code in STREAM_SERVER_ERROR_ACTION broadcasts,
     * which sendResponse sends for codes of 400 and above.
     */
    public static final String        EXTRA_SERVER_ERROR_STATUS_CODE       = "server_error_status_code";
    /**
     * Intent extra key holding "RUNNING" or "STOPPED" in the status-change broadcasts sent by the
     * accept thread.
     */
    public static final String        EXTRA_STREAMING_SERVER_STATUS        = "streaming_server_status";
    /**
     * Rotating slot counter for temporary file names; it is read and advanced only through the
     * synchronized getPrefixNumberOfTmpFile, because session threads reserve names concurrently.
     */
    static char                       sTmpfileNamePrefixCount     = 0;
    /**
     * Number of slots; it matches the bound of the cleanup loop in the accept thread, which
     * deletes sScaledTmpFilename0 through sScaledTmpFilename9.
     */
    static final char                 MAX_TMP_FILE_PREFIX_NUM     = 10;

    /**
     * Property key.
     */
    public static final String        PROPERTY_KEY_MEDIA_MIME_TYPE           = "KEY_MIME_TYPLE";
    /**
     * Keys of the per-request UPnPDlnaInfo Properties. initDlnaInfo fills them from the URI's
     * protocol info, except the transfer-mode key, which runExecution copies from the
     * transfermode.dlna.org request header.
     */
    public static final String        PROPERTY_KEY_DLNA_FEATURES_DLNA_ORG    = "KEY_FEATURES_DLNA_ORG";
    public static final String        PROPERTY_KEY_DLNA_TRANSFER_MODE_DLNA_ORG = "KEY_TRANSFER_MODE";
    public static final String        PROPERTY_KEY_DLNA_4TH_FIELD_CI_PARAM   = "KEY_CI_PARAM";
    public static final String        PROPERTY_KEY_DLNA_4TH_FIELD_PN_PARAM   = "KEY_PN_PARAM";

    /**
     * Broadcast by sendResponse whenever the status it sent maps to a code of 400 or more in
     * httpStatusCode.
     */
    public static final String        STREAM_SERVER_ERROR_ACTION = "com.sonyericsson.dlnamedia.util.STREAM_SERVER_ERROR";
    /**
     * Broadcast by the accept thread when it starts accepting, and again from its finally block
     * when accepting ends.
     */
    public static final String        STREAMING_SERVER_STATUS_CHANGE_ACTION = "com.sonyericsson.dlnamedia.util.STREAMING_SERVER_STATUS_CHANGED";


    /**
     * Response header names set by serveFile; sendResponse also looks up Transfer-Encoding
     * case-insensitively to choose chunked output.
     */
    private static final String       HTTP_HEADER_TRANSFER_ENCODING          = "Transfer-Encoding";
    private static final String       HTTP_HEADER_CONTENT_LENGTH             = "Content-Length";
    private static final String       HTTP_HEADER_CONTENT_RANGE              = "Content-Range";

    /**
     * DLNA response headers: the content-features value comes from the URI's fourth protocol-info
     * field, and the transfer mode is chosen from the MIME type.
     */
    private static final String       HTTP_HEADER_CONTENT_FEATURES_DLNA_ORG  = "contentFeatures.dlna.org";
    private static final String       HTTP_HEADER_TRANSFER_MODE_DLNA_ORG     = "transferMode.dlna.org";


    private static final String       HTTP_HEADER_CONNECTION                 = "Connection";

    /**
     * Values of transferMode.dlna.org. serveFile answers 406 to Interactive for audio or video and
     * to Streaming for images, and it sends Streaming for audio or video and Interactive for
     * everything else.
     */
    private static final String       HTTP_DLNA_TM_S                         = "Streaming";
    private static final String       HTTP_DLNA_TM_I                         = "Interactive";
    private static final String       HTTP_DLNA_TM_B                         = "Background";

    /**
     * Both are set to no-cache on each file response that reaches the end of serveFile's success
     * path.
     */
    private static final String       HTTP_HEADER_PRAGMA                     = "Pragma";
    private static final String       HTTP_HEADER_CACHE_CONTROL              = "CACHE-CONTROL";

    /**
     * DLNA request headers: time seek and play speed are refused outright, and real-time info gets
     * 406 or 400 depending on the requested transfer mode.
     */
    private static final String       HTTP_HEADER_TIME_SEEK_RANGE_DLNA_ORG   = "timeseekrange.dlna.org";
    private static final String       HTTP_HEADER_PLAY_SPEED_DLNA_ORG        = "playspeed.dlna.org";
    private static final String       HTTP_HEADER_REAL_TIME_INFO_DLNA_ORG    = "realtimeinfo.dlna.org";


    /**
     * Indices into the colon-split protocol info. For "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM",
     * index 2 is image/jpeg and index 3 is the DLNA fourth field.
     */
    private static final  int         PROTOCOLINFO_MIME_TYPE_NUMBER  = 2;
    private static final  int         PROTOCOLINFO_4TH_FIELD_NUMBER  = 3;

    /**
     * Common mime type for dynamic content: text
     */
    static public final String        MIME_PLAINTEXT   = "text/plain";

    /**
     * Common mime type for dynamic content: html
     */
    static public final String        MIME_HTML        = "text/html";

    /**
     * Common mime type for dynamic content: xml
     */
    static public final String        MIME_XML         = "text/xml";

    /**
     * Common mime type for dynamic content: binary
     */
    static public final String        MIME_DEFAULT_BINARY = "application/octet-stream";

    /**
     * Hashtable mapping (String)FILENAME_EXTENSION -> (String)MIME_TYPE
     */
    private static Hashtable<String,String> theMimeTypes = new Hashtable<String,String>();
    static {
        // Whitespace-separated list read as alternating extension and MIME-type tokens; serveFile
        // consults the table only when the URI's protocol info gave no MIME type.
        StringTokenizer st = new StringTokenizer(
                "ogg        application/x-ogg " +
                "jpg        image/jpeg " +
                "jpeg       image/jpeg " +
                "png        image/png " +
                "gif        image/gif " +
                "bmp        image/bmp " +
                "mp3        audio/mpeg " +
                "aac        audio/mp4 " +
                "m4a        audio/mp4 " +
                "mp4        video/mpeg " +
                "3gp        video/3gpp " +
                "class      application/octet-stream " );
        // Takes two tokens per pass, so the list must hold an even number of tokens, or the second
        // nextToken throws during class initialisation.
        while ( st.hasMoreTokens())
            theMimeTypes.put( st.nextToken(), st.nextToken());
    }

    /**
     * GMT date formatter
     */
    private static SimpleDateFormat gmtFrmt;
    static {
        // RFC 1123 style date for the Date response header; the US locale keeps day and month
        // names in English whatever the device language.
        gmtFrmt = new SimpleDateFormat( "E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
        gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * HTTP response return codes
     */
    public static final String
        HTTP_OK            = "200 OK",
        HTTP_PARTIAL_CONTENT   = "206 Partial Content",
        HTTP_REDIRECT      = "301 Moved Permanently",
        HTTP_FORBIDDEN     = "403 Forbidden",
        HTTP_NOTFOUND      = "404 Not Found",
        HTTP_BADREQUEST    = "400 Bad Request",
        HTTP_NOTACCEPTABLE = "406 Not Acceptable",
        HTTP_REQRANGENOTSATISFIABLE = "416 Requested range not satisfiable",
        HTTP_INTERNALERROR = "500 Internal Server Error",
        HTTP_NOTIMPLEMENTED = "501 Not Implemented";

    /**
     * Numeric counterparts of the status strings, linked to them through httpStatusCode.
     */
    public static final Integer
        HTTP_OK_CODE = 200,
        HTTP_PARTIAL_CONTENT_CODE = 206,
        HTTP_REDIRECT_CODE = 301,
        HTTP_FORBIDDEN_CODE = 403,
        HTTP_NOTFOUND_CODE = 404,
        HTTP_BADREQUEST_CODE = 400,
        HTTP_NOTACCEPTABLE_CODE = 406,
        HTTP_REQRANGENOTSATISFIABLE_CODE = 416,
        HTTP_INTERNALERROR_CODE = 500,
        HTTP_NOTIMPLEMENTED_CODE = 501;
    /**
     * Used by main when no port argument is given.
     */
    private static final int DEFAULT_PORT_NUMBER = 80;


    /**
     * Maps each status string above to its numeric code. sendResponse looks up the sent status
     * here to decide whether to broadcast an error, so any new status string needs an entry as
     * well.
     */
    public final static  Hashtable<String, Integer> httpStatusCode = new Hashtable<String, Integer>();

    static {
        httpStatusCode.put(HTTP_OK, HTTP_OK_CODE);
        httpStatusCode.put(HTTP_PARTIAL_CONTENT, HTTP_PARTIAL_CONTENT_CODE);
        httpStatusCode.put(HTTP_REDIRECT, HTTP_REDIRECT_CODE);
        httpStatusCode.put(HTTP_FORBIDDEN, HTTP_FORBIDDEN_CODE);
        httpStatusCode.put(HTTP_NOTFOUND, HTTP_NOTFOUND_CODE);
        httpStatusCode.put(HTTP_BADREQUEST, HTTP_BADREQUEST_CODE);
        httpStatusCode.put(HTTP_NOTACCEPTABLE, HTTP_NOTACCEPTABLE_CODE);
        httpStatusCode.put(HTTP_REQRANGENOTSATISFIABLE, HTTP_REQRANGENOTSATISFIABLE_CODE);
        httpStatusCode.put(HTTP_INTERNALERROR, HTTP_INTERNALERROR_CODE);
        httpStatusCode.put(HTTP_NOTIMPLEMENTED, HTTP_NOTIMPLEMENTED_CODE);
    }


    /**
     * HTTP protocol for UPnP version
     */
    public static final String
        HTTP_VERSION       = "HTTP/1.1 ";
    /**
     * Server states reported by getState; the accept thread sets mState only to RUNNING or
     * STOPPED.
     */
    public static final int
    ERROR       = -1,
    STOPPED     = 1,
    RUNNING     = 2;

    private  int        myTcpPort;
    /**
     * Final, so the accept thread and stop() work on the same socket; closing it is what ends the
     * accept loop.
     */
    private  final ServerSocket      myServerSocket;
    private Thread       myThread;

    /**
     * Used for broadcasts, the wake lock and the app-private temporary files; the constructor
     * rejects null.
     */
    private Context                 mContext = null;
    /**
     * Written by the accept thread and read through getState from other threads.
     */
    private int                     mState = STOPPED;
    /**
     * One partial wake lock shared by all sessions. Each HTTPSession acquires it while running and
     * releases it at the end; platform wake locks are reference-counted by default, so the CPU
     * stays awake while any session is active.
     */
    private PowerManager.WakeLock   mWakeLock = null;

    /**
     * Hands out slot numbers 0 to 9 in turn: once the counter reaches 10 it is reset before use,
     * so the eleventh call returns 0 again.
     */
    public static synchronized int getPrefixNumberOfTmpFile(){
        if(  sTmpfileNamePrefixCount >= MAX_TMP_FILE_PREFIX_NUM ) {
            sTmpfileNamePrefixCount = 0;
        }
        return sTmpfileNamePrefixCount++;
    }

    /**
     * Pulls DLNA protocol info out of a URI whose segments are separated by '!'. The first segment
     * containing http-get is split on ':'; its third field is appended to mimeType, and its fourth
     * field, unless it is "*", is copied into the features buffer and scanned for the CI and PN
     * parameters. The three DLNA buffers must be non-null and empty. Returns 0 when parsing ends
     * normally, including when no http-get segment exists, and -1 on bad arguments or an
     * exception.
     */
    public static int parseHTTPUri( String uri, StringBuffer dlnaContentFeaturesDlnaOrg
            ,StringBuffer dlna4thField_Ci_Param,StringBuffer dlna4thField_Pn_Param
            ,StringBuffer mimeType){
        if( uri == null || dlnaContentFeaturesDlnaOrg == null || dlna4thField_Ci_Param == null || dlna4thField_Pn_Param == null ){
            Log.e( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"parseHTTPUri  null input!! " );
            return -1;
        }
        if( uri == null ||dlnaContentFeaturesDlnaOrg.length() != 0 || dlna4thField_Ci_Param.length() != 0|| dlna4thField_Pn_Param.length() != 0  ){
            Log.e( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"parseHTTPUri  Illegal Argument " );
            Log.e( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"dlnaContentFeaturesDlnaOrg :"+dlnaContentFeaturesDlnaOrg.toString());
            Log.e( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"dlna4thField_Ci_Param :"+dlna4thField_Ci_Param.toString());
            Log.e( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"dlna4thField_Pn_Param :"+dlna4thField_Pn_Param.toString());
            return -1;
        }

        // Example: "/f.jpg!http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1" gives mimeType
        // image/jpeg, a features value equal to the whole fourth field, a CI of "DLNA.ORG_CI=1"
        // and a PN of "DLNA.ORG_PN=JPEG_SM".
        String[] subString = uri.split("!");
        String[] protocolInfo = null;
        try{
            for( int i=0; i<subString.length; i++){
                if( subString[i].contains("http-get")){
                    // Only the first matching segment is used. A segment with fewer than four
                    // colon fields makes the index lookups below throw; the catch then returns -1,
                    // possibly after the MIME type was already appended.
                    protocolInfo =  subString[i].split(":");
                    break;
                }
            }


            if( protocolInfo == null){
                Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"no protocolinfo" );
                return 0;
            }

            mimeType.append(protocolInfo[PROTOCOLINFO_MIME_TYPE_NUMBER]);

            // A wildcard fourth field leaves the three DLNA buffers empty, which serveFile treats
            // as having no DLNA parameters.
            if( protocolInfo[PROTOCOLINFO_4TH_FIELD_NUMBER].equals("*")){
                return 0;
            }

            String[] dlnaExpandedData = protocolInfo[PROTOCOLINFO_4TH_FIELD_NUMBER].split(";");
            if( dlnaExpandedData != null ){
                for( int i=0; i<dlnaExpandedData.length; i++){
                    // Rebuilds the fourth field with ';' placed only between entries, so the
                    // features buffer ends up equal to the original field.
                    dlnaContentFeaturesDlnaOrg.append(dlnaExpandedData[i]);
                    if( (i < dlnaExpandedData.length ) && ( i != (dlnaExpandedData.length-1) ) ){
                        dlnaContentFeaturesDlnaOrg.append(";");
                    }
                }

                // The first entry holding CI=1 or CI=0 decides; a field with neither leaves the CI
                // buffer empty, which serveFile treats as no transcoding.
                for( int i=0; i<dlnaExpandedData.length; i++){
                    if( dlnaExpandedData[i].contains("DLNA.ORG_CI=1")){
                       dlna4thField_Ci_Param.append("DLNA.ORG_CI=1");
                        break;
                    }else if( dlnaExpandedData[i].contains("DLNA.ORG_CI=0")){
                       dlna4thField_Ci_Param.append("DLNA.ORG_CI=0");
                        break;
                    }
                }

                // Unlike CI, every entry containing DLNA.ORG_PN= is appended, with no separator,
                // so several matches are concatenated.
                for( int i=0; i<dlnaExpandedData.length; i++){
                    if( dlnaExpandedData[i].contains("DLNA.ORG_PN=")){
                       dlna4thField_Pn_Param.append(dlnaExpandedData[i]);
                    }
                }

                // A missing PN is only logged; the return value is still 0.
                if( dlna4thField_Pn_Param.length() == 0){
                    Log.w(TAG, SUB_TAG+"thread id " + Thread.currentThread().getId()
                        +"#there is not any proper DLNA.ORG_PN." );
                    return 0;
                }

                return 0;
            }else{
                 Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"dlnaExpandedData is null" );
                return 0;
            }
        }catch(Exception e){
            Log.e( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+e.toString() );
            Log.e( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"input uri : "+uri);
            Log.e( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"== Check uri generation logic. (com.sonyericsson.dlna.media.DlnaResUtil.java) ==" );
        }
        return -1;
    }

    /**
     * Binds the listening socket before the accept thread exists, so a port that can't be bound
     * fails here with IOException and no thread is started. A null context is rejected with
     * IllegalArgumentException before any socket is opened.
     */
    public NanoHTTPD( int port,Context context)throws IOException, IllegalArgumentException{
        if(context == null ){
            throw new IllegalArgumentException();
        }

        myTcpPort = port;
        myServerSocket = getServerSocket(myTcpPort);
        // 0x2000 bytes, the same size as the buffer each session reads the request header into.
        myServerSocket.setReceiveBufferSize(0x2000);
        mContext = context;
        if( mContext != null){
            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running without the screen; sessions acquire it
            // only while they run.
            mWakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, SUB_TAG);
        }
        // Accept loop: it announces RUNNING, then blocks in accept and hands each socket to a new
        // HTTPSession. Each session starts its own thread, so connections are served concurrently.
        myThread = new Thread(new Runnable(){
            @Override
            public void run(){
                Intent  startBroadcastintent=new Intent(STREAMING_SERVER_STATUS_CHANGE_ACTION);
                startBroadcastintent.putExtra( EXTRA_STREAMING_SERVER_STATUS, "RUNNING" );
                mContext.sendBroadcast(startBroadcastintent);
                mState = RUNNING;
                try{
                    while(true){
                        new HTTPSession(myServerSocket.accept(),mContext);
                    }
                }catch ( Exception e){
                    // Any exception ends the loop, including the one accept throws after stop()
                    // closes the socket; the finally block still runs.
                    return;
                }finally{
                    // Cleanup runs once per server lifetime: it marks the server stopped,
                    // announces STOPPED, then removes all ten temporary scaled-image slots.
                    mState = STOPPED;

                    Intent  finishBroadcastintent=new Intent(STREAMING_SERVER_STATUS_CHANGE_ACTION);
                    finishBroadcastintent.putExtra( EXTRA_STREAMING_SERVER_STATUS, "STOPPED" );
                    mContext.sendBroadcast(finishBroadcastintent);

                    // Remove every temporal scaled image file.
                    for(int i=0; i<10; i++){
                        // These names match the ones serveFile builds from sScaledTmpFilename plus
                        // getPrefixNumberOfTmpFile, which yields 0 to 9.
                        final String deleteFileName = sScaledTmpFilename+i;
                        try{
                            mContext.deleteFile(deleteFileName);
                        } catch( Exception e ){
                        }
                    }
                }
            }
        });
        // The accept thread runs at maximum priority, while the session threads it spawns run at
        // normal priority.
        myThread.setPriority(Thread.MAX_PRIORITY);
        myThread.setName( TAG+"-"+SUB_TAG+"NanoHTTPD");
        myThread.start();
    }

    /**
     * Handles a request. Delegates to serveFile().
     */
    public Response serve( String uri, String method, Properties header,
            Properties parms, Properties files, Properties UPnPDlnaInfo ){

        Enumeration e = header.propertyNames();
        while ( e.hasMoreElements())
        {
            String value = (String)e.nextElement();
        }
        e = parms.propertyNames();
        while ( e.hasMoreElements())
        {
            String value = (String)e.nextElement();
        }

        if( files != null ){
            e = files.propertyNames();
            while ( e.hasMoreElements())
            {
                String value = (String)e.nextElement();
            }
        }

        // Paths are resolved against the process working directory ".", and serveFile confines
        // them to it.
        return serveFile( uri, header, new File("."), true, UPnPDlnaInfo ,method);
    }


    /**
     * Reports RUNNING only once the accept thread has begun; just after the constructor returns it
     * can still report STOPPED.
     */
    public int getState() {
        return mState;
    }


    /**
     * Binds to all local interfaces on the given port with the default backlog.
     */
    private ServerSocket getServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }

    /**
     * Closing the socket makes the blocked accept in the server thread throw, which ends the loop
     * and triggers the STOPPED broadcast and temporary-file cleanup; sessions already running are
     * not interrupted.
     */
    public void stop() {
        try{
            myServerSocket.close();
        }
        catch (Exception ioe){
            Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"NanoHTTPD InterruptedException : " +ioe.toString() );
        }
    }

    /**
     * Starts the server on the port given in args, or on the default port.
     * Returns null if the server could not be started.
     */
    public static NanoHTTPD main(String[] args,Context context) {
        int lopt = -1;
        int port = DEFAULT_PORT_NUMBER;
        NanoHTTPD httpd = null;
        // Only the first argument is read, as the port number; with no arguments the server
        // listens on port 80.
        if ( args.length > 0 )
        {
            if ( lopt != 0 ) {
                port = Integer.parseInt( args[0] );
            }
        }
        try{
            // An IOException from binding or an IllegalArgumentException for a null context is
            // logged and reported as a null result instead of being thrown.
            httpd = new NanoHTTPD( port, context);
        }
        catch( Exception ex )
        {
            Log.e( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"main(String[] args) : Couldn't start server:\n" + ex );
            return null;
        }
        return httpd;
    }

    /**
     * Serves the file named by uri under homeDir, checking the HTTP and DLNA headers.
     */
    public Response serveFile( String uri, Properties header, File homeDir,
            boolean allowDirectoryListing ,Properties UPnPDlnaInfo, String method )
    {
        // Reserves a temporary name on every call, including HEAD and rejected requests, so each
        // request advances the shared slot counter.
        String TmpTranscodedFileName = sScaledTmpFilename+getPrefixNumberOfTmpFile();
        Response httpRes = null;
        if ( !homeDir.isDirectory()){
            Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+HTTP_INTERNALERROR+"text/plain"+"INTERNAL ERRROR: serveFile(): given homeDir is not a directory." );
            httpRes = new Response( HTTP_INTERNALERROR, MIME_PLAINTEXT,
                    "INTERNAL ERRROR: serveFile(): given homeDir is not a directory." );
        }else {
            // Remove URL arguments
            String s = uri.trim().replace( File.separatorChar, '/' );

            // Drops the query string here; decodeHeader already parsed the parameters into parms.
            if ( s.indexOf( '?' ) >= 0 ){
                s = s.substring(0, s.indexOf( '?' ));
            }

            // Strip scheme and host from an absolute URI; HTTP/1.1 requires the Host header.
            String host_header = header.getProperty("host", null);
            if (host_header != null) {
                String lowerUri =  s.toLowerCase(Locale.US);
                if (lowerUri.startsWith("http://")) {
                    String  scheme_domain = "http://"+host_header;
                    if (!s.contains(scheme_domain)) {
                        httpRes = new Response(HTTP_BADREQUEST, null, "BAD REQUEST: illegal URL");

                        return httpRes;
                    }
                    s = s.replace(scheme_domain, "");
                }
            }
            else {
                // Without a Host header, only HTTP/1.1 requests are rejected; a request line
                // without a version stores no http_version and passes.
                String http_version = header.getProperty("http_version", null);
                if (http_version != null && http_version.equalsIgnoreCase("HTTP/1.1")) {
                    httpRes = new Response(HTTP_BADREQUEST, null, "BAD REQUEST: Missing \"HOST\" in header field");
                    return httpRes;
                }
            }

            File file = new File( homeDir, s );

            try{
                // Compares canonical paths, so ".." segments and symbolic links are resolved
                // before checking that the file lies under homeDir; a failure to canonicalise is
                // answered with 403.
                if ( !isInsideDirectory( homeDir, file ) ){
                    httpRes = new Response( HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Won't serve files outside the home directory." );
                    return httpRes;
                }
            }catch( IOException e ){
                httpRes = new Response( HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed." );
                return httpRes;
            }

            // Get MIME type from the URI's protocol info, else from file name extension
            String mime = UPnPDlnaInfo.getProperty(  PROPERTY_KEY_MEDIA_MIME_TYPE );

            try{
                // initDlnaInfo stores the MIME key on every request, as an empty string when the
                // URI had no protocol info; only then is the extension table used. For example,
                // "song.MP3" becomes audio/mpeg after lower-casing, and an unknown or missing
                // extension falls back to application/octet-stream.
                if ( mime.length() <= 0  ){
                    int dot = file.getCanonicalPath().lastIndexOf( '.' );
                    if ( dot >= 0 ){
                        mime = theMimeTypes.get( file.getCanonicalPath().substring( dot + 1 ).toLowerCase(Locale.US));
                    }
                    if ( mime == null ){
                        mime = MIME_DEFAULT_BINARY;
                    }
                }
            }catch( Exception e){
                httpRes = new Response( HTTP_INTERNALERROR, null, "FORBIDDEN: Reading file failed." );
                return httpRes;
            }

            // Check Transfer-Encoding item. Only chunked is supported.
            String transfer_encoding = header.getProperty("transfer-encoding", null );
            // Any Transfer-Encoding other than chunked gets 501; runExecution has already read and
            // dropped a chunked request body.
            if ( (transfer_encoding != null) && (!transfer_encoding.equalsIgnoreCase("chunked"))){
                httpRes =  new Response( HTTP_NOTIMPLEMENTED, mime, "Error 501, not implemented" );
                return httpRes;
            }

            // Check transferMode.dlna.org item.
            String dlna_transferMode = UPnPDlnaInfo.getProperty(  PROPERTY_KEY_DLNA_TRANSFER_MODE_DLNA_ORG, null );
            if ( dlna_transferMode != null  ){
                // The requested transfer mode must suit the media class; all other combinations,
                // Background included, pass this check.
                if ( (mime.contains( "audio/" ) || mime.contains( "video/" ) ) && dlna_transferMode.equals(HTTP_DLNA_TM_I)){
                    httpRes =  new Response( HTTP_NOTACCEPTABLE, mime, "Error 406, transfer mode not acceptable." );
                    return httpRes;
                }else if( ( mime.contains( "image/" ) )&& dlna_transferMode.equals(HTTP_DLNA_TM_S)){
                    httpRes =  new Response( HTTP_NOTACCEPTABLE, mime, "Error 406, transfer mode not acceptable." );
                    return httpRes;
                }
            }

            // Check timeseekrange.dlna.org header.
            if( header.getProperty( HTTP_HEADER_TIME_SEEK_RANGE_DLNA_ORG, null) != null ){
                httpRes =  new Response( HTTP_NOTACCEPTABLE, mime, "Error 406, Time Seek Range header not acceptable." );
                return httpRes;
            }

            // Check playspeed.dlna.org header.
            if( header.getProperty( HTTP_HEADER_PLAY_SPEED_DLNA_ORG, null) != null ){
                httpRes =  new Response( HTTP_NOTACCEPTABLE, mime, "Error 406, Play Speed header not acceptable." );
                return httpRes;
            }

            // Check realtimeinfo.dlna.org header.
            if( header.getProperty( HTTP_HEADER_REAL_TIME_INFO_DLNA_ORG, null) != null ){
                // Real-time info gets 406 only for Interactive requests; with any other transfer
                // mode, or none, it gets 400.
                if( dlna_transferMode != null && dlna_transferMode.equals(HTTP_DLNA_TM_I)){
                    httpRes =  new Response( HTTP_NOTACCEPTABLE, mime, "Error 406, Real Time Info  header not acceptable." );
                }else{
                    httpRes =  new Response( HTTP_BADREQUEST, mime, "BAD REQUEST: Real Time Info header not acceptable" );
                }
                return httpRes;
            }

            // Make sure the file actually exists
            if ( !file.exists() ){
                // Existence is checked only after all header checks, so a request with a bad
                // header gets that header error even when the file is missing.
                Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+HTTP_NOTFOUND+MIME_PLAINTEXT+"Error 404, file not found."+" Requested File homeDir : "+homeDir+"  uri :"+s);
                httpRes =new Response( HTTP_NOTFOUND, mime, "Error 404, file not found." );
                return httpRes;
            }

            // Partial content response.
            long startFrom = 0;
            // Byte positions are inclusive: outEndTo is the last byte to send and defaults to the
            // file's last byte, so the body length is outEndTo - startFrom + 1.
            long content_length = 0, inEndTo = 0, outEndTo = 0;
            try{
                content_length = file.length();
                outEndTo = file.length() - 1;

                boolean isForcedFullSizeTransfer = false;
                boolean isValidateRange = false;

                String range = header.getProperty( "range", null );
                String endRange = null;
                if ( range != null )
                {
                    // Any Range header marks the response as partial unless the parsing below
                    // falls back to a full transfer. For example, a Range value without the
                    // "bytes=" prefix keeps this flag and a startFrom of 0, giving a 206 for the
                    // whole file with a Content-Range covering all of it.
                    isValidateRange = true;
                    if( mime.contains("image/")){
                        httpRes = new Response( HTTP_NOTACCEPTABLE, mime, "image content can not be requested with range header" );
                        return httpRes;
                    }
                    if ( range.startsWith( "bytes=" ))
                    {
                        range = range.substring( "bytes=".length());
                        int minus = range.indexOf( '-' );
                        // For "bytes=100-199", minus is 3, endRange becomes "199" and range
                        // becomes "100". For "bytes=100-", nothing follows the dash, so endRange
                        // stays null and the range runs to the end of the file.
                        if ( minus > 0 )
                        {
                            if((range.length()-1) > minus){
                                endRange = range.substring( minus+1 ).trim();
                            }
                            range = range.substring( 0, minus );
                        }else {
                            // No start position given: send the whole content.
                            isForcedFullSizeTransfer = true;
                        }

                        try {
                            // When the dash comes first, as in "bytes=-500", range still holds
                            // "-500" and parses to a negative start, but the forced flag has
                            // already selected the full file.
                            startFrom = Long.parseLong( range );
                            if( endRange != null){
                                inEndTo = Long.parseLong(endRange);
                                // An end beyond the last byte is refused with 416; for example,
                                // "bytes=0-1000" on a 1000-byte file fails, because its last index
                                // is 999.
                                if( inEndTo > ( file.length() - 1 ) ){
                                    httpRes = new Response( HTTP_REQRANGENOTSATISFIABLE, "", "request range value is invalid" );
                                    return httpRes;
                                }else{
                                    outEndTo = inEndTo;
                                }
                            }else{
                                outEndTo = file.length() - 1;
                            }

                            // Each invalid start or end leads to a full transfer rather than an
                            // error; the remaining checks are skipped once the forced flag is set.
                            if( !isForcedFullSizeTransfer && startFrom < 0 ){
                                Log.w(TAG, SUB_TAG+"thread id " + Thread.currentThread().getId()+"#"
                                        +"startFrom is negative value" );
                                isForcedFullSizeTransfer = true;
                            }

                            if( !isForcedFullSizeTransfer && ( startFrom > (file.length()-1) ) ){
                                Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"
                                        +"startFrom is more than file length."+" start : "+startFrom+" file length : "+(file.length()-1) );
                                isForcedFullSizeTransfer = true;
                            }
                            if( !isForcedFullSizeTransfer && outEndTo < startFrom ){
                                Log.w(TAG, SUB_TAG+"thread id " + Thread.currentThread().getId()+"#"
                                        +"endTo is less than startFrom");
                                isForcedFullSizeTransfer = true;
                            }

                            // A full transfer resets to the whole file and clears the partial
                            // flag, so the status becomes 200 and no Content-Range is sent.
                            if( isForcedFullSizeTransfer ){
                                Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"some thing wrong on range header. Full size content is transfered." );
                                startFrom = 0;
                                outEndTo = file.length() - 1;
                                isValidateRange = false;
                            }
                        }catch ( NumberFormatException nfe ){
                            // A non-numeric start or end, such as "bytes=abc-", is answered with
                            // 400.
                            Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+nfe.toString());
                            httpRes =  new Response( HTTP_BADREQUEST, "", "byte number could not purse" );
                            return httpRes;
                        }
                    }
                }

                // Check DlnaOrgFeatureFlag. This is only affect contentFeatures.dlna.org header.
                String dlnafeatureflag = header.getProperty( "getcontentfeatures.dlna.org", null);
                // True only when the client sent getcontentfeatures.dlna.org with the value 1; any
                // other value gets 400, and without the header the contentFeatures.dlna.org
                // response header is simply left out.
                boolean dlnafeatureValidFlag = false;

                if( dlnafeatureflag != null){
                    dlnafeatureValidFlag = dlnafeatureflag.equals( "1" ) ;
                    if( !dlnafeatureValidFlag){
                        httpRes =  new Response( HTTP_BADREQUEST, "", "head getcontentfeatures.dlna.org get an improper value :"+dlnafeatureflag+", while 1 is expected."
                                );
                        return httpRes;
                    }
                }

                // Relies on initDlnaInfo having stored the CI key; an empty value means no
                // transcoding.
                boolean isCiParamTurnedOn = UPnPDlnaInfo.getProperty(  PROPERTY_KEY_DLNA_4TH_FIELD_CI_PARAM ).equals("DLNA.ORG_CI=1");
                boolean isTransCodeDataSend = false;
                File tmpTargetFile = file;
                if (isCiParamTurnedOn) {
                    // Set before the method check, so a HEAD request with CI=1 is answered as
                    // chunked without the temporary file being produced.
                    isTransCodeDataSend = true;

                    if (method.equalsIgnoreCase("GET")) {
                        // On success, the scaled temporary file replaces the original for length,
                        // status and body. A null result, for example when the PN names none of
                        // the JPEG sizes, falls back to the original file with Content-Length
                        // output.
                        tmpTargetFile = imageTranscode(file, UPnPDlnaInfo, TmpTranscodedFileName);
                        if (tmpTargetFile != null) {
                            file = tmpTargetFile;
                        } else {
                            isTransCodeDataSend = false;
                        }
                        // The end position is reset to the last byte of whichever file is now
                        // served, discarding any requested range end.
                        outEndTo = file.length() - 1;
                    }
                }

                // Open the file and output streams
                FileInputStream fis = new FileInputStream( file );
                // Measured after any transcoding, so the Content-Range total describes the file
                // actually sent.
                content_length = file.length();
                try {
                    // Skips to the range start. The stream stays open as the response body and is
                    // closed after sending by sendResponse and runExecution.
                    if( fis.skip(startFrom) < 0 ){
                        fis.close();
                        httpRes = new Response( HTTP_INTERNALERROR, mime, "Internal Server Error: illegal file");
                        return httpRes;
                    }else{
                        InputStream is = fis;
                        String http_status_code = HTTP_OK;
                        // 206 is chosen whenever a start offset is in effect or a Range header
                        // survived checking; otherwise the status is 200.
                        if ( startFrom > 0 || file.length() > content_length || isValidateRange ) {
                            http_status_code = HTTP_PARTIAL_CONTENT;
                        }
                        httpRes= new Response( http_status_code, mime, is);
                    }
                }catch ( IOException e ){
                      fis.close();
                      httpRes =  new Response( HTTP_INTERNALERROR, mime, "Internal Server Error: Reading file failed." );
                      return httpRes;
                }

                // Stored even when no transcoding took place; sendResponse deletes this name once
                // sending ends.
                httpRes.mTmpTranscodedFile = TmpTranscodedFileName;
                httpRes.addHeader( HTTP_HEADER_PRAGMA, "no-cache" );
                httpRes.addHeader( HTTP_HEADER_CACHE_CONTROL, "no-cache" );

                // this response does not use chunked item.
                if( !isTransCodeDataSend ){
                    // Example: "bytes=100-199" gives an mOutSize of 100, and sendResponse stops
                    // writing after exactly that many bytes, even though the stream continues to
                    // the end of the file.
                    httpRes.mOutSize = outEndTo - startFrom +1;
                    httpRes.addHeader( HTTP_HEADER_CONTENT_LENGTH, ""+httpRes.mOutSize);

                    if ( range != null && !isForcedFullSizeTransfer ){
                        httpRes.addHeader( HTTP_HEADER_CONTENT_RANGE,
                                    "bytes "+startFrom+"-"+outEndTo+"/"
                                    +content_length );
                    }
                }else{
                    // Chunked output carries no Content-Length; sendResponse detects this header
                    // and frames the body in chunks.
                    httpRes.addHeader(HTTP_HEADER_TRANSFER_ENCODING, "chunked" );
                }

                // Send out contentFeatures.dlna.org item.
                if( dlnafeatureValidFlag ){
                    String ContentFeaturesDlnaOrg = UPnPDlnaInfo.getProperty(  PROPERTY_KEY_DLNA_FEATURES_DLNA_ORG );
                    if( ContentFeaturesDlnaOrg != null ){
                        httpRes.addHeader( HTTP_HEADER_CONTENT_FEATURES_DLNA_ORG, ContentFeaturesDlnaOrg);
                    }
                }

                // Send out transferMode.dlna.org item.
                if ( mime.contains( "audio/" ) || mime.contains( "video/" ) ){
                    httpRes.addHeader(HTTP_HEADER_TRANSFER_MODE_DLNA_ORG, HTTP_DLNA_TM_S );
                }else {
                    httpRes.addHeader(HTTP_HEADER_TRANSFER_MODE_DLNA_ORG, HTTP_DLNA_TM_I );
                }

            }catch( Exception ex ){
                // Any failure after the existence check deletes the reserved temporary file and
                // answers 403.
                Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"Exception : "+ex.toString() );
                if( TmpTranscodedFileName != null){
                    mContext.deleteFile(TmpTranscodedFileName);
                }
                httpRes = new Response( HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed." );
            }
        }

        return httpRes;
    }

    /**
     * Example: with home "/data/app", the target "/data/app2/f" fails because a separator is
     * appended before the prefix test, while "/data/app/f" passes; the home directory itself also
     * counts as inside. getCanonicalPath may throw IOException, which the caller turns into 403.
     */
    private static boolean isInsideDirectory( File dir, File file ) throws IOException {
        String base = dir.getCanonicalPath();
        final String target = file.getCanonicalPath();
        if ( target.equals( base ) ){
            return true;
        }
        if ( !base.endsWith( File.separator ) ){
            base = base + File.separator;
        }
        return target.startsWith( base );
    }

    /**
     * Produces a scaled copy only for the JPEG profile named in the PN parameter, with bounds of
     * 160x160 for TN, 640x480 for SM, 1024x768 for MED and 4096x4096 for LRG. The data goes
     * through ImageResizer.createJpegImage_WriteData2Os_v1 into the named app-private file, and a
     * File for that path is returned. Any other profile, any exception or an OutOfMemoryError
     * yields null.
     */
    private File imageTranscode( File file, Properties UPnPDlnaInfo,String TmpTranscodedFileName ){
        File tmpTargetFile = null;
        if( TmpTranscodedFileName == null){
            Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"TmpTranscodedFileName is null");
            return null;
        }

        try{
            OutputStream imageTrnsOs = null;
            String filePath = null;
            int maxWidth = -1;
            int maxHeight= -1;

            boolean isImageScale = false;
            // Tested in this order using contains, so the first profile that matches decides.
            if( UPnPDlnaInfo.getProperty( PROPERTY_KEY_DLNA_4TH_FIELD_PN_PARAM ).contains("ORG_PN=JPEG_TN")){
                maxWidth = 160;
                maxHeight= 160;
                isImageScale = true;
            }else if( UPnPDlnaInfo.getProperty( PROPERTY_KEY_DLNA_4TH_FIELD_PN_PARAM ).contains("ORG_PN=JPEG_SM")){
                maxWidth = 640;
                maxHeight= 480;
                isImageScale = true;
            }else if( UPnPDlnaInfo.getProperty( PROPERTY_KEY_DLNA_4TH_FIELD_PN_PARAM ).contains("ORG_PN=JPEG_MED")){
                maxWidth = 1024;
                maxHeight= 768;
                isImageScale = true;
            }else if( UPnPDlnaInfo.getProperty( PROPERTY_KEY_DLNA_4TH_FIELD_PN_PARAM ).contains("ORG_PN=JPEG_LRG")){
                maxWidth = 4096;
                maxHeight= 4096;
                isImageScale = true;
            }

            if( isImageScale ){
                filePath = file.getPath();
                // MODE_PRIVATE replaces any earlier file in this slot, and the finally block
                // closes the stream even when writing fails.
                imageTrnsOs = mContext.openFileOutput(TmpTranscodedFileName, Context.MODE_PRIVATE);
                try{
                    ImageResizer.createJpegImage_WriteData2Os_v1( filePath , maxWidth, maxHeight,imageTrnsOs);
                }finally{
                    imageTrnsOs.close();
                }

                // Built only after writing succeeded, so a failure anywhere above returns null
                // rather than a partly written file.
                final String TmpfilePath = mContext.getFilesDir()+"/"+TmpTranscodedFileName;
                tmpTargetFile = new File(TmpfilePath);
            }
        }catch(Exception e){
            Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+e.toString());
        } catch(final OutOfMemoryError oom) {
           Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+oom.toString());
        }
        return tmpTargetFile;
    }

    /**
     * True when the four bytes ending at lastIndexOfFilled are CR LF CR LF, the blank line that
     * ends an HTTP header. The caller must pass an index of at least 3; smaller values index
     * before the start of the array.
     */
    private static boolean hasEmptyLine(byte[] httpHeader, int lastIndexOfFilled){
        if( httpHeader[lastIndexOfFilled-3] == 13 &&
                httpHeader[lastIndexOfFilled-2] == 10 &&
                httpHeader[lastIndexOfFilled-1] == 13 &&
                httpHeader[lastIndexOfFilled] == 10){
            return true;
        }
        return false;
    }

    /**
     * Reads and discards input that is already available, at most five reads of 1 KB each. It
     * stops early when nothing is available or a read fails, and is used when the header buffer is
     * already full.
     */
    private static void disposeInputStreamData( InputStream is ){
        final int readlenUnit = 1024;
        final byte[] disposedBuffer = new byte[readlenUnit];
        for ( int retryCount=0; retryCount<5; retryCount++){
            try{
                if( is.available() > 0){
                    final int readlen = is.read(disposedBuffer, 0, readlenUnit);
                }else{
                    break;
                }
            }catch( Exception ex ){
                Log.w(TAG, "NanoHTTPD : disposeInputStreamData"+ex.toString());
                break;
            }
        }
    }

    /**
     * Created once per accepted connection; its thread serves a single request and then closes the
     * socket.
     */
    public final class HTTPSession implements Runnable
    {
        /**
         * Size of the header buffer; a request header longer than this is cut to its first 8192
         * bytes.
         */
        private final static int InputBufferSize = 0x2000;
        /**
         * Timing for readDataFromHttpInputStream: up to three waits of 500 ms each for the end of
         * a header that arrives in pieces.
         */
        private final static int HEADER_RETRIEVE_RETRY_INTERVAL_TIME_MS =  500;
        private final static int HEADER_EMPTY_LINE_CHECK_RETRY_COUNT = 3;

        private Socket mySocket;
        private Context mContext;

        /**
         * The thread starts inside the constructor, so the session is already running when the
         * accept loop's new expression returns.
         */
        public HTTPSession( Socket s, Context c ){
            mySocket = s;
            mContext = c;
            Thread t = new Thread( this );
            t.setPriority(Thread.NORM_PRIORITY);
            t.setName( TAG+"-NanoHTTPD"+" : HTTPSession" );
            t.start();
        }

        @Override
        public void run(){
            try{
                // Acquired before any I/O and released in finally, so the wake lock count stays
                // balanced even when runExecution throws.
                if( mWakeLock!= null){
                    mWakeLock.acquire();
                }

                runExecution();
            }catch( Exception e ){
            }finally{
                if( mWakeLock!= null){
                    mWakeLock.release();
                }
                // Closes the socket if no earlier step did, for example when no response was
                // written.
                if( !mySocket.isClosed() ){
                    try{
                        mySocket.close();
                    }catch( Exception ex ){
                        Log.w( TAG, SUB_TAG+"socket closed exception :"+ex.toString());
                    }
                }
            }
        }

        /**
         * Polls available() up to ten times at 100 ms, about one second in all, and returns -1 if
         * nothing arrived. It then reads what is there into buf and, while the data doesn't end
         * with a blank line, waits for more, appending it while space remains. Returns the byte
         * count held in buf, or -1 when there is no data or the read fails.
         */
        private int readDataFromHttpInputStream( InputStream is, byte[]buf)
                throws IOException,InterruptedException{
            final int bufsize = buf.length;
            int       rlen=-1;

            int count = 0;
            while ( is.available() <= 0 && count < 10 ){
                // Sleep 100ms to wait HTTP request from remote device.
                try{
                    Thread.sleep(100);
                    count++;
                } catch ( InterruptedException ie ){
                }
            }

             // some time response is empty for achieve request while paused.
            if (is.available() <= 0) {
                return -1;
            }

            // Read the first 8192 bytes.
            rlen = is.read(buf, 0, bufsize);

            // Request packet is sometimes divided. Long interval occasion is also checked.
            if( rlen <= 0 ){
                Log.w( TAG, SUB_TAG+"read size is negative ");
                return -1;
            }else{
                // Check if it is proper body for HTTP header by check last 4 words.
                int retryCount = 0;
                // Only the last four bytes held are tested, so a header followed by body data in
                // the same read doesn't count as complete and uses up the retry waits.
                while( (retryCount++ < HEADER_EMPTY_LINE_CHECK_RETRY_COUNT) &&
                        !NanoHTTPD.hasEmptyLine(buf,(rlen-1))){
                    Thread.sleep(HEADER_RETRIEVE_RETRY_INTERVAL_TIME_MS);
                     // There is possibility that request has not yet dripped.
                     if( is.available()>0 ){
                         // Appends after the bytes already held; once the buffer is full, further
                         // input is drained and discarded instead.
                         if( rlen < bufsize ){
                             rlen += is.read(buf, rlen, (bufsize-rlen));
                         }else{
                             disposeInputStreamData(is);
                         }
                     }
                }
                if( retryCount >= HEADER_EMPTY_LINE_CHECK_RETRY_COUNT){
                    Log.w( TAG, SUB_TAG+"HTTP header retrieval retry count exceeded the MAX count "+HEADER_EMPTY_LINE_CHECK_RETRY_COUNT );
                }
            }

            return rlen;
        }

        /**
         * Reads one request, parses it, and sends HEAD or GET through serve and sendResponse;
         * other methods are only logged, so run() closes the socket without a reply. sendError
         * ends header parsing by throwing InterruptedException after it has written the error
         * response.
         */
        private void runExecution(){
            InputStream is = null;
            Response    r = null;

            try{
                is = mySocket.getInputStream();

                if (is == null){
                    Log.w( TAG, SUB_TAG+"Input Stream is null ");
                    return;
                }else{
                    // Read the request line
                    final int       bufsize = InputBufferSize;
                    byte[]    buf = new byte[bufsize];
                    // Only the bytes returned here are parsed; a header that is still incomplete
                    // by then is parsed as far as it goes.
                    int rlen = readDataFromHttpInputStream(is,buf);
                    if( rlen <= 0){
                        return;
                    }else{
                        // Read till an empty char line.
                        ByteArrayInputStream hbis = new ByteArrayInputStream( buf, 0, rlen );
                        // Header bytes are turned into text with the platform default charset.
                        BufferedReader hin = new BufferedReader( new InputStreamReader( hbis ));
                        Properties pre = new Properties();
                        Properties parms = new Properties();
                        Properties UPnPDlnaInfo = new Properties();
                        Properties header = new Properties();
                        Properties files = new Properties();

                        // Fills pre with the method and uri, parms with the query parameters,
                        // header with lower-cased header fields, and UPnPDlnaInfo with the
                        // protocol info from the URI.
                        decodeHeader(hin, pre, parms, header,UPnPDlnaInfo);

                        // Read the body if the HTTP header has Transfer-Encoding
                        if( header.containsKey( "transfer-encoding" ) ){
                            String transferEncoding = header.getProperty( "transfer-encoding", null );
                            if( transferEncoding != null &&  transferEncoding.equalsIgnoreCase("chunked")){
                                // The chunked request body is read into buf and its result is not
                                // used; request bodies are not passed to serve.
                                Thread.sleep(200);
                                readDataFromHttpInputStream(is,buf);
                            }
                        }

                        final String method = pre.getProperty("method");
                        final String uri = pre.getProperty("uri");

                        String dlna_transferMode = header.getProperty(  "transfermode.dlna.org", null );
                        if ( dlna_transferMode != null  ){
                            // Copies the request's transfer mode into UPnPDlnaInfo, where
                            // serveFile checks it against the MIME type.
                            UPnPDlnaInfo.put( PROPERTY_KEY_DLNA_TRANSFER_MODE_DLNA_ORG, dlna_transferMode);
                        }

                        if( method.equalsIgnoreCase( "HEAD" )){
                            // HEAD passes a null body stream to sendResponse, so only the status
                            // and headers are written; the Response's own stream is closed in the
                            // finally block below.
                            files = null;
                            r = serve( uri, method, header, parms, files ,UPnPDlnaInfo);
                            if( r == null ){
                                Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"HEAD response is null");
                                sendError( HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: Serve() returned a null response.");
                            }else{
                                sendResponse( r.status, r.mimeType, r.header, null ,r);
                            }
                        }else if( method.equalsIgnoreCase( "GET" )){
                            r = serve( uri, method, header, parms, files ,UPnPDlnaInfo);
                            if( r == null ){
                                Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"GET response is null");
                                sendError( HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: Serve() returned a null response.");
                            }else{
                                sendResponse( r.status, r.mimeType, r.header, r.data ,r);
                            }
                        }else {
                            Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"no supported operation"+method.toString() );
                        }
                    }
                }
            }catch ( IOException ioe ){
                Log.w( TAG, SUB_TAG+"IOException occurred in HTTPSession runnable."+ioe.toString() );
                try{
                    // sendError writes a 500 and then throws InterruptedException, which the
                    // Throwable catch absorbs.
                    sendError( HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
                } catch ( Throwable t ) {
                }
            }catch ( InterruptedException ie ){
                Log.w( TAG, SUB_TAG+"SendError. Fail on some operation :" +ie.toString() );
            }finally{
                if(  is != null ){
                    try{
                        is.close();
                    } catch ( Exception ex ){
                        Log.w( TAG, SUB_TAG+"failed closing InputStream :"+ex.toString());
                    }
                }
                // For HEAD this is the only close of the body stream; for GET, sendResponse has
                // already closed it, and under the Closeable contract closing it again has no
                // effect.
                if(  r!= null && r.data != null){
                    try{
                        r.data.close();
                    } catch ( Exception e ){
                        e.printStackTrace();
                        Log.w( TAG, SUB_TAG+"failed closing InputStream of HTTP response :"+e.toString());
                    }
                }
            }
        }

        /**
         * Decodes the sent headers and loads the data into Key/value pairs
         */
        public void decodeHeader( BufferedReader in, Properties pre, Properties parms, Properties header, Properties UPnPDlnaInfo)
                throws  InterruptedException{
            // Reads the request line, decodes the URI's percent-encoding, hands the decoded URI to
            // initDlnaInfo, and moves the query string into parms. When a version token follows,
            // it reads header lines until the first empty one. A missing method or URI token
            // triggers sendError, which writes a 400 and throws InterruptedException, so parsing
            // stops there.
            try {
                  String inLine = in.readLine();
                  if ( inLine != null ){
                      StringTokenizer st = new StringTokenizer( inLine );
                      if ( !st.hasMoreTokens())
                          sendError( HTTP_BADREQUEST, "BAD REQUEST: Syntax error. Usage: GET /example/file.html" );

                      String method = st.nextToken();
                      pre.put("method", method);

                      if (!st.hasMoreTokens())
                          sendError( HTTP_BADREQUEST, "BAD REQUEST: Missing URI. Usage: GET /example/file.html" );

                      String uri = st.nextToken();

                      //Decode the URI if the UTF-8 comes.
                      uri = Uri.decode(uri);
                      // Runs before the query is removed, so '!' segments that come after a '?'
                      // are still seen by the protocol-info parser.
                      initDlnaInfo(uri, UPnPDlnaInfo);

                      //Decode the query parameters from a part of the uri.
                      int qmi = uri.indexOf( '?' );
                      if ( qmi >= 0){
                          decodeParms( uri.substring( qmi+1 ), parms );
                          uri = uri.substring( 0, qmi );
                      }

                      // If there's another token, it's protocol version,
                      // followed by HTTP headers. Store version and parse headers.
                      // NOTE: this forces header names lowercase since they are
                      // case insensitive and vary by client.
                      if ( st.hasMoreTokens()){
                          String httVer = st.nextToken();
                          // Stored for serveFile's Host check. A request line with only a method
                          // and URI has no version, so no header lines are read at all.
                          header.put( "http_version", httVer );

                          String line = in.readLine();
                          while ( line != null && line.trim().length() > 0 ){
                              // Lines without a colon are skipped, and a repeated header keeps
                              // only its last value, because put replaces the earlier one.
                              int p = line.indexOf( ':' );
                              if ( p >= 0 ) {
                                  String key = line.substring( 0, p ).trim().toLowerCase(Locale.US);
                                  String value = line.substring( p+1 ).trim();
                                  header.put( key, value);
                              }
                              line = in.readLine();
                          }
                      }
                      // The URI is stored without its query but with its percent-encoding already
                      // decoded.
                      pre.put("uri", uri );
                  }
              }catch ( IOException ioe ){
                  sendError( HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
              }
        }

        /**
         * Decodes the percent encoding scheme.
         */
        private void decodeParms( String parms, Properties p )
                throws  InterruptedException
        {
            // Splits on '&' and stores key=value pairs with the key trimmed; items without '=' are
            // dropped. For example, "a=1&b&c=x%20y" yields a=1 and c="x y". A later duplicate key
            // replaces an earlier one.
            if ( parms == null ) {
                return;
            }

            StringTokenizer st = new StringTokenizer( parms, "&" );
            while ( st.hasMoreTokens()) {
                String e = st.nextToken();
                int sep = e.indexOf( '=' );
                if ( sep >= 0 ) {
                    p.put(Uri.decode(e.substring( 0, sep ) ).trim(), Uri.decode(e.substring( sep+1 )));
                }
            }
        }

        /**
         * Returns an error message as a HTTP response and
         * throws InterruptedException to stop furhter request processing.
         */
        private void sendError( String status, String msg ) throws InterruptedException
        {
            // Sends a plain-text body with no Response object, so sendResponse copies the whole
            // message; it then throws so callers stop processing the request.
            sendResponse( status, "text/plain", null, new ByteArrayInputStream( msg.getBytes()), null );
            throw new InterruptedException();
        }

        /**
         * Sends given response to the socket.
         */
          public void sendResponse( String status, String mime, Properties header, InputStream dataInputStream ,Response r){
              // Writes the status line, each header, a Content-Type when a MIME type is given and
              // a Date when none was supplied, then a blank line and the body. It closes the
              // socket output stream and broadcasts an error intent for codes of 400 or more. Its
              // finally block deletes the response's temporary file and closes the body stream.
              try{
                  boolean isTransferEncoding = false;
                  if ( status == null ){
                      Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"status is null");
                      throw new Error( "dlna-mediasendResponse(): Status can't be null." );
                  }
                  OutputStream out = mySocket.getOutputStream();
                  PrintWriter pw = new PrintWriter( out );
                  // Written through the PrintWriter, which has to be flushed before raw bytes go
                  // to out so that the header text comes before the body.
                  pw.print("HTTP/1.1 "+ status+" \r\n" );

                  if ( header != null ){
                      // Properties is a hash table, so header order on the wire doesn't follow the
                      // order of the addHeader calls.
                      Enumeration<Object> e = header.keys();
                      while ( e.hasMoreElements()){
                          String key = (String)e.nextElement();
                          String value = header.getProperty( key );
                          pw.print( key + ": "+ value + "\r\n" );

                          // Chunked framing is chosen whenever a Transfer-Encoding header is
                          // present, whatever its value.
                          if( key.equalsIgnoreCase(HTTP_HEADER_TRANSFER_ENCODING)){
                              isTransferEncoding = true;
                          }
                      }
                  }

                  if ( mime != null )
                      pw.print( "Content-Type: "+ mime + "\r\n" );

                  // The lookup is case-sensitive, so only a header stored under exactly "Date"
                  // suppresses the generated one.
                  if ( header == null || header.getProperty( "Date" ) == null )
                      pw.print( "Date: "+ gmtFrmt.format( new Date()) + "\r\n" );

                  pw.print("\r\n");
                  pw.flush();

                  long write_size = 0;
                  if( dataInputStream != null){
                      try{
                          // Send out data.
                          int       buffsize = 2048;
                          final byte[] buff = new byte[buffsize];

                          if( !isTransferEncoding ){
                              // Usual data transfer. Content-Length size actually is written out.
                              write_size = (r != null) ? r.mOutSize : Long.MAX_VALUE;
                          }

                          while( true ){
                              // Do not read past the announced Content-Length.
                              if( !isTransferEncoding && write_size < buffsize ){
                                  // Example: with an mOutSize of 5000, the reads are 2048, 2048
                                  // and 904 bytes; then buffsize drops to 0, read returns 0 and
                                  // the loop ends, even if the file stream holds more data after a
                                  // range.
                                  buffsize = (int)write_size;
                              }
                              int read = dataInputStream.read(buff, 0, buffsize);
                              if (read <= 0){
                                  // end of response, send 0 byte data
                                  if( isTransferEncoding ){
                                      // A last chunk of "0" followed by an empty trailer marks the
                                      // end of a chunked body.
                                      String readlen = Integer.toHexString(0);
                                      pw.print(readlen);
                                      pw.print("\r\n");
                                      pw.print("\r\n");
                                      pw.flush();
                                  }
                                  break;
                              }else{
                                  // Send data as chunked taransfer format.
                                  if( isTransferEncoding ){
                                      write_size += read;
                                      // Each chunk is its length in hex, CRLF, the bytes, then
                                      // CRLF; for example, a full 2048-byte read is announced as
                                      // "800".
                                      final String readlen = Integer.toHexString(read);
                                      pw.print(readlen);
                                      pw.print("\r\n");
                                      pw.flush();
                                  }
                                  out.write(buff, 0, read);
                                  if( isTransferEncoding ){
                                      pw.print("\r\n");
                                      pw.flush();
                                  }
                                  if( !isTransferEncoding ){
                                      write_size -= read;
                                  }
                              }
                          }

                       }catch( Exception ex ){
                           // A failed body write, such as one caused by the client disconnecting,
                           // is only logged; the method goes on to flush and close.
                           Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"fail on sending out HTTP body : "+ex.toString());
                       }
                  }

                  out.flush();
                  // Closing a socket's output stream also closes the socket, so each connection
                  // carries one response.
                  out.close();

                  // The status string must be a key of httpStatusCode for this lookup to yield a
                  // code.
                  Integer statusCode = httpStatusCode.get(status);
                  if (statusCode >= 400) {
                      Intent reponseBroadcastIntent = new Intent(STREAM_SERVER_ERROR_ACTION);
                      reponseBroadcastIntent.putExtra(EXTRA_SERVER_ERROR_STATUS_CODE, statusCode);
                      mContext.sendBroadcast(reponseBroadcastIntent);
                  }
              }catch ( IOException ioe ){
                  Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"IOException :"+ioe.toString());
                  try {
                      mySocket.close();
                  }catch( Throwable t ) {
                      Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"Socket close : "+t.toString());
                  }
              }catch ( Exception ex) {
                  Log.w( TAG, SUB_TAG+"thread id "+Thread.currentThread().getId()+"#"+"in response : "+ ex.toString());
              }finally{
                  // Deletion runs even after a failed send, so the slot's temporary file is
                  // removed once the response is finished.
                  if( r!= null && r.mTmpTranscodedFile != null ) {
                      try{
                        mContext.deleteFile(r.mTmpTranscodedFile);
                      } catch ( Exception e ) {
                      }
                  }
                  if (dataInputStream != null) {
                      try{
                          dataInputStream.close();
                      } catch ( Exception ex ) {
                          Log.w( TAG, SUB_TAG+"dataInputStream close is fail : "+ ex.toString());
                      }
                  }
              }
        }

        /**
         * Stores four keys in UPnPDlnaInfo on every call, with empty strings where parseHTTPUri
         * found nothing or failed, so serveFile can read them without null checks. The URI is
         * percent-decoded once more before parsing.
         */
        private void initDlnaInfo(String uri, Properties UPnPDlnaInfo){
            final String decodedUri = Uri.decode(uri);
            StringBuffer DlnaContentFeaturesDlnaOrg = new StringBuffer();
            StringBuffer Dlna4thField_Ci_Param = new StringBuffer();
            StringBuffer Dlna4thField_Pn_Param = new StringBuffer();
            StringBuffer mimeType = new StringBuffer();

            //Parse the HTTP uri
            NanoHTTPD.parseHTTPUri( decodedUri, DlnaContentFeaturesDlnaOrg
                        ,Dlna4thField_Ci_Param, Dlna4thField_Pn_Param ,mimeType);
            UPnPDlnaInfo.put( PROPERTY_KEY_DLNA_4TH_FIELD_CI_PARAM, Dlna4thField_Ci_Param.toString());
            UPnPDlnaInfo.put( PROPERTY_KEY_DLNA_4TH_FIELD_PN_PARAM, Dlna4thField_Pn_Param.toString());
            UPnPDlnaInfo.put( PROPERTY_KEY_DLNA_FEATURES_DLNA_ORG, DlnaContentFeaturesDlnaOrg.toString());
            UPnPDlnaInfo.put( PROPERTY_KEY_MEDIA_MIME_TYPE, mimeType.toString());
        }
    }

    /**
     * Built by serveFile and used by runExecution and sendResponse; its status should be one of
     * the status strings above so the error-broadcast lookup finds it.
     */
    public class Response
    {
        /**
         * HTTP status code after processing, e.g. "200 OK", HTTP_OK
         */
        public String status;

        /**
         * MIME type of content, e.g. "text/html"
         */
        public String mimeType;

        /**
         * Data of the response, may be null.
         */
        public InputStream data;

        /**
         * When a Response without a Transfer-Encoding header is passed to sendResponse, at most
         * this many body bytes are written; only serveFile's success path sets it.
         */
        public long mOutSize = 0;

        /**
         * Name of the app-private temporary file reserved for this response; sendResponse deletes
         * it once sending ends.
         */
        public String mTmpTranscodedFile = null;

        /**
         * Headers for the HTTP response. Use addHeader()
         * to add lines.
         */
        public Properties header = new Properties();

        /**
         * Default constructor: response = HTTP_OK, data = mime = 'null'
         */
        public Response()
        {
            this.status = HTTP_OK;
        }

        /**
         * Basic constructor.
         */
        public Response( String status, String mimeType, InputStream data )
        {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        /**
         * Convenience method that makes an InputStream out of
         * given text.
         */
        public Response( String status, String mimeType, String txt )
        {
            this.status = status;
            this.mimeType = mimeType;
            try {
                // Encoded as UTF-8, a charset every Java platform must support.
                this.data = new ByteArrayInputStream(txt.getBytes("UTF-8"));
            }catch ( UnsupportedEncodingException uee ){
                uee.printStackTrace();
            }
        }

        /**
         * Adds given line to the header.
         */
        public void addHeader( String name, String value )
        {
            // Properties.put replaces any earlier value for the same name, so each header name
            // appears at most once.
            header.put( name, value );
        }

        /**
         * Removes given line from the header.
         */
        public void removeHeader( String name )
        {
            header.remove( name );
        }
    }
}
