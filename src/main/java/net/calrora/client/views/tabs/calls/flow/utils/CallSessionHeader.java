/*
 * List header that switches between showing all calls and only missed calls. The collapsed flag is
 * read from a stored boolean property at construction, defaulting to false. Every change is
 * written back, so the flag, the type constant and the stored property stay in step. The title is
 * looked up as a localized string for the current mode on each call.
 */
package net.calrora.client.views.tabs.calls.flow.utils;

import java.util.Optional;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.SessionInfo;

public class CallSessionHeader extends SessionInfo {

    public static final int SHOW_ALL = 1;
    public static final int SHOW_MISSED = 2;
    public static final String CALL_COLLAPSE = "calls_collapsed";

    private int type;

    private boolean isCollapse;

    private final int LINE_HEIGHT = 30;

    private String title;

    public CallSessionHeader() {
        Optional<Boolean> isCollapsed = ClientSingleton.getInstance().getBooleanProperty(CALL_COLLAPSE);
        setCollapse(isCollapsed.orElse(false));
        getTitle();
    }

    public void setCollapse(boolean collapse){
        isCollapse = collapse;
        // Collapsed means missed-only (type 2); expanded means all (type 1).
        type = isCollapse ? SHOW_MISSED : SHOW_ALL;
        ClientSingleton.getInstance().setProperty(CALL_COLLAPSE, collapse);
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        if (!isCollapse()){
            title = ClientSingleton.getInstance().getString("call_show_all");
        } else {
            title = ClientSingleton.getInstance().getString("call_show_missed");
        }
        return title;
    }

    public boolean isCollapse() {
        return isCollapse;
    }

    @Override
    public String toString() {
        // Returns the string keys themselves, not the localized title.
        if (getType() == SHOW_MISSED) {
            return "call_show_missed";
        } else if (getType() == SHOW_ALL) {
            return "call_show_all";
        }
        return "";
    }
}
