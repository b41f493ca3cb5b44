/*
 * Wraps one search result (a contact, session, message, call, header or show-more entry) together
 * with its mode. For messages and calls the constructor derives the time and content strings, and
 * the title is derived only once setSessionNameAndGroupMarker supplies the session. Header objects
 * read their collapse state from ClientSingleton properties keyed by tag and save changes there on
 * a background task. Equality is by getId, and compareTo orders only message and call items.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SearchObject implements Comparable<SearchObject> {

    /**
     * Property keys under which each header's collapse state is stored.
     */
    public static final String EXT_CONTACTS_HEADER_TAG = "searchExtContactsHeaderTag";
    public static final String CONTACTS_HEADER_TAG = "searchContactsHeaderTag";
    public static final String CALLS_HEADER_TAG = "searchCallsHeaderTag";
    public static final String SESSIONS_HEADER_TAG = "searchSessionsHeaderTag";
    private final Object item;
    private final ITEM_MODE itemMode;

    @Override
    public int compareTo(SearchObject o) {
        if (getType() == ITEM_MODE.CALL_ITEM || getType() == ITEM_MODE.MESSAGE_ITEM) {
            MessageInfo first = (MessageInfo) item;
            MessageInfo second = (MessageInfo) o.getItem();
            return first.compareTo(second);
        }
        return 0;
    }

    public enum ITEM_MODE {
        EXT_CONTACTS_HEADER, CONTACTS_HEADER, CONTACT_ITEM, SERVICE_CONTACT_ITEM, SESSIONS_HEADER, SESSION_ITEM, MESSAGE_ITEM, CALLS_HEADER, CALL_ITEM, SHOW_MORE_CALLS_ITEM, SHOW_MORE_SESSIONS_ITEM
    }

    public enum STYLE_MODE {
        FIRST, REGULAR, LAST, SINGLE
    }

    /**
     * Stays REGULAR until setStyleMode changes it.
     */
    private STYLE_MODE styleMode = STYLE_MODE.REGULAR;
    private boolean isCollapse;

    public STYLE_MODE getStyleMode() {
        return styleMode;
    }

    public void setStyleMode(SearchObject.STYLE_MODE styleMode) {
        this.styleMode = styleMode;
    }

    public Object getItem() {
        return item;
    }

    public ITEM_MODE getType() {
        return itemMode;
    }

    /**
     * The getter returns this list itself, and setChildItems replaces the reference, so
     * removeChildItem and clearChildItems change whichever list was set last.
     */
    private List<?> childItems = new ArrayList<>();

    public List<?> getChildItems() {
        return childItems;
    }

    public void setChildItems(List<?> childItems) {
        this.childItems = childItems;
    }

    public void removeChildItem(Object child) {
        this.childItems.remove(child);
    }

    public void clearChildItems() {
        this.childItems.clear();
    }

    private String sessionName = null;
    private boolean isGroupSession;
    /**
     * Written by the view's height listener.
     */
    private int viewHeight;
    private String messageTime;

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public String getMessageTime() {
        return messageTime;
    }


    /**
     * Left null for any type other than message and call items.
     */
    private void setMessageTime() {
        if (this.getType() == ITEM_MODE.CALL_ITEM || this.getType() == ITEM_MODE.MESSAGE_ITEM) {
            MessageInfo messageInfo = (MessageInfo) item;
            this.messageTime = ClientSingleton.getInstance().getDateTimeString(messageInfo.getTime());
        }
    }

    private String title;

    public String getTitle() {
        return title;
    }

    /**
     * The title stays null until this runs, and it runs only from setSessionNameAndGroupMarker.
     */
    private void setTitle() {
        if (this.getType() == ITEM_MODE.CALL_ITEM) {
            this.title = ClientSingleton.getInstance().getCallTitle(sessionName, (MessageInfo) item);
        } else if (this.getType() == ITEM_MODE.MESSAGE_ITEM) {
            // The localized "my_message" string remains the title when no other branch sets a
            // name, for example when no contact matches the sender.
            AtomicReference<String> name = new AtomicReference<>(ClientSingleton.getInstance().getString("my_message"));
            MessageInfo messageInfo = (MessageInfo) item;
            String from = null;
            // type 20 carries sender and number as JSON in the content
            if (messageInfo.getType() == 20) {
                from = JsonMessageParser.getJsonFrom(messageInfo.getContent());
                String number = JsonMessageParser.getJsonNumber(messageInfo.getContent());
                // A sender "A" and number "100" give "A ➔ 100"; an empty sender gives just "100".
                name.set((!from.isEmpty() ? from + " ➔ " : "") + number);
            } else if (messageInfo.getType() != 5) {
                Optional<ContactInfo> contactInfo = ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId());
                contactInfo.ifPresent(info -> name.set(info.toString().trim()));
            } else {
                Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
                name.set(pair.getKey());
            }

            this.title = name.get();
        }
    }

    /**
     * Empty unless the session is a group and the item is a message or call whose sender matches a
     * known contact.
     */
    public String getSenderName() {
        AtomicReference<String> senderName = new AtomicReference<>("");
        if (isGroupSession && (this.getType() == ITEM_MODE.CALL_ITEM || this.getType() == ITEM_MODE.MESSAGE_ITEM)) {
            MessageInfo messageInfo = (MessageInfo) item;
            Optional<ContactInfo> contactInfo = ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId());
            contactInfo.ifPresent(info -> senderName.set(info.toString().trim()));
        }
        return senderName.get();
    }

    private String messageContent;

    public String getMessageContent() {
        return messageContent;
    }

    private void setMessageContent() {
        if (this.getType() == ITEM_MODE.CALL_ITEM || this.getType() == ITEM_MODE.MESSAGE_ITEM) {
            MessageInfo messageInfo = (MessageInfo) item;
            this.messageContent = MessageInfoCellLabels.setContentLabel(messageInfo);
        }
    }

    public String getSessionName() {
        return this.sessionName;
    }

    /**
     * Contacts, sessions and messages use their own ids; anything else, such as a header, falls
     * back to toString.
     */
    public String getId() {
        if (item instanceof ContactInfo) {
            return ClientSingleton.getInstance().getUserID((ContactInfo) item);
        } else if (item instanceof SessionInfo) {
            return ((SessionInfo) item).getSessionId();
        } else if (item instanceof MessageInfo) {
            return ((MessageInfo) item).getId();
        }
        return this.toString();
    }

    public boolean isCollapse() {
        return isCollapse;
    }

    /**
     * Only an actual change is acted on; the new value is stored on a TimerExecutor task, so the
     * stored value is written after this method returns.
     */
    public void setCollapse(boolean collapse) {
        if (!Objects.equals(collapse, this.isCollapse)) {
            this.isCollapse = collapse;
            TimerExecutor.getInstance().start(() -> {
                String header = getHeaderTag();
                ClientSingleton.getInstance().setProperty(header, collapse);
            });

        }
    }


    /**
     * Only the contacts, sessions and calls headers load a stored collapse state; every other
     * object, EXT_CONTACTS_HEADER included, starts as not collapsed.
     */
    public SearchObject(Object item, SearchObject.ITEM_MODE itemMode) {
        this.item = item;
        this.itemMode = itemMode;
        if (itemMode == SearchObject.ITEM_MODE.CONTACTS_HEADER ||
                itemMode == SearchObject.ITEM_MODE.SESSIONS_HEADER || itemMode == ITEM_MODE.CALLS_HEADER) {
            String headerTag = getHeaderTag();
            Optional<Boolean> value = ClientSingleton.getInstance().getBooleanProperty(headerTag);
            this.isCollapse = value.orElse(false);
        }
        setMessageTime();
        setMessageContent();
    }

    /**
     * Must run before getTitle returns a value for message and call items.
     */
    public void setSessionNameAndGroupMarker(SessionInfo sessionInfo) {
        this.sessionName = sessionInfo.toString();
        this.isGroupSession = sessionInfo.isGroup();
        setTitle();
    }

    /**
     * Any type other than the three named headers maps to the calls tag.
     */
    private String getHeaderTag() {
        String headerTag;
        if (this.getType() == ITEM_MODE.CONTACTS_HEADER) {
            headerTag = SearchObject.CONTACTS_HEADER_TAG;
        } else if (this.getType() == ITEM_MODE.EXT_CONTACTS_HEADER) {
            headerTag = SearchObject.EXT_CONTACTS_HEADER_TAG;
        } else if (this.getType() == ITEM_MODE.SESSIONS_HEADER) {
            headerTag = SearchObject.SESSIONS_HEADER_TAG;
        } else {
            headerTag = SearchObject.CALLS_HEADER_TAG;
        }
        return headerTag;
    }

    @Override
    public String toString() {
        if (item instanceof MessageInfo) {
            MessageInfo messageInfo = (MessageInfo) item;
            if (messageInfo instanceof FileInfo) {
                return messageInfo.getContent();
            }
            return MessageInfoCellLabels.setContentLabel(messageInfo);
        }
        return item.toString();
    }

    @Override
    public boolean equals(Object obj) {
        SearchObject so = (SearchObject) obj;
        return this.getId().equals(so.getId());
    }

    public void dispose() {
        setCollapse(false);
    }

    /**
     * The match is case sensitive on title, content and session name; an empty input matches
     * whenever any of the three is not null.
     */
    public boolean isContains(String inputText) {
        return (this.title != null && this.title.contains(inputText)) ||
                (this.messageContent != null && this.messageContent.contains(inputText)) ||
                (this.sessionName != null && this.sessionName.contains(inputText));
    }
}
