/*
 * Background poller that keeps a headset session in use and turns its call events into softphone
 * actions. Each pass of run asks for the session's device events. A reply reporting an invalid or
 * empty session marks the device detached and calls PlantronicsREST.closeDevice, and the loop then
 * ends. Otherwise, after a 200 ms pause, it fetches the plugin's call events, and ParseCallEvents
 * maps each event through RESTConvenienceClass.eCallState to answer, drop or mute calls via
 * AudioCaller. shotDown stops the loop by setting quit, which run checks at each step.
 */
package net.calrora.client.utils.usb.planctronics_hub;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;

import smile.cti.client.LineInfo;

class EventsListenerThread extends Thread{
    /**
     * Written by shotDown from another thread and read by run, hence volatile.
     */
    private volatile Boolean quit = false;
    /**
     * Changed after construction only by run; once it is false, the next pass sets quit and run
     * returns.
     */
    private Boolean deviceAttached;
    private String sessid = "";
    
    /**
     * An empty session id makes the thread exit on its first pass without sending any request.
     */
    public EventsListenerThread( String sessid )
    {
        this.sessid = sessid;
        deviceAttached = (!sessid.isEmpty());
    }
    
    @Override
    public void run() {
        ClientSingleton.toLog(PlantronicsREST.TAG, "Events Listener Starting quit=" + quit + " deviceAttached=" + deviceAttached);
        
            while( !quit )
            {
                if( deviceAttached )
                {
                    if( PlantronicsREST.DEBUG )
                    {
                        ClientSingleton.toLog(PlantronicsREST.TAG, hashCode() + "-- POLLING FOR EVENTS --");
                    }
                    String url = PlantronicsREST.BASE_URL + "Spokes/DeviceServices/Events?sess="+sessid+"&queue=0";
                    String deviceEvents = RESTConvenienceClass.sendRESTCommandWithDebugPrompt(url, "DEVICE EVENTS");
                    
                    // The check is a substring test on the reply text. closeDevice stops this
                    // listener and releases the session; because deviceAttached is already false,
                    // this pass skips the call-events request.
                    if( (deviceEvents.contains("Invalid session id")) ||  (deviceEvents.contains("Empty session id")) )
                    {
                        ClientSingleton.toLog(PlantronicsREST.TAG, "-- ** DEVICE DETACHED / SESSION INVALID ** --");
                        deviceAttached = false;
                        PlantronicsREST.closeDevice();
                    }
                    
                    // Spaces the two requests apart; an interrupt shortens this pause but does not
                    // end the loop.
                    sleepThread(200);
                    
                    // Rechecked because shotDown may have been called during the events request or
                    // the pause.
                    if( !quit && deviceAttached )
                    {
                        final String CALLEVENTS = PlantronicsREST.BASE_URL + "Spokes/CallServices/CallEvents?name="+PlantronicsREST.PLUGIN_NAME;
                        String callEvents = RESTConvenienceClass.sendRESTCommandWithDebugPrompt(CALLEVENTS, "CALL EVENTS");
                        
                        ParseCallEvents(callEvents);
                    }
                }
                else
                    quit = true;
            }
            
        ClientSingleton.toLog(PlantronicsREST.TAG, "Events Listener Stopping");
    }
    
    public void shotDown()
    {
        quit = true;
        
        if( PlantronicsREST.DEBUG )
        {
            ClientSingleton.toLog(PlantronicsREST.TAG, hashCode() + "shotDown quit="+quit);
        }
    }
    
    private void ParseCallEvents( String callEvents )
    {
        // Parsing works on the text between the first '[' and the first ']', split on the
        // "Action": key. Each piece is read as an action key up to its first comma, plus the value
        // after "Id": up to the next comma.
        if( (callEvents.contains("[")) || (callEvents.contains("\"Action\":")) )
		{
				//trim start and end of response
				callEvents = callEvents.substring(callEvents.indexOf("["));
				callEvents = callEvents.substring(0, callEvents.indexOf("]"));

				//parse individual events (split by action)
				String[] actions = callEvents.split("\"Action\":");

				for (String item : actions)
				{
                                    // For a piece such as 5,"CallId":{"Id":42,"Name":"x"} the key
                                    // is "5" and callID is "42". The leading piece, which holds
                                    // what precedes the first action, is skipped when it has no
                                    // comma.
                                    int pos = item.indexOf(",");

                                    if (pos > -1)
                                    {
                                        // Adding 5 skips the five characters of "Id":, so the
                                        // value starts right after the colon.
                                        String callID = item.substring(item.indexOf("\"Id\":") + 5);
                                        callID = callID.substring(0, callID.indexOf(","));
                                        
                                        // The action key is translated to a state name through
                                        // RESTConvenienceClass.eCallState. Names not listed here
                                        // fall to default and are only logged.
                                        switch (RESTConvenienceClass.eCallState.get(item.substring(0, pos)))
                                        {
                                            case "CALL_STATE_ACCEPT_CALL":
                                                    // Accept answers the line that AudioCaller reports
                                                    // as incoming, and terminate drops the active line.
                                                    // Each of them does nothing when no such line
                                                    // exists.
                                                    LineInfo lineInfo = AudioCaller.getIncomingCallLine();
                                                    
                                                    if (lineInfo != null)
                                                        AudioCaller.answerCall(lineInfo);
                                                break;
                                            case "CALL_STATE_TERMINATE_CALL":
                                                    lineInfo = AudioCaller.getActiveLine();
                                                    if( lineInfo != null )
                                                        AudioCaller.dropCall(lineInfo);
                                                break;
                                            case "CALL_STATE_MUTEON":
                                                    AudioCaller.setMute(true);
                                                break;
                                            case "CALL_STATE_MUTEOFF":
                                                    AudioCaller.setMute(false);
                                                break;
                                            default:

                                                break;
                                        }
                                        
                                        ClientSingleton.toLog(PlantronicsREST.TAG, "CallState: " + RESTConvenienceClass.eCallState.get(item.substring(0, pos)) + ", Call ID: " + callID);
                                    }
				}
			}
    }
    
    /**
     * An interrupt is logged and ends the pause early. It does not stop the thread, which ends
     * only through quit.
     */
    private void sleepThread( int millis )
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Logger.getLogger(EventsListenerThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
