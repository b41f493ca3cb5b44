/*
 * Runs as a JavaFX Task that returns a session's messages, grouped by day with one date entry per
 * day. call() first picks its source: filterMode 0 takes the session's stored messages, and any
 * other mode asks the client connector through findMessages with a filter map. The messages are
 * then grouped by the formatted date string of their time. Each group is copied into the result,
 * followed by a MessageInfoDate carrying the group's key, and the whole list is sorted by the
 * elements' natural order.
 */
package net.calrora.client.views.chat.cell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class UpdateMessagesListTask extends Task<ObservableList<MessageInfo>> {

    private final SessionInfo sessionInfo;
    /**
     * 0 means no filter, 1 and 4 filter by type, and 2 and 3 filter by code; a non-empty prefix
     * overrides the mode with a text search.
     */
    private final int filterMode;
    private final String prefix;

    public UpdateMessagesListTask(SessionInfo sessionInfo, int filterMode, String prefix) {
        this.sessionInfo = sessionInfo;
        this.filterMode = filterMode;
        this.prefix = prefix;
    }

    @Override
    protected ObservableList<MessageInfo> call() throws Exception {
        ObservableList<MessageInfo> messageInfoNodeList = FXCollections.observableArrayList();

        ClientSingleton.toLog(getClass().getSimpleName(), "updateSessionList =" + sessionInfo.getMessages().size());

        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        // Whether a connector exists is checked once, above; without one every message gets the
        // same empty key, so all of them land in one group with a single date entry.
        Function<MessageInfo, String> classifier = messageInfo -> {
            if (optionalClientConnector.isPresent()) {
                return ClientSingleton.getInstance().getDateWMonthString(messageInfo.getTime());
            }
            return "";
        };
        List<MessageInfo> list = new ArrayList<>();
        Map<String, Object> filterMap = new HashMap<>();
        if (filterMode == 0) {
            list.addAll(sessionInfo.getMessages());
        } else {
            // prefix must be non-null whenever filterMode is not 0, since isEmpty is called on it;
            // a mode outside 1 to 4 with an empty prefix sends an empty filter map.
            if (prefix.isEmpty()) {
                // filter by message type or by read code depending on the mode
                if (filterMode == 1) {
                    filterMap.put("type", 8);
                } else if (filterMode == 4) {
                    filterMap.put("type", 2);
                } else if (filterMode == 2) {
                    filterMap.put("code", 1);
                } else if (filterMode == 3) {
                    filterMap.put("code", 8);
                }
            } else {
                filterMap.put("find", prefix);
            }
            // With no connector the list stays empty and so does the result; if the query throws,
            // the task fails.
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    list.addAll(clientConnector.findMessages(sessionInfo, filterMap));
                    ClientSingleton.toLog(getClass().getSimpleName(), "updateSessionList filterMode=" + filterMode + " " + list.size());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            });
        }
        // The reverse-ordered TreeMap makes the groups come out from the largest date string to
        // the smallest, compared as text rather than as dates.
        Supplier<TreeMap<String, List<MessageInfo>>> mapFactory = () -> new TreeMap<>(Comparator.reverseOrder());
        Collector<MessageInfo, ?, List<MessageInfo>> downStream = Collectors.toList();
        Collector<MessageInfo, ?, TreeMap<String, List<MessageInfo>>> collector = Collectors.groupingBy(classifier, mapFactory, downStream);
        TreeMap<String, List<MessageInfo>> map = list.stream().collect(collector);

        // Example: three messages spread over two days give five entries, the three messages plus
        // two MessageInfoDate items, each date entry added right after its own day's messages.
        map.forEach((key, value) -> {
            value.stream().forEach(messageInfoNodeList::add);
            messageInfoNodeList.add(new MessageInfoDate(key));
        });
        // The final order comes from the elements' compareTo, so where the date entries end up
        // relative to their messages is decided there, not by the insertion order above.
        Collections.sort(messageInfoNodeList);
        return messageInfoNodeList;
    }
}
