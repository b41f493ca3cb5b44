/*
 * Keeps one session with the local REST service in static state and maps the softphone's call
 * events to requests. openDevice attaches and registers the plugin through doAttachDevice, then
 * starts the single EventsListenerThread that reports headset actions back. closeDevice, which
 * that thread also calls when the session is lost, stops the listener and releases. The call
 * methods send requests only while sessionId is non-empty and pluginRegistered is true, and they
 * identify the call by the shared callid counter that onPresentCall advances. Every request goes
 * through RESTConvenienceClass.sendRESTCommand, and only the attach and device-info replies are
 * read.
 */
package net.calrora.client.utils.usb.planctronics_hub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.LineInfo;

/**
 * Call control for Plantronics headsets through the local Spokes REST service.
 */
public class PlantronicsREST
{
    /**
     * Holds the session returned by attach; an empty string means no device is attached, and the
     * call methods check it before sending.
     */
    static String sessionId = "";
    static boolean pluginRegistered = false;
    /**
     * Id of the most recently presented call. Every call method puts it in the callID parameter,
     * so only one call is tracked at a time.
     */
    static int callid = 0;
    /**
     * At most one listener thread exists; doStartEventsListener sets this and doStopEventsListener
     * clears it.
     */
    private static EventsListenerThread eventslistener = null;

    final static String PLUGIN_NAME = "Ringotel_Shell_Plantronics_Plugin";
    final static String BASE_URL = "http://127.0.0.1:32017/";
    
    public static final String TAG = "PlantronicsREST";
    public static boolean DEBUG = false;
    
    /**
     * Set only by doShowDeviceInfo, from its reply.
     */
    public static boolean hasActiveDevice = false;

    /**
     * Returns true when attach produced a session id. On failure it calls doReleaseDevice, which
     * still sends the unregister request.
     */
    public static boolean openDevice()
    {
        doAttachDevice();

        //Initiate plantronics usb device and return true if connection success

        ClientSingleton.toLog(TAG, "open Plantronics device sessionId = "+sessionId);
        
        if( !sessionId.isEmpty() )
        {
            doStartEventsListener( sessionId );
        }else
        {
            ClientSingleton.toLog(TAG, "open Plantronics device error");
            doReleaseDevice();
        }
        
        return !sessionId.isEmpty();
    }

    public static void closeDevice()
    {
        ClientSingleton.toLog(TAG, "closeDevice");
        doStopEventsListener();
        sessionId = "";
        doReleaseDevice();
    }
    
    /*
	 * Get Device Info- make info command REST call
	 */
    public static void doShowDeviceInfo()
    {
        final String DEVICEINFOURL = BASE_URL + "Spokes/DeviceServices/Info";
        
        // Success is a substring test for "isError":false in the reply; any other reply, including
        // an empty one, clears the flag.
        hasActiveDevice = RESTConvenienceClass.sendRESTCommand(DEVICEINFOURL).contains("\"isError\":false");
    }
    
    public static void doAttachDevice()
    {
        String uid = "0123456789"; String pluginName = PLUGIN_NAME;

        final String ATTACHURL = BASE_URL + "Spokes/DeviceServices/Attach?uid=" + uid;
        String tmpResult = RESTConvenienceClass.sendRESTCommand(ATTACHURL);

        // The session id is the quoted value after "Result":". Adding 10 skips that ten-character
        // key, so {"Result":"S1"} yields S1.
        int pos = tmpResult.indexOf("\"Result\":\"");
        if (pos > -1)
        {
                tmpResult = tmpResult.substring((pos + 10));
                pos = tmpResult.indexOf("\"");
                if (pos > -1)
                {
                        tmpResult = tmpResult.substring(0, pos);
                        ClientSingleton.toLog(TAG, "Session id is: " + tmpResult);
                        sessionId = tmpResult;
                }

                // The 250 ms pause between attach and register runs whether or not an id was
                // parsed.
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    Logger.getLogger(PlantronicsREST.class.getName()).log(Level.SEVERE, null, ex);
                }
                //Register plugin
                if (sessionId.length() > 0)
				{
                        // The register reply is not read, so pluginRegistered becomes true
                        // whenever this request is sent.
                        final String REGISTERURL = BASE_URL + "Spokes/SessionManager/Register?name=" + pluginName;
                        RESTConvenienceClass.sendRESTCommand(REGISTERURL);
                        pluginRegistered = true;
                        ClientSingleton.toLog(TAG, "Plugin Plantronics registered");
				}
		}
		else
                {
                        ClientSingleton.toLog(TAG, "Error: Connecting to Device failed, no Result/session detected in response");
                }
    }

    public static void doReleaseDevice()
    {
        //unregister plugin
        String pluginName = PLUGIN_NAME;

        // Unregister is sent every time, even with no session. After 250 ms, a release is sent
        // only if a session id is still set, and the id is then cleared.
        final String UNREGISTERURL = BASE_URL + "Spokes/SessionManager/UnRegister?name=" + pluginName;
        RESTConvenienceClass.sendRESTCommand(UNREGISTERURL);
        pluginRegistered = false;
        try {
            Thread.sleep(250);
        } catch (InterruptedException ex) {
            Logger.getLogger(PlantronicsREST.class.getName()).log(Level.SEVERE, null, ex);
        }

        //send release request if sessionid is not empty
        if (sessionId.length() > 0)
        {
            final String RELEASEURL = BASE_URL + "Spokes/DeviceServices/Release?sess=" + sessionId;
            RESTConvenienceClass.sendRESTCommand(RELEASEURL);
            
            sessionId = "";
        }
    }

    public static void onPresentCall(boolean isInboundCall, String caller_name)
    {
        // The counter advances before the attach check, so a call presented while detached still
        // uses up a number.
        callid++;

        if ((sessionId.length() > 0) && pluginRegistered)
        {
            String tones = "Unknown";
            String pluginName = PLUGIN_NAME;
            String route = "ToHeadset";

            // caller name goes into the query string, so it must be URL-encoded
            String encodedName;
            try {
                // String.valueOf turns a null name into "null". URLEncoder writes spaces as +, and
                // these become %20, so "A B" becomes A%20B.
                encodedName = URLEncoder.encode(String.valueOf(caller_name), "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException ex) {
                encodedName = String.valueOf(caller_name);
            }

            //populate REST command URL
            final String REQUESTURL = BASE_URL + "Spokes/CallServices/"+ ((isInboundCall) ? "IncomingCall" : "OutgoingCall") +"?name=" + pluginName + "&callID=%7B%22Id%22%3A%22" + callid + "%22%7D&contact=%7B%22Name%22%3A%22" + encodedName + "%22%7D&route=" + route + "&tones=" + tones;
            
            // callID and contact are percent-encoded JSON objects, {"Id":"<callid>"} and
            // {"Name":"<name>"}; inbound calls use IncomingCall and all others use OutgoingCall.
            RESTConvenienceClass.sendRESTCommand(REQUESTURL);
        }
        else
            ClientSingleton.toLog(TAG, "Error: You need to Attach device first");
    }

    public static void onTerminateCall()
    {
        if ((sessionId.length() > 0) && pluginRegistered)
        {
            String pluginName = PLUGIN_NAME;

            // Refers to the current callid, which is the last call presented.
            final String TERMINATEURL = BASE_URL + "Spokes/CallServices/TerminateCall?name=" + pluginName + "&callID=%7B%22Id%22%3A%22" + callid + "%22%7D";
            RESTConvenienceClass.sendRESTCommand(TERMINATEURL);
        }
        else
            ClientSingleton.toLog(TAG, "Error: You need to Attach device first");
    }

    public static void onConnectCall( LineInfo lineInfo )
    {
        if ((sessionId.length() > 0) && pluginRegistered)
        {
            String pluginName = PLUGIN_NAME;

            // Inbound lines are answered and any other line is resumed; isInbound is called on
            // lineInfo here, so it must not be null.
            final String ANSWERURL = BASE_URL + "Spokes/CallServices/"+ ((lineInfo.isInbound()) ? "AnswerCall" : "ResumeCall") +"?name=" + pluginName + "&callID=%7B%22Id%22%3A%22" + callid + "%22%7D";
            RESTConvenienceClass.sendRESTCommand(ANSWERURL);
        }
        else
            ClientSingleton.toLog(TAG, "Error: You need to Attach device");
    }

    public static void doHoldCall()
    {
        if ((sessionId.length() > 0) && pluginRegistered)
        {
            String pluginName = PLUGIN_NAME;

            // Holds the call that has the current callid.
            final String HOLDURL = BASE_URL + "Spokes/CallServices/HoldCall?name=" + pluginName + "&callID=%7B%22Id%22%3A%22" + callid + "%22%7D";
            RESTConvenienceClass.sendRESTCommand(HOLDURL);
        }
        else
            ClientSingleton.toLog(TAG, "Error: You need to Attach device");
    }

    public static void onMute(boolean muted)
    {
        if ((sessionId.length() > 0) && pluginRegistered)
        {
            String pluginName = PLUGIN_NAME;

            // The muted flag is appended as the text true or false.
            final String MUTEURL = BASE_URL + "Spokes/CallServices/MuteCall?name=" + pluginName + "&muted="+ muted;
            RESTConvenienceClass.sendRESTCommand(MUTEURL);
        }
        else
            ClientSingleton.toLog(TAG, "Error: You need to Attach device first");
    }

    private static void doStartEventsListener( String sessid )
    {
        // A later open while a listener exists keeps the running thread and the session id it was
        // started with.
        if( eventslistener == null )
        {
            eventslistener = new EventsListenerThread(sessid);
            eventslistener.start();
        }
    }
    
    private static void doStopEventsListener()
    {
        if( eventslistener != null )
        {
            // Only signals the thread and drops the reference without waiting for it to finish;
            // the current pass still completes.
            eventslistener.shotDown();
            eventslistener = null;
        }
    }
    
	private static void doGetCallManagerState()
	{
		// Sends the state query only when attached and registered; the reply is discarded.
		if ((sessionId.length() > 0) && pluginRegistered)
		{
			final String CALLMANAGERSTATEURL = BASE_URL + "Spokes/CallServices/CallManagerState";
			RESTConvenienceClass.sendRESTCommand(CALLMANAGERSTATEURL);
		}
		else {
                        ClientSingleton.toLog(TAG, "Error: You need to Attach device first");
                }
	}
    
}
