package net.calrora.client.views.chat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupBuilder;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupCache;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupInfo;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupBuilder;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupCache;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupInfo;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Chat pane controller that keeps the title, call buttons, input pane and displayed message list
 * in step with the current session. UI changes are made on the FX thread via runLater; sends and
 * updates run on background executors.
 */
public class ChatPaneWithFlowListController_n implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    @FXML
    public ContextMenuImageButton fx_ivTopMenu;
    @FXML
    public ImageButton fx_ivVideoCall;
    @FXML
    public ImageButton fx_ivAudioCall;
    @FXML
    public Label fx_lbStateName;
    @FXML
    public HBox fx_hbStatePane;
    @FXML
    public AnchorPane fx_InputPane;
    @FXML
    public VBox fx_ChatBottomPane;
    @FXML
    public VBox fx_ReplayPane;
    @FXML
    public VBox fx_EditPane;
    @FXML
    public VBox fx_EmojiPane;

    public StackPane fx_MainStackPane;
    public HBox fx_LoadFileReceiverPane;
    public VBox fx_vbTopLine;
    public VBox fx_FilterPane;
    public HBox fx_MainButtonsPane;
    public MyLabel fx_SMSLabel;
    public BorderPane fx_MainChatPane;
    public VBox fx_vbTitle;
    public HBox fx_hbMutePane;
    public HBox fx_CallButtonsPane;

    private SessionInfo sessionInfo;
    private MyStyledTextArea myStyledTextArea;

    private MessageInfo messageEdited;
    private MessageInfo replayMessageInfo = null;

    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();

    private ScrollCoordinator scrollCoordinator;
    private FilterManager filterManager;
    private int currentMessageType = -1;
    private StatesPane statesPane;
    private Label fx_lbBlockedTitle;

    private void setContactState() {
        if (sessionInfo == null) {
            return;
        }
        boolean isVisibility = true;
        // Removed first so that each call decides afresh whether the blocked title is shown.
        fx_vbTitle.getChildren().remove(fx_lbBlockedTitle);
        // State is shown only for a one-to-one session: not a group, channel or public session,
        // status at most 3, and at most one party.
        if (!sessionInfo.isGroup() && !sessionInfo.isChannel() && !sessionInfo.isPublic() && sessionInfo.getStatus() <= 3
                && (sessionInfo.getParties() == null || sessionInfo.getParties().size() <= 1)) {
            Optional<ContactInfo> oContactInfo = ClientSingleton.getInstance().getContactInfoFromSession(sessionInfo);
            if (oContactInfo.isPresent()) {
                if (ClientSingleton.getInstance().isMemberOfList(oContactInfo.get()) &&
                        oContactInfo.get().getState() != -1) {
                    statesPane.setState(oContactInfo.get().getState());
                    Optional<String> title = ClientSingleton.getInstance().getStateString(oContactInfo.get());
                    if (title.isPresent()) {
                        fx_lbStateName.setText(oContactInfo.get().getState() == 2 ? ClientSingleton.getInstance().getString("state_available") : ClientSingleton.getInstance().getString(title.get()));
                    } else {
                        fx_lbStateName.setText(ClientSingleton.getInstance().getString("state_available"));
                    }
                } else {
                    isVisibility = false;
                }
                // The line is cleared for every state except 6, 7 and 8, whether or not the
                // contact is a list member.
                int state = oContactInfo.get().getState();
                if (state != 6 && state != 7 && state != 8) {
                    if (ClientSingleton.IS_DEBUG_MODE())
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "setContactState call clearLine: state = " + state);
                    clearLine();
                }
            } else {
                isVisibility = false;
            }
        } else {
            isVisibility = false;
        }
        {
            boolean check = false;
            if (sessionInfo.getProperty("nodisturb") != null) {
                check = (Boolean) sessionInfo.getProperty("nodisturb");
            }
            String groupMute = ClientSingleton.getInstance().getString("group_mute");
            // The first argument is the new title for the current toggle. The item is identified
            // by the localized "group_mute" text.
            fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "group_unmute" : "group_mute"), groupMute);
            if (check) {
                fx_vbTitle.getChildren().remove(fx_hbStatePane);
                if (!fx_vbTitle.getChildren().contains(fx_hbMutePane)) {
                    fx_vbTitle.getChildren().add(fx_hbMutePane);
                }
            } else {
                fx_vbTitle.getChildren().remove(fx_hbMutePane);

                if (isVisibility) {
                    if (!fx_vbTitle.getChildren().contains(fx_hbStatePane)) {
                        fx_vbTitle.getChildren().add(fx_hbStatePane);
                    }
                } else {
                    fx_vbTitle.getChildren().remove(fx_hbStatePane);
                    if (sessionInfo.getStatus() == 8) {
                        if (!fx_vbTitle.getChildren().contains(fx_lbBlockedTitle)) {
                            fx_vbTitle.getChildren().add(fx_lbBlockedTitle);
                        }
                    }
                }
            }
        }

        {
            // Runs after the mute block. A non-empty second name re-adds the state pane even when
            // muted or when the state was hidden, and shows the text without the state icon.
            MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);
            String trunkName = myPair.getSecond();
            if (!trunkName.isEmpty()) {
                fx_lbStateName.setText(trunkName);
                if (!fx_vbTitle.getChildren().contains(fx_hbStatePane)) {
                    fx_vbTitle.getChildren().add(fx_hbStatePane);
                }
                statesPane.setPadding(new Insets(0, 0, 0, 0));
                fx_hbStatePane.getChildren().remove(statesPane);
            } else {
                if (!fx_hbStatePane.getChildren().contains(statesPane))
                    fx_hbStatePane.getChildren().add(0, statesPane);

                statesPane.setPadding(new Insets(0, 0, 0, 3));
            }
        }

        {
            boolean check = false;
            if (sessionInfo.getProperty("PinChat") != null) {
                check = (Boolean) sessionInfo.getProperty("PinChat");
            }
            String pinChat = ClientSingleton.getInstance().getString("chat_pin");
            fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "chat_unpin" : "chat_pin"), pinChat);
        }
        setVisibilityOfCallButtons();

        if (!ClientSingleton.getInstance().isShowChatInputMessagePane(sessionInfo)) {
            fx_MainChatPane.getChildren().remove(fx_ChatBottomPane);
            // The drag-over handler marks whether the drop handlers are attached, so they are set
            // or cleared only once.
            if (fx_LoadFileReceiverPane.getOnDragOver() != null) {
                fx_LoadFileReceiverPane.setOnDragOver(null);
                fx_LoadFileReceiverPane.setOnDragDropped(null);
                fx_LoadFileReceiverPane.setOnDragExited(null);
                fx_MainStackPane.setOnDragEntered(null);
            }
        } else {
            if (!fx_MainChatPane.getChildren().contains(fx_ChatBottomPane)) {
                fx_MainChatPane.setBottom(fx_ChatBottomPane);
            }
            if (fx_LoadFileReceiverPane.getOnDragOver() == null) {
                fx_LoadFileReceiverPane.setOnDragOver(event -> onDragOver(event));
                fx_LoadFileReceiverPane.setOnDragDropped(event -> onLoadFileDragDropped(event));
                fx_LoadFileReceiverPane.setOnMouseReleased(event -> _lambda$setContactState$32(event));
                fx_LoadFileReceiverPane.setOnDragExited(event -> onLoadFileDragExited(event));
                fx_MainStackPane.setOnDragEntered(event -> onLoadFileDragEntered(event));
            }
        }
    }

    private void setVisibilityOfCallButtons() {
        // Status 8 hides the whole call-button pane.
        if (sessionInfo != null && sessionInfo.getStatus() == 8) {
            fx_CallButtonsPane.setVisible(false);
        } else {
            boolean hasNumbers = ClientSingleton.getInstance().isSessionInfoHasNumbers(sessionInfo);
            if (!hasNumbers) {
                if (fx_CallButtonsPane.isVisible()) {
                    fx_CallButtonsPane.setVisible(false);
                }
            } else {
                if (!fx_CallButtonsPane.isVisible()) {
                    fx_CallButtonsPane.setVisible(true);
                }
                fx_ivVideoCall.setVisible(ClientSingleton.getInstance().canVideo(sessionInfo));
                // For a group with dialog type 3, audio is shown regardless of canMakeCall.
                if (sessionInfo.isGroup() && sessionInfo.getDialogType() == 3) {
                    fx_ivAudioCall.setVisible(true);
                } else if (sessionInfo.isGroup() && !sessionInfo.canMakeCall()) {
                    fx_ivAudioCall.setVisible(false);
                } else {
                    fx_ivAudioCall.setVisible(sessionInfo.canMakeCall());
                }
                // Both buttons are removed and re-added so hidden buttons take no space and video
                // always precedes audio.
                fx_CallButtonsPane.getChildren().remove(fx_ivAudioCall);
                fx_CallButtonsPane.getChildren().remove(fx_ivVideoCall);
                if (fx_ivAudioCall.isVisible() && fx_ivVideoCall.isVisible()) {
                    fx_CallButtonsPane.getChildren().addAll(fx_ivVideoCall, fx_ivAudioCall);
                } else if (fx_ivAudioCall.isVisible()) {
                    fx_CallButtonsPane.getChildren().add(fx_ivAudioCall);
                } else if (fx_ivVideoCall.isVisible()) {
                    fx_CallButtonsPane.getChildren().add(fx_ivVideoCall);
                }
            }
        }
    }

    @Override
    public void clearEditedMessage() {
        messageEdited = null;
        fx_EditPane.getChildren().clear();
    }

    @Override
    public void clearMessagePane(int height) {
        ClientSingleton.getInstance().runLater(() -> onClearMessagePane(height));
    }

    private void onClearMessagePane(int height) {
        // Adds 8 to the editor height. For example, 40 gives 48 as both the minimum and maximum of
        // the input pane.
        int heightPane = height + 8;
        fx_InputPane.setMinHeight(heightPane);
        fx_InputPane.setMaxHeight(heightPane);
        fx_ChatBottomPane.setMinHeight(heightPane);
        // Forces CSS and layout now, so the new height applies before the next pulse.
        fx_InputPane.applyCss();
        fx_InputPane.layout();
    }

    @Override
    public void sendMessage(String text) {
        checkSessionStatus();
        if (messageEdited != null) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                // The message object is changed in place before the server update.
                messageEdited.setContent(text, messageEdited.getType());
                if (messageEdited.getType() == 7 || MessageInfoCellLabels.isLink(messageEdited)) {
                    List<ThreeObjects<String, Integer, Integer>> urls = MyUtils.bindLink(messageEdited.getContent());
                    IntStream.range(0, urls.size()).forEach(index -> {
                        // Cached link data for an edited message is keyed as "<id>_<index>", one
                        // per URL found. Memory entries are removed and any matching png is
                        // renamed with a "_del" suffix.
                        String name = messageEdited.getId() + "_" + index;
                        ClientSingleton.getInstance().removeLinkData(name);
                        ClientSingleton.getInstance().removeImage(name);
                        File file = new File(clientConnector.getFilesDir() + File.separator + name + ".png");
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "removeLinkData file.exists()= " + file.exists());
                        if (file.exists()) {
                            File renamedFile = new File(file.getAbsolutePath() + "_del");
                            boolean renamed = file.renameTo(renamedFile);
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "removeLinkData renamedFile= " + renamedFile + " renamed=" + renamed);
                            if (renamed) {
                                file.deleteOnExit();
                            }
                        }

                    });
                }

                // The update runs on the pool thread. messageEdited is cleared only after it, even
                // when it fails. With no connector present, the edit state and pane are left as
                // they are.
                MyThreadPoolManager.getInstance().execute(() -> {
                    try {
                        clientConnector.updateMessage(sessionInfo, messageEdited);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    messageEdited = null;
                });

                fx_EditPane.getChildren().clear();
            });
        } else {
            // Empty text and ".." are ignored only for new messages. An edit accepts any text.
            if (text.isEmpty() || "..".equals(text)) {
                return;
            }
            // A session without an id is created by this send, and the last action records that.
            if (sessionInfo.getSessionId() == null) {
                ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
            }
            // The SMS label being in the buttons pane selects SMS/MMS over chat.
            if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel)) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "sendSmsMms");
                AudioCaller.sendSmsMms(sessionInfo, text, false);
            } else {
                List<String> mentions = myStyledTextArea.getMentionsList();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "sendMessage replayMessageInfo = " + replayMessageInfo + " mentions=" + mentions);
                TimerExecutor.getInstance().start(() -> {
                    // The reply is dropped only when a reply target is held but its pane is empty.
                    // Otherwise replayMessageInfo is passed as it stands, including null.
                    if (fx_ReplayPane.getChildren().isEmpty() && replayMessageInfo != null) {
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
                                clientConnector.sendMessage(text, sessionInfo, currentMessageType, mentions));
                    } else {
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
                                clientConnector.sendMessage(text, sessionInfo, currentMessageType, mentions, replayMessageInfo));
                    }
                    // The reply pane is cleared on the FX thread after the send is handed to the
                    // connector.
                    ClientSingleton.getInstance().runLater(this::clearReplay);
                });
            }
        }
        if (!fx_EmojiPane.getChildren().isEmpty()) {
            fx_EmojiPane.getChildren().clear();
        }
        getStyledTextArea().ifPresent(myStyledTextArea -> myStyledTextArea.setAutoHeight(true));
        closeFilterPane();
    }

    @Override
    public void sendFile(File file) {
        // Refuses files that another holder keeps open, with an alert naming the file.
        if (isFileLocked(file)) {
            ClientSingleton.getInstance().showAlert(String.format(ClientSingleton.getInstance().getString("file_locked_warning"), file.getName()));
            return;
        }
        // Chat takes precedence over MMS. When neither is allowed, nothing is sent and no message
        // is shown.
        if (sessionInfo.canChat()) {
            ClientSingleton.getInstance().getClientConnector()
                    .ifPresent(clientConnector -> clientConnector.sendFile(file, sessionInfo, currentMessageType));
        } else if (canMMS()) {
            if (sessionInfo.getSessionId() == null) {
                ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
            }
            AudioCaller.sendSmsMms(sessionInfo, file, false);
        }
    }

    private boolean isFileLocked(File file) {
        // Probes by opening for read-write and closing at once. Missing or unreadable files report
        // false. A file that cannot be opened for writing, read-only included, reports true.
        if (file.exists() && file.canRead()) {
            RandomAccessFile rw;
            try {
                rw = new RandomAccessFile(file, "rw");
                rw.close();
                return false;
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void replayMessage(MessageInfo messageInfo) {
        // The field is set on the caller's thread immediately, while the pane is built later on
        // the FX thread.
        replayMessageInfo = messageInfo;
        ClientSingleton.getInstance().runLater(() -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setReplayMessagePane replayMessage = " + messageInfo);
            setReplayMessagePane(messageInfo, false);
            fx_ChatBottomPane.layout();
        });
    }

    @Override
    public void getReplayMessage(MessageInfo messageInfo, boolean isFindMessage) {
        // A filtered view is reset and its pane removed first, since indexes are looked up in the
        // unfiltered list.
        if (!filterManager.isAll()) {
            filterManager.resetIconsAndSearch();
            fx_vbTopLine.getChildren().remove(fx_FilterPane);
        }
        boolean isFind;
        int i = -1;
        isFind = sessionInfo.getMessages().stream().anyMatch(mi -> mi.getId().equals(messageInfo.getId()));
        if (isFind) {
            // The displayed list is searched only when the filter shows everything. Note that i is
            // assigned inside this condition.
            if (filterManager.isAll() && ((i = getIndexOfMessage(messageInfos, messageInfo)) != -1)) {
                // already in the displayed list
            } else {
                // The target is in the session but not reachable in the displayed list, so the
                // full list is rebuilt. Its index is taken from the rebuilt list, because grouping
                // merges rows and positions differ from the session list.
                List<MessageInfo> list = UpdateLists.getMessagesList(sessionInfo, 0, "");

                // Images are grouped before files. Each group is cached so a later lookup finds
                // the same instance.
                if (Constants.IMAGE_GROUPING_ENABLED) {
                    list = ImageGroupBuilder.buildDisplayList(list);
                    for (MessageInfo mi : list) {
                        if (mi instanceof ImageGroupInfo) {
                            ImageGroupCache.getInstance().put((ImageGroupInfo) mi);
                        }
                    }
                }
                if (Constants.FILE_GROUPING_ENABLED) {
                    list = FileGroupBuilder.buildDisplayList(list);
                    for (MessageInfo mi : list) {
                        if (mi instanceof FileGroupInfo) {
                            FileGroupCache.getInstance().put((FileGroupInfo) mi);
                        }
                    }
                }

                i = getIndexOfMessage(list, messageInfo);
                messageInfos.setAll(list);
            }


            moveToIndex(i);
        } else {
            // Not in the session at all: older messages are fetched instead.
            getPreviousMessages(messageInfo, true);
        }
        // Filter 0 is selected without notifying listeners.
        filterManager.setFilterSilently(0);
    }

    public void findAfterSearch(MessageInfo messageInfo) {
        int index = getIndexOfMessage(messageInfos, messageInfo);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "findAfterSearch index=" + index + " " + getIndexOfMessage(sessionInfo.getMessages(), messageInfo));
        if (index != -1) {
            moveToIndex(index);
        } else {
            // The last-action key is built as "All" + MESSAGES_LOADED + "$;$" + message id. It is
            // set before messagesLoaded runs, so that call can read it back.
            ClientSingleton.getInstance().setLastAction("All" + IntentConstants.MESSAGES_LOADED + "$;$" + messageInfo.getId());
            index = getIndexOfMessage(sessionInfo.getMessages(), messageInfo);
            if (index != -1) {
                messagesLoaded(sessionInfo.getMessages(), ClientSingleton.getInstance().getLastAction());
            } else {
                showProgressIndicator(true);
                ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).loadPreviousMessages(sessionInfo, messageInfo.getTime());

            }
        }
    }

    private void moveToIndex(int index) {
        // Ignores -1, and does nothing before the scroll coordinator exists.
        if (index >= 0 && scrollCoordinator != null) {
            scrollCoordinator.requestShowIndex(index);
        }
    }

    private int getIndexOfMessage(List<MessageInfo> list, MessageInfo messageInfo) {
        String targetId = messageInfo.getId();
        return IntStream.range(0, list.size()).filter(i -> {
            MessageInfo mi = list.get(i);
            if (targetId.equals(mi.getId())) return true;

            // A message folded into an image or file group resolves to the group's row. Returns -1
            // when nothing matches.
            if (mi instanceof ImageGroupInfo) {
                return ((ImageGroupInfo) mi).getImages().stream().anyMatch(fi -> targetId.equals(fi.getId()));
            }

            if (mi instanceof FileGroupInfo) {
                return ((FileGroupInfo) mi).getFiles().stream().anyMatch(fi -> targetId.equals(fi.getId()));
            }

            return false;
        }).findFirst().orElse(-1);
    }

    /**
     * Matches top-level ids only. Members of a group are not found by this overload.
     */
    private int getIndexOfMessage(ObservableList<MessageInfo> list, String id) {
        return IntStream.range(0, list.size()).filter(i -> list.get(i).getId().equals(id)).findFirst().orElse(-1);
    }

    @Override
    public boolean isReplyMode() {
        // Channels never allow replies, whatever their chat or SMS/MMS rights.
        return sessionInfo != null && !sessionInfo.isChannel() && (canSMS() || canMMS() || sessionInfo.canChat());
    }
}
