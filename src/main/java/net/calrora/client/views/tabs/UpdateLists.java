/*
 * Builds the flat item lists that the chat, contacts, sessions and calls tabs display, mixing
 * header or date marker items with data items taken from ClientSingleton and its ClientConnector.
 * Each method filters its source, groups it with Collectors.groupingBy (by date label, contact
 * kind or pinned flag), then walks the groups in order, emitting a marker item and that group's
 * members. Header objects passed in are also changed as a side effect: their member lists are set,
 * and collapsed headers keep their members without those members being emitted. The methods share
 * no state of their own beyond the singleton, so they can be called in any order.
 */
package net.calrora.client.views.tabs;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.ObservableList;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.threadpool.SingleThreadPoolManager;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallSessionHeader;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class UpdateLists {
    private static final String TAG = "UpdateLists";
    /**
     * Rx Scheduler backed by the executor that SingleThreadPoolManager supplies, created once when
     * the class loads.
     */
    public static Scheduler scheduler = Schedulers.from(SingleThreadPoolManager.getInstance().getThreadPoolExecutor());

    //**************************************************************************************************************
    //TabLines --- ChatFlowState -----------------------------------------------------------------------------------
    // --- update messageInfoNodeList
    public static List<MessageInfo> getMessagesList(SessionInfo sessionInfo, int filterMode, String find) {
        // Returns the session's messages grouped by day, each group's messages in reverse of their
        // sorted order, followed by one MessageInfoDate cell carrying that day's label.
        ClientSingleton.toLog(TAG,"updateChatList " + "sessionInfo = " + sessionInfo + " messages = " + (sessionInfo == null? "0" : sessionInfo.getMessages().size()) + " filterMode=" +filterMode);

        List<MessageInfo> messageInfoNodeList = new ArrayList<>();

        // A null session yields an empty list, not null.
        if (sessionInfo == null) return messageInfoNodeList;

        // skip messages of type 14
        List<MessageInfo> messages = sessionInfo.getMessages().stream()
                .filter(message -> message.getType() != 14).collect(Collectors.toList());
        // Sorting relies on MessageInfo's natural order. groupingBy with toList keeps this
        // encounter order inside each day group, which the reversed loop below depends on.
        Collections.sort(messages);

        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();

        // Without a connector every message gets the label "", so the result becomes one group
        // closed by a single date cell with an empty label.
        Function<MessageInfo, String> callClassifier =
                c -> {
                    if (optionalClientConnector.isPresent())
                        return ClientSingleton.getInstance().getDateWMonthString(c.getTime());
                    else
                        return "";
                };


        List<MessageInfo> messageInfos = new ArrayList<>();
        Map<String, Object> filter = new HashMap<>();

        // Only mode 0 uses the locally filtered list. Every other mode asks findMessages instead,
        // so the type 14 skip above does not apply to those results.
        if (filterMode == 0) messageInfos.addAll(messages);// Default
        else {
            // find must be non-null whenever filterMode is not 0. A non-empty find overrides the
            // mode, and a mode outside 1 to 4 with an empty find sends an empty filter map.
            if (find.isEmpty()) {
                if (filterMode == 1) filter.put("type", 8);
                else if (filterMode == 4) filter.put("type", 2);
                else if (filterMode == 2) filter.put("code", 1);
                else if (filterMode == 3) filter.put("code", 8);
            } else {
                filter.put("find", find);
            }
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    // Any exception here is printed and swallowed, leaving messageInfos empty, so
                    // the method returns an empty list instead of failing. A missing connector has
                    // the same result.
                    List<MessageInfo> tmpList = clientConnector.findMessages(sessionInfo, filter);
                    messageInfos.addAll(tmpList.stream().sorted().collect(Collectors.toList()));
                }catch (Exception e){e.printStackTrace();}
            });
        }

        // The reverse-order TreeMap iterates labels from the greatest string to the least. That is
        // newest first only as far as the label strings happen to sort that way.
        Supplier<TreeMap<String, List<MessageInfo>>> mySupplier = () -> new TreeMap<>(Comparator.reverseOrder());
        Collector<MessageInfo, ?, List<MessageInfo>> downStream = Collectors.toList();
        Collector<MessageInfo, ?, TreeMap<String, List<MessageInfo>>> collector = Collectors.groupingBy(callClassifier, mySupplier, downStream);
        TreeMap<String, List<MessageInfo>> map = messageInfos.stream().collect(collector);

        // Example: labels "B" > "A" with B holding [m3, m4] and A holding [m1, m2] give [m4, m3,
        // Date(B), m2, m1, Date(A)].
        map.forEach(
                (k, v) -> {
                    for (int i = v.size() - 1; i >= 0; i--) {
                        MessageInfo messageInfo = v.get(i);
                        messageInfoNodeList.add(messageInfo);
                    }
                    messageInfoNodeList.add(new MessageInfoDate(k));

                }
        );
        ClientSingleton.toLog(TAG,"updateChatList messageInfoNodeList = " + messageInfoNodeList.size() );
        return messageInfoNodeList;
    }

    // Отсортировать и добавить в начало по (искомой) дате
    //----- добавить DateCells ------------------------------
    public static Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> addDateCells(List<MessageInfo> messageInfos, ObservableList<MessageInfo> calls) {

        // Builds the date-grouped block for newly loaded messages and retires matching date cells
        // already in calls. The returned list is not inserted into calls here; that is left to the
        // caller.
        List<MessageInfo> messageInfoNodeList = new ArrayList<>();

        // Unlike getMessagesList, this does not check for a connector before asking
        // ClientSingleton for the date label.
        Function<MessageInfo, String> callClassifier =
                c -> ClientSingleton.getInstance().getDateWMonthString(c.getTime());

        Supplier<TreeMap<String, List<MessageInfo>>> mySupplier = () -> new TreeMap<>(Comparator.reverseOrder());
        Collector<MessageInfo, ?, List<MessageInfo>> downStream = Collectors.toList();
        Collector<MessageInfo, ?, TreeMap<String, List<MessageInfo>>> collector = Collectors.groupingBy(callClassifier, mySupplier, downStream);
        TreeMap<String, List<MessageInfo>> map = messageInfos.stream().collect(collector);

        // An AtomicReference is used because the lambda below needs an effectively final holder.
        // It stays empty (get() returns null) when messageInfos is empty.
        AtomicReference<MessageInfoDate> lastDate = new AtomicReference<>();
        Map<String, MessageInfo> oldDates = new HashMap<>();

        // The scan runs from the end, so when two existing date cells share a label the one at the
        // lower index is stored last and is the one scheduled for removal.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i) instanceof MessageInfoDate) {
                oldDates.put(calls.get(i).getContent(), calls.get(i));
            }
        }
        // descendingMap of a reverse-ordered map walks labels in ascending string order, and here
        // each date cell is emitted before its messages, the opposite of getMessagesList. Example:
        // groups A=[m1, m2] and B=[m3] give [Date(A), m2, m1, Date(B), m3].
        map.descendingMap().forEach(
                (k, v) -> {
                    if (oldDates.containsKey(k)) {
                        // Removal of the cell found above is queued through runLater. The new date
                        // cell added below takes the place of the removed one.
                        MessageInfo oldDateCell = oldDates.get(k);
                        ClientSingleton.getInstance().runLater(() ->
                        {
                            calls.remove(oldDateCell);
                        });
                    }
                    MessageInfoDate dateCells = new MessageInfoDate(k);
                    // Overwritten on every group, so the returned reference ends up holding the
                    // date cell of the last group walked, which is the greatest label.
                    lastDate.set(dateCells);
                    messageInfoNodeList.add(dateCells);
                    for (int i = v.size() - 1; i >= 0; i--) {
                        MessageInfo messageInfo = v.get(i);
                        messageInfoNodeList.add(messageInfo);
                    }
                }
        );
        ClientSingleton.toLog(TAG,"addDateCells list="+messageInfos.size() + " messageInfoNodeList = " + messageInfoNodeList.size());
        return new Pair<>(lastDate, messageInfoNodeList);
    }

    //**************************************************************************************************************
    //TabContacts ----- ContactsFlowState ----------------------------------------------------------------------------
    //headers update
    public static List<ContactInfo> updateContactsList(List<ContactInfoHeader> headers, boolean autorizedContacts) {
        // Returns the contacts tab rows: each header that survives, followed by its members unless
        // it is collapsed.
        if (ClientSingleton.IS_DEBUG_MODE())ClientSingleton.toLog(TAG,"updateContactsList mode = " + (autorizedContacts?"AutorizedContacts":"NotAutorizedContacts"));

        // Stays empty when there is no connector, because all filling happens inside ifPresent.
        ArrayList<ContactInfo> data = new ArrayList<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

            Stream<ContactInfo> users = ClientSingleton.getInstance().getContactInfoStream();

            List<ContactInfo> AuthUsersList;
            Function<ContactInfo, Integer> callClassifier;
            long time = System.currentTimeMillis();
            if (autorizedContacts) {
                // Authorized mode keeps list members and drops the signed-in user by comparing
                // user ids.
                AuthUsersList = users
                        .filter(e -> (ClientSingleton.getInstance().isMemberOfList(e)))
                        .distinct()
                        .filter(e -> !ClientSingleton.getInstance().getUserID(e).equals(clientConnector.getUserId())).collect(Collectors.toList());
                // The integer keys are later looked up with map.get(header.getType()), so a header
                // only picks up the group whose key equals its type.
                callClassifier =
                        c -> {
                            if (c.isFavorite() && !c.isFeature()) return 0;
                            else if (c.isUser()) return 1;
                            else return 2;
                        };
            } else {
                AuthUsersList = users
                        .filter(e -> (ClientSingleton.getInstance().isListOfContacts(e)))
                        .distinct()
                        .collect(Collectors.toList());
                callClassifier =
                        c -> {
                            if (c.isFavorite() && !c.isFeature()) return 0;
                            else return 3;
                        };
            }

            Collector<ContactInfo, ?, Map<Integer, List<ContactInfo>>> collector = Collectors.groupingBy(callClassifier);
            // Slots are dropped before grouping, so they never appear under any header.
            Map<Integer, List<ContactInfo>> map = AuthUsersList
                    .stream()
                    .filter(e -> !e.isSlot())
                    .collect(collector);
            // map.get returns the map's own group lists, so the removeIf on others changes what
            // later headers read from the map.
            List<ContactInfo> favorites = map.get(0);
            if (favorites == null) favorites = new ArrayList<>();
            if (ClientSingleton.IS_DEBUG_MODE())ClientSingleton.toLog(TAG,"updateContactsList FAVORITES users count = " + (favorites == null? "0": favorites.size()));

            List<String> membersList = new ArrayList<>();
            // Favorites claim their user ids first. A user who is a favorite is then removed from
            // the user (1) or contact (3) group and from every department header.
            if (!favorites.isEmpty()) {
                List<ContactInfo> others = map.get(autorizedContacts?1:3);
                if (others != null && !others.isEmpty())
                    favorites.forEach(userContac -> {
                        others.removeIf(u -> ClientSingleton.getInstance().getUserID(userContac).equals(ClientSingleton.getInstance().getUserID(u)));
                    });
                membersList.addAll(favorites.stream()
                        .map(u -> ClientSingleton.getInstance().getUserID(u))
                        .collect(Collectors.toList()));
            }

            // Headers are handled in the order given. Each header is appended before its members
            // and removed again if it ends up empty. membersList grows as favorites and department
            // headers claim users, so when a user appears in several departments, the earliest
            // header keeps them.
            for (ContactInfoHeader contactInfoHeader : headers) {
                List<ContactInfo> contactList = map.get(contactInfoHeader.getType());
                data.add(contactInfoHeader);

                // A SERVICES header stays in data, but no members are appended after it in this
                // loop.
                if (contactInfoHeader.getType() == ContactInfoHeader.SERVICES) {
                    contactList = contactInfoHeader.getMemberLists();
                    if (contactList.isEmpty()) {
                        contactList = null;
                    }
                    continue;
                } else if (contactInfoHeader.getType() == ContactInfoHeader.MY_DEPARTMENT) {
                    // ---- MY_DEPARTMENT --------------
                    List<ContactInfo> contactInfoList = clientConnector.getDepartmentUsers();
                    if (contactInfoList == null) contactInfoList = new ArrayList<>();
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(TAG,"updateContactsList MY_DEPARTMENT users count = " + contactInfoList);
                    if (ClientSingleton.IS_DEBUG_MODE()) contactInfoList.forEach(user -> {
                        ClientSingleton.toLog(TAG, "updateContactsList MY_DEPARTMENT contactInfo = " + user + " userId="+ClientSingleton.getInstance().getUserID(user)+" getId = " + user.getId() );
                    });
                    // Drops users already claimed by favorites or by an earlier department header.
                    contactInfoList.removeIf(
                            contactMember -> {
                                if (membersList.contains(ClientSingleton.getInstance().getUserID(contactMember))){
                                    return true;
                                }else{
                                    return false;
                                }
                            });
                    if (contactInfoList.isEmpty()){
                        data.remove(contactInfoHeader);
                        continue;
                    }else {
                        // Users are claimed even when the header is collapsed, so later headers
                        // still exclude them.
                        membersList.addAll(contactInfoList.stream()
                                .map(u -> ClientSingleton.getInstance().getUserID(u))
                                .collect(Collectors.toList()));

                        contactInfoHeader.setMemberLists(contactInfoList);
                        if (!contactInfoHeader.isCollapse()) {
                            data.addAll(contactInfoList);
                        }
                    }
                    continue;
                }else if (contactInfoHeader.getType() == ContactInfoHeader.DEPARTMENT) {
                    // ---- DEPARTMENTs --------------
                    List<ContactInfo> contactInfoList = clientConnector.getDepartmentUsers(contactInfoHeader.getUserID());
                    // Same steps as MY_DEPARTMENT, but the users are fetched for the department id
                    // this header holds. Both branches add to the same membersList.
                    if (contactInfoList == null) contactInfoList = new ArrayList<>();
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(TAG,"updateContactsList DEPARTMENT = " + contactInfoHeader.getUserID() + " users departmentUsers = " + contactInfoList);
                    if (ClientSingleton.IS_DEBUG_MODE()) contactInfoList.forEach(user -> {
                        ClientSingleton.toLog(TAG, "updateContactsList DEPARTMENT contactInfo = " + user + " userId="+ClientSingleton.getInstance().getUserID(user)+" getId = " + user.getId() );
                    });

                    contactInfoList.removeIf(
                            contactMember -> {
                                if (membersList.contains(ClientSingleton.getInstance().getUserID(contactMember))){
                                    return true;
                                }else{
                                    return false;
                                }
                            });
                    if (contactInfoList.isEmpty()){
                        data.remove(contactInfoHeader);
                        continue;
                    }else {
                        membersList.addAll(contactInfoList.stream()
                                .map(u -> ClientSingleton.getInstance().getUserID(u))
                                .collect(Collectors.toList()));

                        contactInfoHeader.setMemberLists(contactInfoList);
                        if (!contactInfoHeader.isCollapse()) {
                            data.addAll(contactInfoList);
                        }
                    }
                    continue;
                }

                if (contactList!= null && !contactList.isEmpty()) {
                    // Members are deduplicated through distinctByKey on the user id and then
                    // sorted by natural order. FAVORITES, FAVORITES_EXT and GROUP headers keep
                    // already claimed users, while other headers drop them. These headers do not
                    // add to membersList themselves.
                    List<ContactInfo> membersList1 = new ArrayList<>(contactList).stream()
                            .filter(ClientSingleton.getInstance().distinctByKey(u -> ClientSingleton.getInstance().getUserID(u)))
                            .filter(u -> {
                                // EXCEPT membersList - OTHERS
                                if (contactInfoHeader.getType() == ContactInfoHeader.FAVORITES
                                        || contactInfoHeader.getType() == ContactInfoHeader.FAVORITES_EXT
                                        || contactInfoHeader.getType() == ContactInfoHeader.GROUP) {
                                    return true;
                                }
                                return !membersList.contains(ClientSingleton.getInstance().getUserID(u));
                            })
                            .sorted().collect(Collectors.toList());

                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(TAG,"updateContactsList OTHER = " + contactInfoHeader.getUserID() + " users count =" + (membersList1 == null? "0" : membersList1.size()));

                    // ---- список пуст meets ---------------
                    if (contactInfoHeader.getType() == ContactInfoHeader.SERVICES || !membersList1.isEmpty()) {
                        contactInfoHeader.setMemberLists(membersList1);
                    } else {
                        // The header is removed when every member was filtered out.
                        data.remove(contactInfoHeader);
                        continue;
                    }

                    // A collapsed header keeps its member list but emits no rows, except CONTACTS,
                    // which always emits its members.
                    if (contactInfoHeader.isCollapse() && contactInfoHeader.getType() != ContactInfoHeader.CONTACTS) continue;
                    data.addAll(membersList1);
                } else {
                    // A GROUP header is kept even when it has no group of its own.
                    if (contactInfoHeader.getType() != ContactInfoHeader.GROUP)
                        data.remove(contactInfoHeader);
                }
            }
        });
        return data;
    }

    //**************************************************************************************************************
    //SESSIONS ------------------------------------------------------------------------------------------------------
    //headers update
    public static List<SessionInfo> updateSessionsList(List<SessionInfoHeader> headers){

        // Stays empty when there is no connector.
        List<SessionInfo> sessionInfoList = new ArrayList<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {

            Function<SessionInfo, Boolean> callClassifier =
                    c -> { if (ClientSingleton.getInstance().isPinnedChat(c)) return true; else return false; };

            Collector<SessionInfo, ?, Map<Boolean, List<SessionInfo>>> collector = Collectors.groupingBy(callClassifier);

            Stream<SessionInfo> sessions = ClientSingleton.getInstance().getSessionInfoStream();

            // A session must have an id, a status other than 10 or 4, not be a slot, not be status
            // 0 with no parties, and have a last chat message to appear in the header sections.
            Map<Boolean, List<SessionInfo>> map = sessions
                    .filter(s -> s.getSessionId() != null && s.getStatus() != 10 && s.getStatus() != 4 && !s.isSlot())
                    .filter(c -> {
                        if (c.getStatus() == 0 && c.getParties().isEmpty()) return false;
                        else return c.getLastChatMessage() != null;})
                    .collect(collector);

            // groupingBy only creates keys for non-empty groups, so this is true exactly when at
            // least one pinned session passed the filters. Without pinned sessions no header rows
            // are emitted and the sessions are listed flat.
            boolean hasPinned = map.get(true) != null;

            for (SessionInfoHeader sessionInfoHeader : headers) {
                long time = System.currentTimeMillis();

                // A PINNED header gets the pinned group, and any other header type gets the
                // unpinned group.
                List<SessionInfo> sectionList = map.get(sessionInfoHeader.getType() == SessionInfoHeader.PINNED);

                if (hasPinned) sessionInfoList.add(sessionInfoHeader);
                if (sectionList == null || sectionList.isEmpty()) {
                    // An empty list is set so that the UNPINNED lookup further down always finds a
                    // member list to add to.
                    if (hasPinned) sessionInfoHeader.setMemberLists(new ArrayList<>());
                    continue;
                }

                List<SessionInfo> membersList = sectionList.stream()
                        .filter(ClientSingleton.getInstance().distinctByKey(SessionInfo::getSessionId))
                        .sorted((o1, o2) -> {
                                    MessageInfo lMessageInfo = o1.getLastChatMessage();
                                    MessageInfo rMessageInfo = o2.getLastChatMessage();
                                    try {
                                        if (rMessageInfo == null || lMessageInfo == null) return -1;
                                        return rMessageInfo.getTime() > lMessageInfo.getTime() ? 1 : rMessageInfo.getTime() == lMessageInfo.getTime() ? 0 : -1;
                                    }catch (Exception ex){ClientSingleton.toLog(TAG,"Error : sort rMessageInfo=" + rMessageInfo + " lMessageInfo=" + lMessageInfo);}
                                    return -1;
                                }
                        ).collect(Collectors.toList());

                if (hasPinned) {
                    sessionInfoHeader.setMemberLists(membersList);
                    if (!sessionInfoHeader.isCollapse()) sessionInfoList.addAll(membersList);
                }else {
                    sessionInfoList.addAll(membersList);
                }
            }


            // The first stream was consumed by collect, and Java streams can only be traversed
            // once, so a fresh stream is fetched.
            sessions = ClientSingleton.getInstance().getSessionInfoStream();
            // This picks up exactly the group sessions left out above only because they have no
            // last chat message, pinned ones included, ordered by their toString text.
            List<SessionInfo> lastMessageIsNullGroup = sessions
                    .filter(s -> s.getSessionId() != null && s.getStatus() != 10 && s.getStatus() != 4 && !s.isSlot())
                    .filter(c -> {
                        if (c.getStatus() == 0 && c.getParties().isEmpty()) return false;
                        else return true;})
                    .filter(e -> e.isGroup() && e.getLastChatMessage() == null)
                    .sorted(Comparator.comparing(SessionInfo::toString)).collect(Collectors.toList());

            if (!lastMessageIsNullGroup.isEmpty()) {
                // These groups are appended at the end of the output, after every header section,
                // wherever the UNPINNED header sits among the headers.
                if (hasPinned)
                    for (SessionInfoHeader header : headers) {
                        if (header.getType() == SessionInfoHeader.UNPINNED) {
                            // This is the header's own list, set during this call (empty if that
                            // header had no sessions), so the groups are added to it in place.
                            List<SessionInfo> grouplist = header.getMemberLists();
                            grouplist.addAll(lastMessageIsNullGroup);
                            if (!header.isCollapse()) sessionInfoList.addAll(lastMessageIsNullGroup);
                        }
                    }
                else sessionInfoList.addAll(lastMessageIsNullGroup);
            }
        });
        return sessionInfoList;
    }


    //**************************************************************************************************************
    //CALLS ------------------------------------------------------------------------------------------------------
    //headers update
    public static List<SessionInfo> updateCallsList(CallSessionHeader callSessionHeader) {
        // Builds the calls tab with the given header first. The list returned by getCalls is
        // emptied at the end of the private overload.
        List<SessionInfo> calls = ClientSingleton.getInstance().getCalls();
        return updateCallsList(callSessionHeader,calls);
    }
    // ---- update by search ----------------------------------------------
    public static List<SessionInfo> updateCallsList(String search) { // Full Search
        // With no header, a search result gets no header row and no collapse filtering.
        List<SessionInfo> calls = ClientSingleton.getInstance().getCalls(search);
        return updateCallsList(null,calls);
    }

    private static List<SessionInfo> updateCallsList(CallSessionHeader callSessionHeader, List<SessionInfo> calls){

        List<SessionInfo> sessionInfoList = new ArrayList<>();

        // The label comes from getLastCallTime, so sessions without a last call still group, under
        // the label for time 0.
        Function<SessionInfo, String> callClassifier =
                c -> ClientSingleton.getInstance().getDateWMonthString(getLastCallTime(c));

        Supplier<TreeMap<String, List<SessionInfo>>> mySupplier = () -> new TreeMap<>(Collections.reverseOrder());
        Collector<SessionInfo, ?, List<SessionInfo>> downStream = Collectors.toList();
        Collector<SessionInfo, ?, TreeMap<String, List<SessionInfo>>> collector = Collectors.groupingBy(callClassifier, mySupplier, downStream);

        TreeMap<String, List<SessionInfo>> map;
        // Filtering applies only when a header is given and is collapsed.
        if (callSessionHeader != null && callSessionHeader.isCollapse()) {
            // collapsed header: only calls with status 5 and zero duration
            map = calls.stream()
                    .filter(e -> {
                        MessageInfo lastCall = e.getLastCall();
                        if (lastCall != null && lastCall.getStatus() == 5) {
                            // This is a plain substring test on the content text; the content is
                            // not parsed.
                            return lastCall.getContent().contains("\"duration\":0");
                        }
                        return false;
                    })
                    .collect(collector);
        } else {
            map = calls.stream().collect(collector);
        }

        // ------------------------------------------------------------------------
        if (callSessionHeader != null) {
            sessionInfoList.add(callSessionHeader);
        }

        // Labels are walked in descending string order, and each date cell is emitted before its
        // own calls.
        map.forEach(
                (m, v) -> {
                    CallDateHandler callsInfoCell = new CallDateHandler(m);
                    // The count is taken from the raw group, before the session id dedup and the
                    // slot filter below, so it can exceed the number of rows that follow.
                    callsInfoCell.setCallsCount(v.size());
                    sessionInfoList.add(callsInfoCell);
                    List<SessionInfo> list = v.stream()
                            .filter(ClientSingleton.getInstance().distinctByKey(SessionInfo::getSessionId))
                            .filter(c -> !c.isSlot())
                            .map(e -> new CallHandler(e, callsInfoCell.getSessionId()))
                            .sorted((p1, p2) -> (int) (p2.getLastCall().getTime() - p1.getLastCall().getTime()))
                            .collect(Collectors.toList());
                    sessionInfoList.addAll(list);
                    // addAll has already copied the elements into sessionInfoList, so clearing the
                    // group list does not affect the result.
                    list.clear();
                }
        );
        map.clear();
        // This empties the very list passed in; for the public overloads, that is the list
        // getCalls returned.
        calls.clear();

        return sessionInfoList;
    }


    private static long getLastCallTime(SessionInfo sessionInfo){
        // Sessions without a last call get time 0 and share the date label for that time.
        if (sessionInfo.getLastCall()!= null){
            return sessionInfo.getLastCall().getTime();
        }
        return 0;
    }

}
