package net.calrora.client.views.chat;

import static net.calrora.client.SignedInApp.bob;
import static net.calrora.client.SignedInApp.find;
import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import org.fxmisc.flowless.VirtualFlow;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupBuilder;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupInfo;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupBuilder;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupInfo;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.mainview.model.MainViewModel;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * A chat between alice (the app, signed in through ClientSingleton with its main window) and bob (a second
 * client): alice opens it from her chat list and works in the chat pane; what she does reaches bob, and back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(SignedInApp.class)
class ChatJobsTest {

    private static SessionInfo bobSide;

    @BeforeAll
    static void start() throws Exception {
        bobSide = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("hello alice", bobSide);
        bob.sendMessage("see https://example.org", bobSide);
    }

    private static ClientConnector connector() {
        return ClientSingleton.getInstance().getClientConnector().get();
    }

    private static SessionInfo aliceSide() {
        return connector().getSessionInfo(bobSide.getSessionId());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static MessageInfo last(SessionInfo s) {
        List<MessageInfo> ms = s.getMessages();
        return ms.get(ms.size() - 1);
    }

    private static boolean showing(Object main, String id) {
        try {
            Object pane = field(main, "chatPaneController");
            return pane != null && ((ChatPaneWithFlowListController_n) pane).equalsCurrentSessionInfo(connector().getSessionInfo(id));
        } catch (Exception e) {
            return false;
        }
    }

    /** Alice clicks the chat's cell in her chat list; the chat pane then shows it. */
    private static ChatPaneWithFlowListController_n openChat() throws Exception {
        return openChat(bobSide.getSessionId());
    }

    private static ChatPaneWithFlowListController_n openChat(String id) throws Exception {
        waitFor(() -> connector().getSessionInfo(id) != null && connector().getSessionInfo(id).getMessages().size() >= 2);
        BaseCell cell = null;
        for (int i = 0; i < 100 && cell == null; i++, Thread.sleep(100))
            cell = find(BaseCell.class, c -> c.getSessionInfo() != null && id.equals(c.getSessionInfo().getSessionId()));
        assertNotNull(cell, "bob's chat is in alice's chat list");
        BaseCell clicked = cell;
        Object main = field(ClientSingleton.getInstance().getMainViewModel(), "mainViewSceneController");
        for (int i = 0; i < 50 && !showing(main, id); i++) {
            if (i % 10 == 0) HeadlessFx.run(() -> clicked.setSelectedCell(null));
            Thread.sleep(100);
        }
        assertTrue(showing(main, id), "the chat pane shows bob's chat");
        return (ChatPaneWithFlowListController_n) field(main, "chatPaneController");
    }

    @Test
    @Order(1)
    void opening_the_chat_shows_bobs_messages_and_bob_sees_them_read() throws Exception {
        ChatPaneWithFlowListController_n pane = openChat();
        @SuppressWarnings("unchecked")
        List<MessageInfo> shown = (List<MessageInfo>) field(pane, "messageInfos");
        waitFor(() -> shown.stream().anyMatch(m -> "hello alice".equals(m.getContent())));

        MessageInfo received = aliceSide().getMessages().get(0);
        assertFalse(MessageInfoCellLabels.isISendTheMessage(received));
        assertEquals("Bob Baker", MessageInfoCellLabels.getSender(received));
        // the read receipt: bob's own copies turn read
        waitFor(() -> bobSide.getMessages().stream().allMatch(m -> m.getStatus() == 4));
        assertTrue(MessageInfoCellLabels.isISendTheMessage(bobSide.getMessages().get(0)));
    }

    @Test
    @Order(2)
    void bob_typing_shows_in_alices_open_chat() throws Exception {
        ChatPaneWithFlowListController_n pane = openChat();
        String typing = ClientSingleton.getInstance().getString("user_typing");
        bob.sendTypingIndication(bobSide, true);
        waitFor(() -> pane.fx_lbStateName.getText() != null && pane.fx_lbStateName.getText().contains(typing));
    }

    @Test
    @Order(3)
    void alice_replies_then_edits_and_bob_gets_both() throws Exception {
        ChatPaneWithFlowListController_n pane = openChat();
        MessageInfo hello = aliceSide().getMessages().get(0);
        pane.replayMessage(hello);
        waitFor(() -> !pane.fx_ReplayPane.getChildren().isEmpty());
        HeadlessFx.run(() -> pane.sendMessage("hi bob"));
        waitFor(() -> "hi bob".equals(last(bobSide).getContent()) && "hi bob".equals(last(aliceSide()).getContent()));
        assertEquals("hello alice", last(bobSide).getRepliedMessage().getContent());

        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", aliceSide());
        data.put("messageInfo", last(aliceSide()));
        ClientSingleton.getInstance().doNotify(Constants.EDIT_MESSAGE, data);
        waitFor(() -> !pane.fx_EditPane.getChildren().isEmpty());
        HeadlessFx.run(() -> pane.sendMessage("hi bob, edited"));
        waitFor(() -> "hi bob, edited".equals(last(bobSide).getContent()));
    }

    @Test
    @Order(4)
    void a_file_alice_sends_reaches_bob_who_loads_it() throws Exception {
        ChatPaneWithFlowListController_n pane = openChat();
        File file = Files.createTempFile("report", ".txt").toFile();
        Files.writeString(file.toPath(), "quarterly numbers");
        HeadlessFx.run(() -> pane.sendFile(file));
        waitFor(() -> last(bobSide) instanceof FileInfo);
        FileInfo received = (FileInfo) last(bobSide);
        assertEquals(file.getName(), received.getFileName());
        bob.loadFile(received);
        waitFor(received::isLoaded);
        assertEquals("quarterly numbers", Files.readString(bob.getFile(received).toPath()));
    }

    @Test
    @Order(5)
    void the_links_filter_and_the_search_keep_only_the_matching_messages() throws Exception {
        waitFor(() -> aliceSide() != null && aliceSide().getMessages().size() >= 2);
        List<MessageInfo> links = UpdateLists.getMessagesList(aliceSide(), FilterManager.FILTER_LINKS, "");
        assertTrue(links.stream().anyMatch(m -> m.getContent().contains("https://example.org")));
        assertTrue(links.stream().noneMatch(m -> "hello alice".equals(m.getContent())));

        List<MessageInfo> found = UpdateLists.getMessagesList(aliceSide(), FilterManager.FILTER_SEARCH, "HELLO");
        assertTrue(found.stream().anyMatch(m -> "hello alice".equals(m.getContent())));
        assertTrue(found.stream().noneMatch(m -> m.getContent().contains("example.org")));
    }

    @Test
    @Order(6)
    void pinning_a_chat_puts_it_under_the_pinned_header_for_alice_only() throws Exception {
        waitFor(() -> aliceSide() != null);
        ClientSingleton.getInstance().pinChat(aliceSide());
        waitFor(() -> ClientSingleton.getInstance().isPinnedChat(aliceSide()));

        List<SessionInfoHeader> headers = List.of(new SessionInfoHeader(0), new SessionInfoHeader(1));
        List<SessionInfo> list = UpdateLists.updateSessionsList(headers);
        assertEquals(headers.get(0), list.get(0));
        assertEquals(bobSide.getSessionId(), list.get(1).getSessionId());
        // bob's own copy of the chat stays unpinned
        Thread.sleep(300);
        assertFalse(Boolean.TRUE.equals(bobSide.getProperty("PinChat")));
    }

    @Test
    @Order(7)
    void a_mention_of_bob_reaches_him_marked_as_mentioning_him() throws Exception {
        ChatPaneWithFlowListController_n pane = openChat();
        MyStyledTextArea input = (MyStyledTextArea) field(pane, "myStyledTextArea");
        ContactInfo bobContact = connector().getContact("bob");
        String text = HeadlessFx.call(() -> {
            input.replaceText("hi @Bo");
            input.insertMentionText(3, 6, bobContact);
            assertEquals(List.of("bob"), input.getMentionsList());
            return input.getTextString();
        });
        assertEquals("hi @Bob Baker", text.trim());
        HeadlessFx.run(() -> pane.sendMessage(text));
        waitFor(() -> "hi @Bob Baker".equals(last(bobSide).getContent().trim()));
        assertTrue(last(bobSide).getRecepients().contains("bob"));
        assertEquals(2, last(bobSide).getCode() & 0x02);
    }

    @Test
    @Order(8)
    void muting_the_chat_is_alices_own_setting() throws Exception {
        openChat();
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", aliceSide());
        ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB, data);
        waitFor(() -> ClientSingleton.getInstance().isSessionMuted(aliceSide()));
        // it reached the server: a fresh look at alice's session there keeps it
        waitFor(() -> Boolean.TRUE.equals(connector().getSessionInfo(bobSide.getSessionId()).getProperty("nodisturb")));
        assertFalse(Boolean.TRUE.equals(bobSide.getProperty("nodisturb")));
    }

    @Test
    @Order(9)
    void the_exported_history_has_a_date_line_then_time_sender_and_text_per_message() throws Exception {
        waitFor(() -> aliceSide() != null && aliceSide().getMessages().size() >= 2);
        File out = Files.createTempFile("chat", ".txt").toFile();
        Method write = MainViewModel.class.getDeclaredMethod("writeMessagesToFile", String.class, SessionInfo.class, List.class);
        write.setAccessible(true);
        List<MessageInfo> page = aliceSide().getMessages().subList(0, 2);
        write.invoke(ClientSingleton.getInstance().getMainViewModel(), out.getPath(), aliceSide(), page);

        String[] lines = Files.readString(out.toPath()).split("\r\n");
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(page.get(0).getTime()), lines[0]);
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(page.get(0).getTime());
        assertEquals(time + "  (Bob Baker): \"hello alice\"", lines[1]);
        assertEquals(3, lines.length);
    }

    @Test
    @Order(10)
    void images_sent_in_a_row_group_into_one_and_files_into_another() throws Exception {
        waitFor(() -> aliceSide() != null);
        int before = aliceSide().getMessages().size();
        for (String name : new String[]{"a.png", "b.png", "notes.txt", "plan.txt"}) {
            File f = Files.createTempDirectory("send").resolve(name).toFile();
            Files.writeString(f.toPath(), name);
            bob.sendFile(f, bobSide, 0);
        }
        waitFor(() -> aliceSide().getMessages().size() == before + 4);
        List<MessageInfo> sent = aliceSide().getMessages().subList(before, before + 4);

        List<MessageInfo> images = ImageGroupBuilder.buildDisplayList(sent);
        assertEquals(3, images.size(), images.toString());
        assertEquals(2, ((ImageGroupInfo) images.get(0)).getImages().size());
        List<MessageInfo> files = FileGroupBuilder.buildDisplayList(images);
        assertEquals(2, files.size());
        assertTrue(files.get(1) instanceof FileGroupInfo);
    }

    @Test
    @Order(11)
    void alice_leaves_bobs_group_from_its_menu_and_returns_to_it() throws Exception {
        SessionInfo crew = bob.createSession(List.of(bob.getContact("alice")), "Crew", 3);
        bob.sendMessage("welcome", crew);
        bob.sendMessage("agenda", crew);
        ChatPaneWithFlowListController_n pane = openChat(crew.getSessionId());
        SessionInfo mine = connector().getSessionInfo(crew.getSessionId());
        assertEquals(2, mine.getStatus(), "a member");

        // "Leave the group?" confirmed
        Method leave = ChatPaneWithFlowListController_n.class.getDeclaredMethod("onCloseSessionConfirmed", boolean.class, MouseEvent.class);
        leave.setAccessible(true);
        HeadlessFx.run(() -> {
            try {
                leave.invoke(pane, true, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        waitFor(() -> ClientSingleton.getInstance().isContactLeftSession(mine));
        waitFor(() -> crew.getParties().isEmpty());

        // "Return to chat"
        Method back = ChatPaneWithFlowListController_n.class.getDeclaredMethod("reopenOrCloseSession", AtomicBoolean.class, ActionEvent.class);
        back.setAccessible(true);
        HeadlessFx.run(() -> {
            try {
                back.invoke(pane, new AtomicBoolean(), null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        waitFor(() -> mine.getStatus() == 2);
        waitFor(() -> crew.getParties().size() == 1);
    }

    @Test
    @Order(12)
    void a_member_who_leaves_alices_group_reads_user_left_and_one_she_removes_user_removed() throws Exception {
        ClientConnector alice = connector();
        String id = alice.createSession(List.of(alice.getContact("bob"), alice.getContact("carol")), "Team", 3).getSessionId();
        // the group's notes of members gone, as its chat shows them
        Supplier<List<String>> notes = () -> alice.getSessionInfo(id).getMessages().stream().filter(m -> m.getType() == 4)
                .map(MessageInfoCellLabels::setContentLabel).toList();
        waitFor(() -> bob.getSessionInfo(id) != null);
        bob.closeSession(bob.getSessionInfo(id));
        waitFor(() -> notes.get().size() == 1);
        assertEquals(List.of("User left"), notes.get());

        // as the group's editor removes a member
        alice.updateSession(alice.getSessionInfo(id), 2, Set.of(alice.getContact("carol")), false);
        waitFor(() -> notes.get().size() == 2);
        assertEquals(List.of("User left", "User removed Carol Cooper"), notes.get());
    }

    @Test
    @Order(13)
    void a_message_bob_deleted_reads_as_his_in_alices_chat_and_as_his_own_to_him() throws Exception {
        bob.sendMessage("oops", bobSide);
        waitFor(() -> "oops".equals(last(aliceSide()).getContent()) && "oops".equals(last(bobSide).getContent()));
        MessageInfo hers = last(aliceSide()), his = last(bobSide);
        bob.deleteMessage(bobSide, his);
        waitFor(() -> hers.getContent().isEmpty() && his.getContent().isEmpty());
        assertEquals("Bob Baker", MessageInfoCellLabels.getSender(hers));
        assertTrue(MessageInfoCellLabels.isISendTheMessage(his));
    }

    @Test
    @Order(14)
    void scrolled_up_alice_gets_a_small_to_the_newest_button_at_the_lists_bottom_right_that_brings_the_newest_back() throws Exception {
        for (int i = 1; i <= 30; i++) bob.sendMessage("line " + i, bobSide);
        waitFor(() -> "line 30".equals(last(aliceSide()).getContent()));
        ChatPaneWithFlowListController_n pane = openChat();
        VirtualFlow<?, ?> flow = (VirtualFlow<?, ?>) field(pane, "virtualFlow");
        waitFor(() -> flow.getLastVisibleIndex() > 5);
        StackPane list = (StackPane) field(pane, "fx_lvChatListPane");
        ImageButton button = pane.fx_ivMoveDown;

        // alice turns the wheel up over the list (again if the chat, still settling, brought the newest back)
        Node scrollPane = list.getChildren().get(0);
        waitFor(() -> {
            if (flow.getFirstVisibleIndex() == 0) Platform.runLater(() -> scrollPane.fireEvent(new ScrollEvent(ScrollEvent.SCROLL,
                    10, 10, 10, 10, false, false, false, false, false, false, 0, 300, 0, 300,
                    ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
            return button.isVisible();
        });
        assertTrue(flow.getFirstVisibleIndex() > 0, "the newest message is out of view");
        Bounds b = HeadlessFx.call(button::getBoundsInParent);
        assertTrue(b.getWidth() < list.getWidth() / 4 && b.getHeight() < list.getHeight() / 4, "a small button: " + b);
        assertEquals(list.getWidth(), b.getMaxX(), 0.5);
        assertEquals(list.getHeight(), b.getMaxY(), 0.5);

        HeadlessFx.run(() -> {
            Node target = button.getChildren().get(0);
            Bounds at = target.localToScene(target.getBoundsInLocal());
            target.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, at.getCenterX(), at.getCenterY(), at.getCenterX(), at.getCenterY(),
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null));
        });
        waitFor(() -> flow.getFirstVisibleIndex() == 0 && !button.isVisible());
    }

    @Test
    @Order(15)
    void quick_messages_alice_types_all_show_on_both_sides_and_the_queue_drains() throws Exception {
        ChatPaneWithFlowListController_n pane = openChat();
        @SuppressWarnings("unchecked")
        List<MessageInfo> shown = (List<MessageInfo>) field(pane, "messageInfos");
        Collection<?> queue = (Collection<?>) field(field(pane, "queueMessagesForUpdate"), "queueOfActions");
        // the chat as alice sees it once open: loaded, and what earlier tests left in its queue handed on (one each 200 ms)
        for (int i = 0; i < 300 && !(queue.isEmpty() && !(boolean) field(pane, "isRefreshingList")); i++) Thread.sleep(100);
        assertTrue(queue.isEmpty());
        for (int i = 1; i <= 15; i++) {
            String text = "quick " + i;
            HeadlessFx.run(() -> pane.sendMessage(text));
            // the next one is typed as this one comes back from the server
            waitFor(() -> aliceSide().getMessages().stream().anyMatch(m -> text.equals(m.getContent())));
        }
        // counted on the FX thread, which changes the list
        Callable<Long> quick = () -> shown.stream().filter(m -> m.getContent().startsWith("quick ")).count();
        for (int i = 0; i < 100 && HeadlessFx.call(quick) < 15; i++) Thread.sleep(100);
        assertEquals(15, HeadlessFx.call(quick));
        waitFor(() -> bobSide.getMessages().stream().filter(m -> m.getContent().startsWith("quick ")).count() == 15);
        waitFor(queue::isEmpty);
    }

    @Test
    @Order(16)
    void a_message_alice_sends_right_after_an_edit_goes_out_as_a_new_message() throws Exception {
        ChatPaneWithFlowListController_n pane = openChat();
        HeadlessFx.run(() -> pane.sendMessage("to be edited"));
        waitFor(() -> "to be edited".equals(last(aliceSide()).getContent()) && "to be edited".equals(last(bobSide).getContent()));
        MessageInfo hisCopy = last(bobSide);
        int before = bobSide.getMessages().size();

        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", aliceSide());
        data.put("messageInfo", last(aliceSide()));
        ClientSingleton.getInstance().doNotify(Constants.EDIT_MESSAGE, data);
        waitFor(() -> !pane.fx_EditPane.getChildren().isEmpty());
        // the edit is sent, and the next message typed at once
        HeadlessFx.run(() -> {
            pane.sendMessage("edited at last");
            pane.sendMessage("and a new one");
        });
        waitFor(() -> bobSide.getMessages().size() == before + 1 && "and a new one".equals(last(bobSide).getContent()));
        waitFor(() -> "edited at last".equals(hisCopy.getContent()));
    }

    @Test
    @Order(17)
    void the_date_line_stays_when_alice_removes_the_oldest_message_of_that_day() throws Exception {
        ChatPaneWithFlowListController_n pane = openChat();
        @SuppressWarnings("unchecked")
        List<MessageInfo> shown = (List<MessageInfo>) field(pane, "messageInfos");
        MessageInfo oldest = aliceSide().getMessages().get(0);
        // newest first: the oldest message sits just above its day's date line, at the end (read on the FX thread)
        Callable<Boolean> oldestShownLast = () -> shown.size() > 2 && oldest.getId().equals(shown.get(shown.size() - 2).getId());
        for (int i = 0; i < 100 && !HeadlessFx.call(oldestShownLast); i++) Thread.sleep(100);
        assertTrue(HeadlessFx.call(oldestShownLast));
        assertTrue(HeadlessFx.call(() -> shown.get(shown.size() - 1) instanceof MessageInfoDate));

        connector().removeMessages(aliceSide(), List.of(oldest));
        Callable<Boolean> gone = () -> shown.stream().noneMatch(m -> oldest.getId().equals(m.getId()));
        for (int i = 0; i < 100 && !HeadlessFx.call(gone); i++) Thread.sleep(100);
        assertTrue(HeadlessFx.call(gone));
        assertTrue(HeadlessFx.call(() -> shown.get(shown.size() - 1) instanceof MessageInfoDate), "the day's date line is still shown");
    }

    @Test
    @Order(18)
    void earlier_messages_of_two_listed_days_replace_both_date_lines_and_keep_every_message() throws Exception {
        long day = 24 * 3600_000L, t1 = System.currentTimeMillis() - 5 * day, t2 = t1 + 2 * day;
        // the day whose label sorts first is listed first, so its date line is removed first
        if (ClientSingleton.getInstance().getDateWMonthString(t1).compareTo(ClientSingleton.getInstance().getDateWMonthString(t2)) > 0) {
            long t = t1; t1 = t2; t2 = t;
        }
        assertNotEquals(ClientSingleton.getInstance().getDateWMonthString(t1), ClientSingleton.getInstance().getDateWMonthString(t2));
        MessageInfo m1 = new MessageInfo(), m2 = new MessageInfo(), n1 = new MessageInfo(), n2 = new MessageInfo();
        m1.setTime(t1); m2.setTime(t2); n1.setTime(t1); n2.setTime(t2);
        ObservableList<MessageInfo> shown = FXCollections.observableArrayList(new MessageInfoDate(t1), m1, new MessageInfoDate(t2), m2);

        UpdateLists.addDateCells(List.of(n1, n2), shown);
        HeadlessFx.run(() -> { }); // the removals queued on the FX thread have run
        assertEquals(List.of(m1, m2), HeadlessFx.call(() -> List.copyOf(shown)));
    }
}
