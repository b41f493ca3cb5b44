package net.calrora.client.jxbrowser.jitsi;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.StringReader;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.jxbrowser.jitsi.ui.JitsiConferencePane;

/**
 * Controller and state holder for a single Jitsi Meet session.
 *
 * <h3>Command path</h3>
 * <p>The inner {@code 8x8.vc} frame is captured on {@link NavigationFinished} and stored
 * in {@link #jitsiInnerFrame}.</p>
 * <p>When {@link #sendCommand} is called, a self-contained script is injected
 * directly into the inner frame and calls {@code APP.conference} from within the
 * Jitsi frame. Until the inner frame is known, commands fall back to postMessage.</p>
 *
 * <h3>postMessage bridge (incoming events)</h3>
 * <p>On {@code NavigationFinished} for the wrapper page, the bridge installs a
 * {@code window.message} listener that forwards every Jitsi external-API event to Java via
 * {@code console.log("RINGOTEL_EVENT:<eventName>:<json>")}.</p>
 */
public class JitsiSession {

    private static final String TAG = "JitsiSession";

    /** The hostname of the JaaS wrapper page we navigate to. */
    private static final String MEETING_HOST = "video.sipclient.example";

    /** The hostname of the inner Jitsi iframe. */
    private static final String JITSI_INNER_HOST = "8x8.vc";

    /**
     * The same constant is embedded in BRIDGE_SCRIPT and checked in the console handler, so both
     * sides always agree on the prefix.
     */
    private static final String EVENT_PREFIX = "RINGOTEL_EVENT:";

    /**
     * Injected into the wrapper frame on NavigationFinished to forward Jitsi external-API
     * events as console messages.
     */
    private static final String BRIDGE_SCRIPT =
            "(function() {"
                    // Beacon: confirms this frame has the postis listener active
                    + "  console.log('" + EVENT_PREFIX + "bridgeInstalled:{}');"
                    + "  window.addEventListener('message', function(evt) {"
                    + "    try {"
                    // Accept messages only from the inner Jitsi frame's origin
                    + "      var originHost;"
                    + "      try { originHost = new URL(evt.origin).hostname; } catch(ue) { return; }"
                    + "      if (originHost !== '" + JITSI_INNER_HOST + "') return;"
                    + "      var d = (typeof evt.data === 'string') ? JSON.parse(evt.data) : evt.data;"
                    // Re-emit diagnostics posted by injected iframe scripts (postMessage relay)
                    + "      if (d && d._ringotelDiag) {"
                    + "        console.log(d._ringotelDiag);"
                    + "        return;"
                    + "      }"
                    + "      if (!d || !d.postis || d.scope !== 'jitsi_meet_external_api_0' || d.method !== 'message') return;"
                    + "      var p = d.params;"
                    + "      if (!p || p.type !== 'event' || !p.data || typeof p.data.name !== 'string') return;"
                    // On first event, capture the Jitsi iframe's window as a postMessage target
                    // for the postMessage command fallback.
                    + "      if (!window._ringotelJitsiFrame && evt.source) {"
                    + "        window._ringotelJitsiFrame = evt.source;"
                    + "        console.log('" + EVENT_PREFIX + "bridgeFrameFound:{}');"
                    + "      }"
                    // Convert kebab-case → camelCase
                    // e.g. "video-conference-joined" → "videoConferenceJoined"
                    + "      var name = p.data.name.replace(/-([a-z])/g, function(m,c){ return c.toUpperCase(); });"
                    + "      console.log('" + EVENT_PREFIX + "' + name + ':' + JSON.stringify(p.data));"
                    + "    } catch(e) {}"
                    + "  }, false);"
                    + "})();";

    /**
     * Clicks the prejoin / lobby join button in the inner frame, retrying every 300 ms for up to 10 s.
     * Buttons are matched by test id first, then by their text. Diagnostics are posted to the
     * parent window, where the bridge re-emits them to the console.
     */
    private static final String CLICK_JOIN_SCRIPT =
            "(function(){"
                    + "  function _rd(m){try{window.parent.postMessage({_ringotelDiag:m},'*');}catch(e){}}"
                    + "  var _start=Date.now();"
                    + "  (function tryClick(){"
                    + "    var btn=document.querySelector('[data-testid=\"prejoin-join-button\"]')"
                    + "        ||document.querySelector('[data-testid=\"lobby-join-button\"]');"
                    + "    if(!btn){"
                    + "      var roles=document.querySelectorAll('[role=\"button\"]');"
                    + "      for(var i=0;i<roles.length;i++){"
                    + "        var t=(roles[i].textContent||'').trim().toLowerCase();"
                    + "        if(t.indexOf('join')!==-1||t.indexOf('start meeting')!==-1){btn=roles[i];break;}"
                    + "      }"
                    + "    }"
                    + "    if(!btn){"
                    + "      var btns=document.querySelectorAll('button');"
                    + "      for(var j=0;j<btns.length;j++){"
                    + "        var t2=(btns[j].textContent||'').trim().toLowerCase();"
                    + "        if(t2.indexOf('join')!==-1||t2.indexOf('start meeting')!==-1){btn=btns[j];break;}"
                    + "      }"
                    + "    }"
                    + "    var nBtn=document.querySelectorAll('button').length;"
                    + "    var nRole=document.querySelectorAll('[role=\"button\"]').length;"
                    + "    if(btn){"
                    + "      _rd('RINGOTEL_AUTOJOIN:clicking tag='+btn.tagName+' disabled='+(btn.disabled||btn.getAttribute('aria-disabled'))+' text=\"'+(btn.textContent||'').trim()+'\"');"
                    + "      btn.click();"
                    + "      _rd('RINGOTEL_AUTOJOIN:clicked');"
                    + "    } else {"
                    + "      _rd('RINGOTEL_AUTOJOIN:retry buttons='+nBtn+' role-buttons='+nRole);"
                    + "      if(Date.now()-_start<10000)setTimeout(tryClick,300);"
                    + "      else _rd('RINGOTEL_AUTOJOIN:timeout buttons='+nBtn+' role-buttons='+nRole);"
                    + "    }"
                    + "  })();"
                    + "})();";

    // =========================================================================
    // Instance state
    // =========================================================================

    private final Browser browser;
    private final BrowserView browserView;
    private final String url;
    /** Hostname of the URL passed to the constructor. */
    private final String wrapperHost;
    private final JitsiEventListener externalListener;
    private final JitsiConferencePane conferencePane;
    private final boolean localIsModerator;

    /** Set when CONFERENCE_JOINED fires. */
    private JitsiParticipant localParticipant;
    /** Remote participants keyed by their Jitsi participant ID. */
    private final Map<String, JitsiParticipant> participants = new LinkedHashMap<>();

    /**
     * Volatile so that close() on one thread is seen by sendCommand on another.
     */
    private volatile boolean closed = false;
    /** Ensures we inject the join click script into the inner frame only once. */
    private volatile boolean joinButtonClicked = false;
    /**
     * Reference to the {@code 8x8.vc} frame within the Jitsi wrapper page.
     * Captured on {@link NavigationFinished} and used by {@link #sendCommand}
     * to inject scripts directly.
     */
    private volatile Frame jitsiInnerFrame = null;

    /** High-frequency events that are dropped without being dispatched. */
    private static final Set<String> IGNORED_EVENTS = new HashSet<>(Arrays.asList(
            "mouseMove", "mouseEnter", "mouseLeave",
            "toolbarVisibilityChanged", "notificationTriggered",
            "avatarChanged", "tileViewChanged", "dominantSpeakerChanged"
    ));

    // =========================================================================
    // Constructor
    // =========================================================================

    /**
     * @param engine             the JxBrowser Engine instance
     * @param url                the Jitsi URL to load
     * @param eventListener      called on the JavaFX thread for each event
     * @param onClose            callback passed to the conference pane
     * @param localIsModerator   true when the local user is the moderator; applied to the
     *                           local {@link JitsiParticipant} when the conference is joined
     */
    public JitsiSession(Engine engine, String url, JitsiEventListener eventListener,
                        Runnable onClose, boolean localIsModerator) {
        // Kept verbatim, because isTheSameSession compares exact strings with no normalization.
        this.url = url;
        // May be null when the URL has no usable host. The navigation handler then falls back to
        // MEETING_HOST.
        this.wrapperHost = hostOf(url);
        this.externalListener = eventListener;
        this.localIsModerator = localIsModerator;

        this.browser = engine.newBrowser();
        this.browserView = BrowserView.newInstance(browser);
        // The pane receives this session before the handlers are installed and before loading
        // starts.
        this.conferencePane = new JitsiConferencePane(browserView, this, onClose);

        // Handlers must be registered before the load starts, or the first NavigationFinished
        // could fire before the bridge listener exists.
        setupBrowserHandlers();
        startLoad();
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Check if we already waiting for Jitsi session with exact URI address
     * @param addr - URI address provided for checking if we waiting for a session to one
     * @return true if equals.
     */
    public boolean isTheSameSession(String addr) { return this.url.equals(addr);}

    public boolean isLocalIsModerator() { return localIsModerator; }

    /** Install console/navigation handlers on the browser; called once from the constructor. */
    private void setupBrowserHandlers() {
        // Console messages carrying the event prefix come from the injected bridge.
        browser.on(ConsoleMessageReceived.class, event -> {
            String msg = event.consoleMessage().message();
            // Only the bridge uses EVENT_PREFIX. The RINGOTEL_INNER_*, RINGOTEL_CMD_* and
            // RINGOTEL_AUTOJOIN lines take the else branch, so they are visible only in debug
            // mode.
            if (msg != null && msg.startsWith(EVENT_PREFIX)) {
                dispatchRawEvent(msg.substring(EVENT_PREFIX.length()));
            } else {
                // Non-bridge console output is logged only in debug mode.
                if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "console: " + event.consoleMessage());
            }
        });

        // Capture the 8x8.vc frame for sendCommand injection,
        // and inject the postMessage bridge into the wrapper frame.
        browser.navigation().on(NavigationFinished.class, event -> {
            String navUrl = event.url();
            // Error pages are only logged. They neither receive the bridge nor replace the
            // captured inner frame.
            if (event.isErrorPage()) {
                ClientSingleton.toLog(TAG, "NavigationFinished error: " + event.error()
                        + " url=" + navUrl);
                return;
            }
            if (navUrl == null) return;

            // When the constructor URL has no parseable host, bridge injection falls back to
            // MEETING_HOST. The match is a substring test on the whole URL.
            String bridgeHost = wrapperHost != null ? wrapperHost : MEETING_HOST;
            if (navUrl.contains(bridgeHost)) {
                if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "NavigationFinished — injecting bridge: " + navUrl);
                event.frame().executeJavaScript(BRIDGE_SCRIPT);
            }
            // This test is independent of the bridge test above, so a URL that contains both hosts
            // gets the bridge and is also captured as the inner frame.
            if (navUrl.contains(JITSI_INNER_HOST)) {
                if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "NavigationFinished — inner JaaS frame captured: " + navUrl);
                // Each later inner-host navigation replaces the stored frame, so commands always
                // target the most recently finished one.
                jitsiInnerFrame = event.frame();
            }
        });

        browser.navigation().on(FrameLoadFailed.class, event -> {
            ClientSingleton.toLog(TAG, "FrameLoadFailed: " + event.url());
        });
    }

    /** Start loading the Jitsi wrapper URL on a background daemon thread. */
    private void startLoad() {
        String loadUrl = url;
        Thread t = new Thread(() -> {
            try {
                if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "loadUrl: " + loadUrl);
                // Loading runs off the constructor's thread, so construction does not wait up to
                // the 20 s load timeout.
                browser.navigation().loadUrlAndWait(loadUrl, Duration.ofSeconds(20));
            } catch (Exception e) {
                // Aborted loads are not logged
                if (e.getMessage() == null || !e.getMessage().contains("ABORTED")) {
                    ClientSingleton.toLog(TAG, "loadUrl error: " + e.getMessage());
                }
            }
        }, "JitsiSession-load");
        // Daemon, so a pending load never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // =========================================================================
    // Auto-join
    // =========================================================================

    /** Injects {@link #CLICK_JOIN_SCRIPT} into the inner frame once it has been captured. */
    private void clickJoinButton() {
        if (joinButtonClicked) return;
        Frame frame = jitsiInnerFrame;
        if (frame == null) {
            if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "clickJoinButton: inner frame not captured yet");
            return;
        }
        joinButtonClicked = true;
        if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "clickJoinButton: injecting click script");
        frame.executeJavaScript(CLICK_JOIN_SCRIPT);
    }

    /** Appends hash parameters that disable the Jitsi prejoin page. */
    private static String buildAutoJoinUrl(String url) {
        String extraConfig = "config.prejoinPageEnabled=false&config.prejoinConfig.enabled=false";
        if (url.contains("#")) {
            return url + "&" + extraConfig;
        }
        return url + "#" + extraConfig;
    }

    /**
     * Forward a command to the Jitsi Meet instance by running a script that calls
     * {@code APP.conference} directly in the inner frame.
     *
     * <p>Falls back to the postMessage path if the inner frame hasn't been
     * captured yet.</p>
     *
     * @param command the command to send
     * @param param   optional parameter (display name for SET_DISPLAY_NAME,
     *                participant ID for mute/kick/grant); null when unused
     */
    public void sendCommand(JitsiCommand command) { sendCommand(command, null); }

    public void sendCommand(JitsiCommand command, String param) {
        // After close() every command is silently ignored.
        if (closed) return;
        if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "sendCommand: " + command.getApiName()
                + (param != null ? " param=" + param : ""));

        // The volatile field is read once, so the null check and the injection use the same frame
        // even if navigation replaces it in between.
        Frame inner = jitsiInnerFrame;
        if (inner != null) {
            // Primary path: inject a self-contained script directly into the Jitsi inner frame.
            String script = buildDirectScript(command, param);
            inner.executeJavaScript(script);
        } else {
            if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG,"sendCommand: inner frame not ready, falling back to postMessage");
            // Before capture, commands go through the wrapper frame's postMessage path instead.
            sendCommandViaPostMessage(command, param);
        }
    }

    /**
     * Build a single self-contained JS script that calls the Jitsi {@code APP} API
     * for the given command and reports the outcome via console.log.
     */
    private String buildDirectScript(JitsiCommand command, String param) {
        String cmdName = command.getApiName();
        // Escape backslashes and single quotes for use inside a JS string literal
        String safeParam = param != null
                ? param.replace("\\", "\\\\").replace("'", "\\'")
                : "";

        String action;
        switch (command) {
            case TOGGLE_AUDIO:
                action = "APP.conference.toggleAudioMuted()";
                break;
            case TOGGLE_VIDEO:
                action = "APP.conference.toggleVideoMuted()";
                break;
            case HANGUP:
                action = "typeof APP.conference.hangup==='function'?APP.conference.hangup():APP.conference.leaveRoomAndDisconnect()";
                break;
            // Its outcome is reported from promise callbacks with action "on", "off" or
            // "off-fallback", separately from the generic OK that the wrapper logs right after the
            // call.
            case TOGGLE_SHARE_SCREEN:
                // Detect an active share via isSharingScreen or a local desktop track.
                // Stop: remove and dispose the desktop track (or use the conference's own stop method).
                // Start: create a desktop track and add its video (and audio, if any) to the room.
                action = "(function(){" +
                        "var sharing=false;" +
                        "try{" +
                        "  if(typeof APP.conference.isSharingScreen==='function'){" +
                        "    sharing=APP.conference.isSharingScreen();" +
                        "  }else if(typeof APP.conference.isSharingScreen!=='undefined'){" +
                        "    sharing=!!APP.conference.isSharingScreen;" +
                        "  }" +
                        "}catch(e){}" +
                        "if(!sharing){" +
                        "  try{" +
                        "    var room=APP.conference._room;" +
                        "    var local=room&&room.getLocalTracks?room.getLocalTracks():[];" +
                        "    for(var i=0;i<local.length;i++){" +
                        "      if(local[i].getVideoType&&local[i].getVideoType()==='desktop'){sharing=true;break;}" +
                        "      if(local[i].getType&&local[i].getType()==='desktop'){sharing=true;break;}" +
                        "    }" +
                        "  }catch(e){}" +
                        "}" +
                        "console.log('RINGOTEL_SCREEN_STATE:{\"sharing\":'+sharing+'}');" +

                        "if(sharing){" +
                        "  var room=APP.conference._room;" +
                        "  var lts=room&&room.getLocalTracks?room.getLocalTracks():[];" +
                        "  var deskTrack=null;" +
                        "  for(var j=0;j<lts.length;j++){" +
                        "    var vt=lts[j].getVideoType?lts[j].getVideoType():lts[j].videoType;" +
                        "    if(vt==='desktop'){deskTrack=lts[j];break;}" +
                        "  }" +
                        "  if(deskTrack){" +
                        "    room.removeTrack(deskTrack).then(function(){" +
                        "      try{deskTrack.dispose();}catch(de){}" +
                        "      console.log('RINGOTEL_INNER_OK:{\"cmd\":\"toggleShareScreen\",\"action\":\"off\"}');" +
                        "    }).catch(function(e){" +
                        "      try{deskTrack.dispose();}catch(de){}" +
                        "      console.log('RINGOTEL_INNER_ERR:{\"cmd\":\"toggleShareScreen\",\"err\":\"off-remove:'+e.message+'\"}');" +
                        "    });" +
                        "  }else{" +
                        "    try{" +
                        "      if(typeof APP.conference._untoggleScreenSharing==='function'){" +
                        "        APP.conference._untoggleScreenSharing();" +
                        "      }else{" +
                        "        APP.conference._turnScreenSharingOff(true);" +
                        "      }" +
                        "      console.log('RINGOTEL_INNER_OK:{\"cmd\":\"toggleShareScreen\",\"action\":\"off-fallback\"}');" +
                        "    }catch(e){" +
                        "      console.log('RINGOTEL_INNER_ERR:{\"cmd\":\"toggleShareScreen\",\"err\":\"off-fb:'+e.message+'\"}');" +
                        "    }" +
                        "  }" +
                        "}else{" +
                        "  APP.conference._createDesktopTrack().then(function(tracks){" +
                        "    if(!tracks||tracks.length===0)throw new Error('no desktop tracks created');" +
                        "    var desk=null,deskAudio=null;" +
                        "    for(var k=0;k<tracks.length;k++){" +
                        "      if(tracks[k].getType&&tracks[k].getType()==='video'&&!desk)desk=tracks[k];" +
                        "      else if(tracks[k].getType&&tracks[k].getType()==='audio')deskAudio=tracks[k];" +
                        "    }" +
                        "    if(!desk)desk=tracks[0];" +
                        "    var room=APP.conference._room;" +
                        "    var p=room.addTrack(desk);" +
                        "    if(deskAudio)p=p.then(function(){return room.addTrack(deskAudio);}).catch(function(){});" +
                        "    return p.then(function(){return desk;});" +
                        "  }).then(function(desk){" +
                        "    console.log('RINGOTEL_INNER_OK:{\"cmd\":\"toggleShareScreen\",\"action\":\"on\"}');" +
                        "  }).catch(function(e){" +
                        "    console.log('RINGOTEL_INNER_ERR:{\"cmd\":\"toggleShareScreen\",\"err\":\"on:'+e.message+'\"}');" +
                        "  });" +
                        "}" +
                        "})()";
                break;
            // Raising stores Date.now() and lowering stores 0, so the timestamp doubles as the
            // raised flag. The dispatch wrapper is guarded by _ringotelPatched against double
            // wrapping, and only removes itself on the first dispatch after 2 s.
            case TOGGLE_RAISE_HAND:
                // Read the current hand state from the store or the local participant, set the
                // raisedHand property to its toggled value and mirror it into the redux store.
                // Store dispatches are logged for 2 s; the resulting state is logged after 300 ms.
                action = "(function(){" +
                        "var room=APP.conference._room;" +
                        "if(!room){" +
                        "  console.log('RINGOTEL_INNER_ERR:{\"cmd\":\"raiseHand\",\"err\":\"no-room\"}');" +
                        "  return;" +
                        "}" +
                        "var currentRaised=false;" +
                        "try{" +
                        "  if(APP.store){" +
                        "    var st0=APP.store.getState();" +
                        "    var pf0=st0['features/base/participants']||{};" +
                        "    var myId0=room.myUserId?room.myUserId():null;" +
                        "    var lp0=myId0?pf0[myId0]:null;" +
                        "    if(!lp0){Object.keys(pf0).forEach(function(k){if(pf0[k]&&pf0[k].local)lp0=pf0[k];});}" +
                        "    if(lp0){currentRaised=!!(lp0.raisedHand&&lp0.raisedHand!==0);}" +
                        "  }" +
                        "}catch(e){}" +
                        "if(!currentRaised){try{var lp=room.getLocalParticipant?room.getLocalParticipant():null;if(lp){var v=lp.getProperty?lp.getProperty('raisedHand'):null;currentRaised=!!(v&&parseInt(v,10));}}catch(e){}}" +
                        "var newTs=currentRaised?0:Date.now();" +
                        "try{" +
                        "  var rSt=APP.store.getState()['features/reactions'];" +
                        "  console.log('RINGOTEL_REACTIONS:'+JSON.stringify(rSt?{keys:Object.keys(rSt),queue:rSt.raisedHandsQueue||rSt.queue||null}:null));" +
                        "}catch(e){}" +
                        "if(APP.store&&!APP.store._ringotelPatched){" +
                        "  APP.store._ringotelPatched=true;" +
                        "  var _orig=APP.store.dispatch.bind(APP.store);" +
                        "  var _t=Date.now();" +
                        "  APP.store.dispatch=function(a){" +
                        "    var result=_orig(a);" +
                        "    if(a&&a.type&&Date.now()-_t<2000){" +
                        "      console.log('RINGOTEL_ACTION:'+a.type);" +
                        "    }" +
                        "    if(Date.now()-_t>2000){APP.store.dispatch=_orig;APP.store._ringotelPatched=false;}" +
                        "    return result;" +
                        "  };" +
                        "}" +
                        "room.setLocalParticipantProperty('raisedHand',newTs);" +
                        "try{" +
                        "  if(APP.store){" +
                        "    var myId=room.myUserId?room.myUserId():null;" +
                        "    var st1=APP.store.getState();" +
                        "    var pf1=st1['features/base/participants']||{};" +
                        "    var lp1=myId?pf1[myId]:null;" +
                        "    if(!lp1){Object.keys(pf1).forEach(function(k){if(pf1[k]&&pf1[k].local)lp1=pf1[k];});}" +
                        "    var displayName=lp1?(lp1.name||lp1.displayName||''):'';" +
                        "    APP.store.dispatch({type:'LOCAL_PARTICIPANT_RAISE_HAND',raisedHand:newTs});" +
                        "    APP.store.dispatch({type:'RAISE_HAND_UPDATED',participant:{local:true,id:myId,raisedHand:newTs}});" +
                        "    APP.store.dispatch({type:'PARTICIPANT_UPDATED',participant:{local:true,id:myId,raisedHand:newTs}});" +
                        "    if(newTs){" +
                        "      APP.store.dispatch({type:'ADD_RAISED_HANDS_QUEUE_MEMBER',participant:{id:myId,name:displayName}});" +
                        "    }else{" +
                        "      var curQ=(st1['features/reactions']||{}).queue||[];" +
                        "      APP.store.dispatch({type:'SET_RAISED_HANDS_QUEUE',queue:curQ.filter(function(p){return p.id!==myId;})});" +
                        "    }" +
                        "    setTimeout(function(){" +
                        "      try{" +
                        "        var st=APP.store.getState();" +
                        "        var pf=st['features/base/participants']||{};" +
                        "        var lp=null;" +
                        "        if(typeof pf.find==='function'){lp=pf.find(function(p){return p&&p.local;});}" +
                        "        else if(typeof pf.get==='function'){pf.forEach(function(v){if(v&&v.local)lp=v;});}" +
                        "        else{Object.keys(pf).forEach(function(k){if(pf[k]&&pf[k].local)lp=pf[k];});}" +
                        "        console.log('RINGOTEL_HAND_STATE:{\"raisedHand\":'+JSON.stringify(lp?lp.raisedHand:null)+',' +" +
                        "          '\"id\":'+JSON.stringify(lp?lp.id:null)+',' +" +
                        "          '\"pType\":\"'+(Array.isArray(pf)?'array':typeof pf)+'\",' +" +
                        "          '\"pKeys\":'+JSON.stringify(Object.keys(pf).slice(0,3))+'}')" +
                        "      }catch(se){console.log('RINGOTEL_HAND_STATE_ERR:'+se.message);}" +
                        "    },300);" +
                        "  }" +
                        "}catch(re){}" +
                        "console.log('RINGOTEL_INNER_OK:{\"cmd\":\"raiseHand\",\"raised\":'+!!newTs+'}');" +
                        "})()";
                break;
            // The thrown no-room error is caught by the wrapper script and reported as an ERR
            // line. Failures for single participants are swallowed, and the logged count is the
            // size of the list, not the number actually muted.
            case MUTE_EVERYONE:
                // Mute every remote participant of the room
                action = "(function(){" +
                        "var room=APP.conference._room;" +
                        "if(!room)throw new Error('no _room');" +
                        "var ps=room.getParticipants();" +
                        "ps.forEach(function(p){try{room.muteParticipant(p.getId());}catch(e){}});" +
                        "console.log('RINGOTEL_INNER_MUTEALL:'+ps.length+' participants');" +
                        "})()";
                break;
            // The room's own method takes precedence; the conference-level functions are only
            // tried when _room is falsy.
            case KICK_PARTICIPANT:
                action = "APP.conference._room?APP.conference._room.kickParticipant('"+safeParam+"')" +
                        ":(typeof APP.conference.kickParticipant==='function'" +
                        " ?APP.conference.kickParticipant('"+safeParam+"')" +
                        " :APP.conference.removeUser('"+safeParam+"'))";
                break;
            case MUTE_PARTICIPANT:
                action = "APP.conference._room?APP.conference._room.muteParticipant('"+safeParam+"')" +
                        ":(typeof APP.conference.muteParticipant==='function'" +
                        " ?APP.conference.muteParticipant('"+safeParam+"','audio')" +
                        " :APP.conference.muteRemoteParticipant('"+safeParam+"'))";
                break;
            case GRANT_MODERATOR:
                action = "APP.conference._room?APP.conference._room.grantOwner('"+safeParam+"')" +
                        ":(typeof APP.conference.grantModerator==='function'" +
                        " ?APP.conference.grantModerator('"+safeParam+"')" +
                        " :APP.conference.grantOwner('"+safeParam+"'))";
                break;
            case SET_DISPLAY_NAME:
                action = "APP.conference.changeLocalDisplayName('"+safeParam+"')";
                break;
            case SET_SUBJECT:
                action = "APP.conference.setSubject('"+safeParam+"')";
                break;
            case TOGGLE_TILE_VIEW:
                // When APP.store exists the Redux action is dispatched, and toggleTileView is
                // never tried.
                action = "(typeof APP.store!=='undefined'?APP.store.dispatch({type:'TOGGLE_TILE_VIEW'}):" +
                        "(typeof APP.conference.toggleTileView==='function'" +
                        " ?APP.conference.toggleTileView()" +
                        " :undefined))";
                break;
            // When the function is missing the expression yields undefined, and the wrapper still
            // logs OK.
            case TOGGLE_LOBBY:
                action = "typeof APP.conference.toggleLobbyMode==='function'" +
                        "?APP.conference.toggleLobbyMode():undefined";
                break;
            case TOGGLE_CHAT:
                action = "typeof APP.conference.toggleChat==='function'" +
                        "?APP.conference.toggleChat():undefined";
                break;
            // Unknown commands are only logged; the wrapper then logs OK for them as well.
            default:
                action = "console.log('RINGOTEL_INNER_UNKNOWN:{\"cmd\":\"" + cmdName + "\"}')";
        }

        // The OK line is logged as soon as the action expression returns. Promise-based actions
        // such as the screen-share toggle can therefore log OK first and their own OK or ERR line
        // later. A throw inside the action, including the MUTE_EVERYONE no-room error, ends up in
        // the ERR line instead.
        return
                // Run the action only when APP exists and report success or failure
                "(function(){" +
                "try{" +
                "  if(typeof APP==='undefined'||!APP){" +
                "    console.log('RINGOTEL_INNER_NOAPP:{\"cmd\":\"" + cmdName + "\"}');" +
                "    return;" +
                "  }" +
                "  " + action + ";" +
                "  console.log('RINGOTEL_INNER_OK:{\"cmd\":\"" + cmdName + "\"}');" +
                "}catch(e){" +
                "  console.log('RINGOTEL_INNER_ERR:{\"cmd\":\"" + cmdName + "\",\"err\":\"'+e.message+'\"}');" +
                "}" +
                "})();";
    }

    /**
     * Fallback: send a postis command via postMessage to the Jitsi iframe.
     */
    private void sendCommandViaPostMessage(JitsiCommand command, String param) {
        String cmdName = command.getApiName();
        String attribsJson;
        // A non-empty param is passed as the single attribute
        if (param != null && !param.isEmpty()) {
            // Uses the same escaping as the direct path, because the attribute is a single-quoted
            // JS literal that JSON.stringify later serializes.
            String safe = param.replace("\\", "\\\\").replace("'", "\\'");
            attribsJson = "['" + safe + "']";
        }else{
            attribsJson = "[]";
        }
        // Target the frame captured by the bridge, else the 8x8.vc iframe, else the first iframe
        String script = "(function(){"
                + "try{"
                + "  var f=window._ringotelJitsiFrame;"
                + "  if(!f){"
                + "    var iframes=document.querySelectorAll('iframe');"
                + "    for(var i=0;i<iframes.length;i++){"
                + "      if(iframes[i].src&&iframes[i].src.indexOf('" + JITSI_INNER_HOST + "')!==-1)"
                + "        {f=iframes[i].contentWindow;break;}"
                + "    }"
                + "    if(!f&&iframes.length>0)f=iframes[0].contentWindow;"
                + "  }"
                + "  if(!f){"
                + "    console.log('RINGOTEL_CMD_ERR:{\"cmd\":\"" + cmdName + "\",\"err\":\"no-frame\"}');"
                + "    return;"
                + "  }"
                + "  var msg=JSON.stringify({"
                + "    postis:true,"
                + "    scope:'jitsi_meet_external_api_0',"
                + "    method:'execute',"
                + "    params:{name:'execute-command',data:[{name:'" + cmdName + "',attributes:" + attribsJson + "}]}"
                + "  });"
                + "  f.postMessage(msg,'*');"
                + "  console.log('RINGOTEL_CMD_SENT:{\"cmd\":\"" + cmdName + "\"}');"
                + "}catch(e){console.log('RINGOTEL_CMD_ERR:{\"cmd\":\"" + cmdName + "\",\"err\":\"'+e.message+'\"}');}"
                + "})();";
        // When the main frame is absent nothing is sent and nothing is logged.
        browser.mainFrame().ifPresent(f -> f.executeJavaScript(script));
    }

    /**
     * Close the browser of this session.
     * Idempotent — safe to call multiple times.
     */
    public void close() {
        // Only the flag and the browser are affected. The captured frame and participant maps keep
        // their last values.
        if (closed) return;
        closed = true;
        if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "JitsiSession.close()");
        if (!browser.isClosed()) {
            browser.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public String getCurrentUrl() {
        return url;
    }

    /** Returns the pane that embeds this session's JxBrowser view. */
    public JitsiConferencePane getConferencePane() {
        return conferencePane;
    }

    /** Returns the local participant, or null if the conference hasn't fired CONFERENCE_JOINED yet. */
    public JitsiParticipant getLocalParticipant() {
        return localParticipant;
    }

    /** Returns an unmodifiable view of all tracked remote participants. */
    public Map<String, JitsiParticipant> getParticipants() {
        // This is a read-only view, so later joins and leaves show through it.
        return Collections.unmodifiableMap(participants);
    }

    // =========================================================================
    // Static helpers
    // =========================================================================

    /** Return true when {@code url} points to the Jitsi Meet wrapper host. */
    public static boolean isMeetingUrl(String url) {
        // This is a substring test, so the host matches anywhere in the string, including the path
        // or query.
        return url != null && url.contains(MEETING_HOST);
    }

    /**
     * Extract the host from a URL string.
     * Returns {@code null} if parsing fails or the host is missing or blank.
     */
    private static String hostOf(String url) {
        if (url == null) return null;
        try {
            String host = new URI(url).getHost();
            return (host == null || host.isBlank()) ? null : host;
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================================
    // Private — event dispatch & state update
    // =========================================================================

    /**
     * Called on the JxBrowser thread when a bridge console message arrives.
     * Parses the raw event, updates state, then schedules the event on the JavaFX thread.
     *
     * @param payload the console message after the {@link #EVENT_PREFIX},
     *                in the form {@code <eventName>:<json>}
     */
    private void dispatchRawEvent(String payload) {
        // Only the first colon separates the name, because the JSON part contains colons of its
        // own. For example "participantJoined:{"id":"ab"}" gives the name "participantJoined" and
        // the payload {"id":"ab"}.
        int colonIdx = payload.indexOf(':');
        if (colonIdx < 0) return;
        String eventName = payload.substring(0, colonIdx);
        String jsonData = payload.substring(colonIdx + 1);

        // Names here are the camelCase forms produced by the bridge, not the kebab-case names
        // Jitsi posts.
        if (IGNORED_EVENTS.contains(eventName)) return;
        if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "Jitsi event: " + eventName + "  data: " + jsonData);

        JitsiEvent event = JitsiEvent.fromApiName(eventName);
        if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "Jitsi event: " + event + " eventName = " + eventName);
        // Names that JitsiEvent does not map, such as the bridgeInstalled and bridgeFrameFound
        // beacons, are dropped here after the debug log.
        if (event == null) return;

        // A malformed payload yields an empty map, and the event is still applied and dispatched
        // with no data.
        Map<String, Object> data = parseJson(jsonData);

        // Update participant state on the JxBrowser thread.
        updateState(event, data);

        // Notify the listener on the JavaFX thread, after the state update above.
        Platform.runLater(() -> {
            if (externalListener != null) externalListener.onEvent(event, data);
        });
    }

    /** Update {@link #localParticipant} and {@link #participants} from event data. */
    private void updateState(JitsiEvent event, Map<String, Object> data) {
        if (ClientSingleton.IS_DEBUG_MODE()) ClientSingleton.toLog(TAG, "Jitsi event: " + event + " data : " + data) ;
        switch (event) {
            case CONFERENCE_JOINED: {
                String id = str(data, "id");
                String name = str(data, "displayName");
                // An event without a string id still creates the local participant, with the id
                // "local".
                localParticipant = new JitsiParticipant(id != null ? id : "local", name);
                // The moderator flag comes from the constructor argument, not from the event data.
                localParticipant.setModerator(localIsModerator);
                break;
            }
            case PARTICIPANT_JOINED: {
                String id = str(data, "id");
                String name = str(data, "displayName");
                // Events without a string id are ignored. A repeated id replaces the earlier
                // participant, which resets its hand and mute state.
                if (id != null) {
                    JitsiParticipant p = new JitsiParticipant(id, name);
                    // Apply the role if the join event carries one.
                    String role = str(data, "role");
                    if ("moderator".equals(role)) p.setModerator(true);
                    participants.put(id, p);
                }
                break;
            }
            case PARTICIPANT_LEFT:
            case PARTICIPANT_KICKED: {
                String id = str(data, "id");
                if (id != null) participants.remove(id);
                break;
            }
            case PARTICIPANT_ROLE_CHANGED: {
                String id = str(data, "id");
                String role = str(data, "role");
                if (id != null) {
                    JitsiParticipant p = participants.get(id);
                    // Any role other than "moderator", including a missing one, clears the flag.
                    if (p != null) p.setModerator("moderator".equals(role));
                    // If the role of the local user changed, update our own flag too
                    if (localParticipant != null && id.equals(localParticipant.getId()))
                        localParticipant.setModerator("moderator".equals(role));
                }
                break;
            }
            case RAISE_HAND_UPDATED: {
                // handRaised may be a boolean or a number; false or 0 means lowered.
                String id = str(data, "id");
                Object raised = data.get("handRaised");
                // Parsed numbers always arrive as Long, so a lowered hand sent as 0 matches the
                // Long check. Any other value counts as raised, for example 12345 or true; false,
                // 0 or a missing key count as lowered.
                boolean isRaised = raised != null && !raised.equals(Boolean.FALSE)
                        && !Long.valueOf(0L).equals(raised) && !Integer.valueOf(0).equals(raised);
                if (id != null) {
                    // The literal id "local" or the local participant's own id updates the local
                    // participant. Every other id is looked up among the remote participants.
                    if (localParticipant != null
                            && ("local".equals(id) || id.equals(localParticipant.getId())))
                        localParticipant.setHandRaised(isRaised);
                    else {
                        JitsiParticipant p = participants.get(id);
                        if (p != null) p.setHandRaised(isRaised);
                    }
                }
                break;
            }
            case PARTICIPANT_AUDIO_MUTED_CHANGED: {
                String id = str(data, "id");
                Object muted = data.get("isMuted");
                if (id != null) {
                    JitsiParticipant p = participants.get(id);
                    // Only a literal true mutes. A missing or non-boolean isMuted reads as
                    // unmuted.
                    if (p != null) p.setAudioMuted(Boolean.TRUE.equals(muted));
                }
                break;
            }
            default:
                break;
        }
    }

    // =========================================================================
    // Utility
    // =========================================================================

    /**
     * Minimal JSON parser for the flat objects sent by the Jitsi external API bridge.
     *
     * <p>Only scalar property values (string, number, boolean, null) are stored;
     * nested objects and arrays are ignored.</p>
     */
    private static Map<String, Object> parseJson(String json) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Null or blank input gives an empty map without logging.
        if (json == null || json.isBlank()) return map;
        try {
            // readObject fails unless the top level is an object. The catch then logs, and the map
            // stays empty.
            JsonObject obj = Json.createReader(new StringReader(json.trim())).readObject();
            for (Map.Entry<String, JsonValue> entry : obj.entrySet()) {
                String key = entry.getKey();
                JsonValue val = entry.getValue();
                switch (val.getValueType()) {
                    case STRING:  map.put(key, ((JsonString) val).getString()); break;
                    case TRUE:    map.put(key, Boolean.TRUE);  break;
                    case FALSE:   map.put(key, Boolean.FALSE); break;
                    // Every number is narrowed with longValue, which drops any fraction. For
                    // example 1.9 is stored as 1 and 0.5 as 0, so a fractional 0.5 reads as
                    // lowered in the hand-raise check.
                    case NUMBER:  map.put(key, ((JsonNumber) val).longValue()); break;
                    // A stored null is indistinguishable from a missing key for get() and str().
                    case NULL:    map.put(key, null); break;
                    default: break; // OBJECT / ARRAY — skipped
                }
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "parseJson error for: " + json + " — " + e.getMessage());
        }
        return map;
    }

    private static String str(Map<String, Object> data, String key) {
        Object v = data.get(key);
        // Non-string values yield null, so a numeric id is treated the same as a missing one.
        return (v instanceof String) ? (String) v : null;
    }
}
