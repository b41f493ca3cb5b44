/*
 * Mirrors the CTI client's line states into the native CallKit layer and applies CallKit actions
 * back to the CTI lines. CTI events arrive through stateChanged and are routed to handlers that
 * report calls through native methods; the native incomingCall and outgoingCall return a uuid
 * string that keys the two shared maps. activeCalls holds every reported call, and callsOnHold
 * tracks which of those uuids are held. The private action methods have no Java callers here and
 * act on the line found under the uuid they receive. The native library must load in the static
 * block before the constructor's init call.
 */
package net.calrora.client.ios;

import net.calrora.client.audio.MySignalProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.ServiceManager;
import smile.util.ResourceStore;

/**
 * Bridges line events of the CTI client to the native CallKit integration
 * and handles the call actions reported back by the native side.
 */
public class CallKitAdapter implements LineEventListener {

    static {
        try {
            // The library is first loaded from the MySignalProcessor path prefix and suffix, with
            // System.loadLibrary as the fallback. Failures are only logged, so a missing library
            // surfaces later as UnsatisfiedLinkError from the first native call, such as init in
            // the constructor.
            System.load(MySignalProcessor.nativeLibraryPathPrefix+"callkit"+MySignalProcessor.nativeLibrarySuffix);
            ResourceStore.syslog("CallKitAdapter Library : "+MySignalProcessor.nativeLibraryPathPrefix+"callkit"+MySignalProcessor.nativeLibrarySuffix+" is loaded");
        } catch (Throwable t) {
            ResourceStore.toLog("CallKitAdapter - "+t.getLocalizedMessage());
            try {
                System.loadLibrary("callkit");
            } catch (Throwable e) {
                ResourceStore.toLog("CallKitAdapter - "+e.getLocalizedMessage());
            }
        }
    }

    private ServiceManager serviceManager;
    /**
     * Maps a native uuid to its LineInfo; the same LineInfo can sit under more than one uuid,
     * which is why dropCall checks containsValue before dropping the line.
     */
    private Map activeCalls = new HashMap();
    /**
     * Subset of activeCalls uuids currently held, with the same LineInfo as value.
     */
    private Map callsOnHold = new HashMap();
    /**
     * Set by setGSMCall and cleared in callStateChanged once an unknown uuid reports state 1.
     */
    private String gsmCallNumber;

    /**
     * Creates the callkit adapter.
     */
    public CallKitAdapter(ServiceManager serviceManager) {

        this.serviceManager = serviceManager;
        String application = serviceManager.getApplicationName();
        String image = "Callkit";
        // The native side is initialised with the application name and the fixed image name
        // "Callkit".
        init(application,image);
    }

    public void stateChanged(LineInfo lineInfo) {

        // State 1 is outgoing, 2 incoming, 3 and 5 connected, 9 resumed, 0 and 8 ended; any other
        // state, such as 4, which setHold treats as held, is ignored here.
        switch(lineInfo.getState()) {
            case 1:
                outgoingCall(lineInfo);
                break;
            case 2:
                incomingCall(lineInfo);
                break;
            case 3:
            case 5:
                callConnected(lineInfo);
                break;
            case 9:
                callResumed(lineInfo);
                break;
            case 0:
            case 8:
                callEnded(lineInfo);
                break;
        }
    }

    public void setRecording(LineInfo lineInfo, boolean rec) { }

    /**
     * The number doubles as the display name and video is off; the returned uuid is only logged,
     * not put in activeCalls, so later actions for it find no line.
     */
    public void reportIncomingCall(String phoneNumber) {
        String uuid = incomingCall(phoneNumber,phoneNumber,false);
        ResourceStore.toLog("reportIncomingCall uuid="+uuid+" number="+phoneNumber);
    }

    public void incomingCall(LineInfo lineInfo) {

        String number = lineInfo.getConnectedNumber();
        String name = lineInfo.getPartyName();
        // Compared before the name is decorated, so a plain-number caller shows the decorated name
        // as its number too; with number and name both "100" and trunk "Sales", both become "100 ➔
        // Sales".
        boolean isnumber = number.equals(name);
        String pnum = lineInfo.getPartyNumber();
        // Only external calls get the party number appended, and only when the name does not
        // already end with it, e.g. "Alice" becomes "Alice (5551234)".
        if(!name.endsWith(pnum)) {
            if(lineInfo.isExternal()) {
                name += " ("+pnum+")";
            }
        }
        String dest = serviceManager.getTrunkName(lineInfo.getCalledName(),false);
        if(dest!=null) {
            name += " \u2794 "+dest;
        }

        name = normalizeName(name);
        if(isnumber) {
            number = name;
        }

        // Linear search for a uuid already reported for this line.
        String uuid = null;
        Iterator itr = activeCalls.keySet().iterator();
        while(itr.hasNext()) {
            String key = (String)itr.next();
            if(lineInfo.equals(activeCalls.get(key))) {
                uuid = key;
                break;
            }
        }

        // A known line with a call id is refreshed in place; otherwise a new native call is
        // reported and its uuid stored, even if an older uuid still maps to the same line.
        if(uuid!=null && lineInfo.getCallId()!=null) {
             callUpdated(uuid,number,name,lineInfo.isVideoEnabled());
        }else {
            uuid = incomingCall(number,name,lineInfo.isVideoEnabled());
            activeCalls.put(uuid,lineInfo);
        }

        ResourceStore.toLog("incomingCall uuid="+uuid+" line="+lineInfo.getName()+" name="+name+" number="+number);
    }

    private void outgoingCall(LineInfo lineInfo) {
        // A line already reported under some uuid is not reported again.
        if(activeCalls.containsValue(lineInfo)) return;

        String number = lineInfo.getConnectedNumber();
        String name = normalizeName(lineInfo.toString());
        String uuid = outgoingCall(number,name);
        activeCalls.put(uuid,lineInfo);
        ResourceStore.toLog("outgoingCall uuid="+uuid+" lineInfo="+lineInfo);
    }

    private String normalizeName(String name) {
        // Keeps only letters, numbers, punctuation, separators and symbols.
        name = name.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]",""); // drop control and other non-printable characters
        name = name.replaceAll("[\uD83C\uDF00-\uD83D\uDE4F]|[\uD83D\uDE80-\uD83D\uDEFF]",""); // emoji icons
        return name;
    }

    private void callConnected(LineInfo lineInfo) {
        Iterator itr = activeCalls.keySet().iterator();

        ResourceStore.toLog("callConnected lineInfo="+lineInfo+" callid="+lineInfo.getCallId()+" activeCalls="+activeCalls+" callsOnHold="+callsOnHold+" prevstate="+lineInfo.getPreviousState());

        String id = null;
        // Each uuid is visited once: a matching line with a call id becomes the connected call,
        // one without a call id is ended natively with reason 4 but kept in the map, and every
        // other unheld, non-ringing call is put on hold, 100 ms apart; those are not added to
        // callsOnHold here.
        while(itr.hasNext()) {
            String uuid = (String)itr.next();
            if(lineInfo.equals(activeCalls.get(uuid))) {
                if(lineInfo.getCallId()!=null) {
                    id = uuid;
                }else {
                    callEnded(uuid,4);
                }
            }else if(!callsOnHold.containsKey(uuid)) {

                LineInfo line = (LineInfo)activeCalls.get(uuid);
                if(line!=null && line.getState()==2) {
                    continue;
                }
                holdAction(uuid,true);
                try {
                    Thread.sleep(100);
                }catch(Exception e) { }
            }
        }

        if(id!=null) {
            // A call that was not marked held and was already connected before (previous state 3
            // or 5) only has its display refreshed; a fresh connection is reported natively for
            // outbound calls only. A call that was marked held is unheld instead.
            if(callsOnHold.remove(id)==null) {
                int state = lineInfo.getPreviousState();
                if(state==3 || state==5) {
                    String number = lineInfo.getConnectedNumber();
                    String name = lineInfo.getPartyName();
                    name = name.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]",""); // drop control and other non-printable characters
                    callUpdated(id,number,name,lineInfo.isVideoEnabled());
                }else if(!lineInfo.isInbound()) {
                    callConnected(id);
                }

            }else {
                holdAction(id,false);
            }

            // For a pickup, the first ringing entry is re-pointed to the connected line and
            // reported connected; replacing the value of an existing key leaves the HashMap's
            // structure unchanged, so the iteration is not disturbed, and the break stops it.
            if(lineInfo.getConnectedNumber().startsWith("PICKUP*")) {
                itr = activeCalls.keySet().iterator();
                while(itr.hasNext()) {
                    String uuid = (String)itr.next();
                    LineInfo line = (LineInfo)activeCalls.get(uuid);
                    if(line.getState()==2) {
                        activeCalls.put(uuid,lineInfo);
                        callConnected(uuid);
                        break;
                    }
                }
            }
        }
    }

    private void callResumed(LineInfo lineInfo) {
        ResourceStore.toLog("callResumed lineInfo="+lineInfo+" activeCalls="+activeCalls+" callsOnHold="+callsOnHold);

        // Only the first held uuid matching this line is resumed.
        Iterator itr = activeCalls.keySet().iterator();
        while(itr.hasNext()) {
            String uuid = (String)itr.next();
            if(lineInfo.equals(callsOnHold.get(uuid))) {
                callsOnHold.remove(uuid);
                holdAction(uuid,false);
                break;
            }
        }
    }

    private void callEnded(LineInfo lineInfo) {

        ResourceStore.toLog("callEnded activeCalls="+activeCalls+" lineInfo="+lineInfo);

        // Uuids are collected first and removed afterwards so the key iterator is never used on a
        // map changed under it.
        List toremove = new ArrayList();
        Iterator itr = activeCalls.keySet().iterator();
        while(itr.hasNext()) {
            String uuid = (String)itr.next();
            if(lineInfo.equals(activeCalls.get(uuid))) {
                toremove.add(uuid);
            }
        }

        // Inbound or answered calls end with reason 2; an outbound call with zero connection time,
        // i.e. never answered, ends with reason 3.
        int cause = lineInfo.isInbound() || lineInfo.getConnectionTime()>0 ? 2 : 3;
        for(int i=0; i<toremove.size(); i++) {
            String uuid = (String)toremove.get(i);
            callEnded(uuid,cause);
            activeCalls.remove(uuid);
            callsOnHold.remove(uuid);
        }
    }

    private String getCalledPartyName(String uuid) {
        LineInfo lineInfo = (LineInfo)(activeCalls.get(uuid));
        // Unknown uuids yield null instead of a name.
        if(lineInfo==null) return null;

        String name = lineInfo.toString();
        name = name.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]",""); // drop control and other non-printable characters
        return name;
    }

    private void answerCall(String uuid) {
        LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
        ResourceStore.toLog("answerCall uuid="+uuid+" lineInfo="+lineInfo);
        if(lineInfo!=null) {
            serviceManager.answerCall(lineInfo.getName(),false);
        }
    }

    private void dropCall(String uuid) {
        // The CTI line is dropped only when no other uuid still maps to it, then the thread waits
        // 200 ms whatever the outcome.
        LineInfo lineInfo = (LineInfo)activeCalls.remove(uuid);
        if(lineInfo!=null && !activeCalls.containsValue(lineInfo)) {
            serviceManager.dropCall(lineInfo);
        }

        callsOnHold.remove(uuid);
        ResourceStore.toLog("dropCall uuid="+uuid+" lineInfo="+lineInfo+" activeCalls="+activeCalls);

        try {
            Thread.sleep(200);
        }catch(InterruptedException e) { }
    }

    private void setMute() {
        ResourceStore.toLog("setMute activeCalls="+activeCalls);
        // Toggles the global mute state; no specific call is involved.
        serviceManager.setMute(!serviceManager.getMute());
    }

    private void setHold(String uuid, boolean onhold) {
        LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
        if(lineInfo!=null) {

            ResourceStore.toLog("setHold activeCalls="+activeCalls+" callsOnHold="+callsOnHold+" uuid="+uuid+" lineInfo="+lineInfo+" state="+lineInfo.getState()+" onhold="+onhold);

            // Acts only when the requested hold state differs from the recorded one.
            if(onhold!=callsOnHold.containsKey(uuid)) {
                // With a single call the CTI line is held or resumed only if its state disagrees,
                // state 4 counting as held; with several calls, unholding makes the line active,
                // while holding changes nothing on the CTI side.
                if(activeCalls.size()==1) {
                    if(onhold!=(lineInfo.getState()==4)) {
                        if(onhold) {
                            serviceManager.holdCall(lineInfo.getName());
                        }else {
                            serviceManager.resumeCall(lineInfo.getName());
                        }
                    }

                }else if(!onhold) {
                    serviceManager.setActiveLine(lineInfo.getName());
                }

                if(onhold) {
                    callsOnHold.put(uuid,lineInfo);
                }else {
                    callsOnHold.remove(uuid);
                }
            }
        }
    }

    private void completionError(String uuid, int code) {
        LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
        ResourceStore.toLog("line "+lineInfo+" uuid="+uuid+" completionError="+code);
        if(lineInfo!=null) {
            // Only codes 3 and 4 are handled: a line with a call id is dropped and forgotten,
            // while one without is rejected and ended natively with reason 3, leaving its entry in
            // activeCalls.
            if(code==3 || code==4) {
                if(lineInfo.getCallId()!=null) {
                    serviceManager.dropCall(lineInfo);
                    activeCalls.remove(uuid);
                }else {
                    serviceManager.rejectCall(lineInfo);
                    callEnded(uuid,3);
                }
            }
        }
    }

    private void setAudioState(boolean enable) {
        ResourceStore.toLog("setAudioState activeCalls="+activeCalls+" state="+enable);
        serviceManager.setAudioSessionState(enable);
    }

    private void sendDTMF(String tones) {

        ResourceStore.toLog("sendDTMF digits="+tones);
        // Each tone character is sent as its own key action; an empty string sends nothing.
        for(int i=0; i<tones.length(); i++) {
            serviceManager.processActionKey(tones.charAt(i));
        }
    }

    /**
     * Called from the native side when the state of a call changes.
     */
    private void callStateChanged(String uuid, int state) {
        LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);

        ResourceStore.toLog("callStateChanged line "+lineInfo+" uuid="+uuid+" state="+state);
        if(lineInfo!=null) {
            // State 8 forgets the uuid and drops the CTI line; state 3 hands the line to
            // setAutoconnect.
            if(state==8) {
                activeCalls.remove(uuid);
                callsOnHold.remove(uuid);

                serviceManager.dropCall(lineInfo);
            }

            if(state==3) {
                serviceManager.setAutoconnect(lineInfo);
            }

        }else if(gsmCallNumber!=null) {

            ResourceStore.toLog("GSM call to "+gsmCallNumber+" state="+state);

            // A pending GSM number is logged and cleared only on state 1; other states leave it
            // pending for a later event.
            if(state==1) {
                serviceManager.logGSMCall(gsmCallNumber,0);
                gsmCallNumber = null;
            }
        }
    }

    private void groupCall(String uuid1, String uuid2) {

        // Only logs the two calls; no grouping is performed.
        LineInfo line = (LineInfo)activeCalls.get(uuid1);

        ResourceStore.toLog("groupCall line "+line+" uuid="+uuid1+" line2="+activeCalls.get(uuid2)+" uuid2="+uuid2);
    }

    public void setGSMCall(String number) {
        gsmCallNumber = number;
    }

    private native void init(String application, String image);

    /**
     * The returned string is the uuid used as the activeCalls key.
     */
    private native String incomingCall(String number, String name, boolean videoEnabled);

    private native String outgoingCall(String number, String name);

    private native String callConnected(String uuid);

    private native String callUpdated(String uuid, String number, String name, boolean videoEnabled);

    private native String holdAction(String uuid, boolean onhold);

    /**
     * This class passes reasons 2, 3 and 4.
     */
    private native String callEnded(String uuid, int reason);
}
