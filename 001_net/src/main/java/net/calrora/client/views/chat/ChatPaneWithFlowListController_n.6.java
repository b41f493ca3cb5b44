package net.calrora.client.views.chat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.EmojisController;
import net.calrora.client.views.emoji.ExtEmojisController;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.emoji.utils.EmojiUtils;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController_n implements Initializable, IChatInputTextArea,
		IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

	private SessionInfo sessionInfo;
	private MyStyledTextArea myStyledTextArea;
	private int textAreaWidth;
	private IEmojiController emojiController;

	public HBox fx_ButtonsPane;
	@FXML public ContextMenuImageButton fx_ivTopMenu;
	@FXML public ImageButton fx_ivVideoCall;
	@FXML public ImageButton fx_ivAudioCall;
	private ImageButton fx_ivEmojiPane;
	private ImageButton fx_ivSpellCheck;
	private ImageButton fx_ivAudioMessage;
	private ImageButton fx_ivSendMessage;
	private ImageButton fx_ivFileChooser;

	@FXML public VBox fx_EmojiPane;
	public ImageButton fx_ivMoveDown;
	public HBox fx_hbChatTopPaneBackground;
	public VBox fx_vbTopLine;
	public CloseImageButton fx_CloseFilterLine;
	public ImageButton fx_FilterAll;
	public ImageButton fx_FilterStar;
	public ImageButton fx_FilterCalls;
	public ImageButton fx_FilterLinks;
	public ImageButton fx_FilterFiles;
	public VBox fx_FilterPane;
	public ImageButton fx_Search;

	public HBox fx_MainButtonsPane;
	public MyLabel fx_SMSLabel;

	public VBox fx_vbTitle;
	public HBox fx_hbMutePane;
	public ImageView fx_ivMute;
	public Label fx_lbMute;

	private void setActionBottomPane(int mode) {
		// The spell-check button is never created on Linux. Elsewhere it is built only once, like
		// the other buttons below, so repeat calls reuse the same nodes and handlers.
		if (!(ClientUtil.getOS() == ClientUtil.OS.LINUX) && fx_ivSpellCheck == null) {
			this.fx_ivSpellCheck = new ImageButton();
			fx_ivSpellCheck.setIsRounded(true);
			fx_ivSpellCheck.setImagePath("chat/bottompane/spellcheck.png");
			fx_ivSpellCheck.setSize(18, 18);
			Optional<String> enable = ClientSingleton.getInstance().getStringProperty("spellcheck.enable");
			ClientSingleton.toLog(getClass().getSimpleName(), "setSpellCheckImage enable = " + enable);
			// An absent property means spell checking is off.
			String on = "no";
			if (enable.isPresent())
				on = enable.get();
			setSpellCheckImage(on);
			HBox.setMargin(fx_ivSpellCheck, new Insets(0, 12, 0, 12));

			fx_ivSpellCheck.addMouseEventHandler(e -> _lambda$setActionBottomPane$84(e));
		}
		if (fx_ivEmojiPane == null) {
			this.fx_ivEmojiPane = new ImageButton();
			fx_ivEmojiPane.setSize(18, 18);
			fx_ivEmojiPane.setIsRounded(true);
			fx_ivEmojiPane.setBackgroundColor("transparent");
			fx_ivEmojiPane.setImagePath("chat/bottompane/smile.png");
			HBox.setMargin(fx_ivEmojiPane, new Insets(0, 12, 0, 12));
			fx_ivEmojiPane.addMouseEventHandler(e -> _lambda$setActionBottomPane$85(e));
		}
		if (fx_ivFileChooser == null) {
			this.fx_ivFileChooser = new ImageButton();
			fx_ivFileChooser.setSize(18, 18);
			fx_ivFileChooser.setIsRounded(true);
			fx_ivFileChooser.setBackgroundColor("transparent");
			fx_ivFileChooser.setImagePath("chat/bottompane/file.png");
			HBox.setMargin(fx_ivFileChooser, new Insets(0, 12, 0, 12));

			fx_ivFileChooser.addMouseEventHandler(e -> _lambda$setActionBottomPane$86(e));
		}

		if (fx_ivAudioMessage == null) {
			this.fx_ivAudioMessage = new ImageButton();
			fx_ivAudioMessage.setSize(18, 18);
			fx_ivAudioMessage.setIsRounded(true);
			fx_ivAudioMessage.setBackgroundColor("transparent");
			fx_ivAudioMessage.setImagePath("chat/bottompane/audio_message.png");
			HBox.setMargin(fx_ivAudioMessage, new Insets(0, 12, 0, 12));

			fx_ivAudioMessage.addMouseEventHandler(e -> _lambda$setActionBottomPane$87(e));
		}
		if (fx_ivSendMessage == null) {
			this.fx_ivSendMessage = new ImageButton();
			fx_ivSendMessage.setSize(18, 18);
			fx_ivSendMessage.setIsRounded(true);
			fx_ivSendMessage.setBackgroundColor("transparent");
			ClientSingleton.getInstance().setImageToImageView(fx_ivSendMessage,"chat/bottompane/chat_send.png");

			HBox.setMargin(fx_ivSendMessage, new Insets(0, 12, 0, 12));

			fx_ivSendMessage.addMouseEventHandler(e -> sendMessage(e));
		}

		// The emoji button marks that the button set is already in the pane. Without this check,
		// repeat calls would add the same nodes twice, which JavaFX rejects.
		if (!fx_ButtonsPane.getChildren().contains(fx_ivEmojiPane)) {
			fx_ButtonsPane.getChildren().addAll(fx_ivEmojiPane,
					fx_ivFileChooser,
					fx_ivAudioMessage,
					fx_ivSendMessage);
			if (fx_ivSpellCheck != null) {
				// Index 0 puts the spell-check button before all the others.
				fx_ButtonsPane.getChildren().add(0, fx_ivSpellCheck);
			}
		}

		// Mode 1 hides the file chooser. Any other mode puts it back if it is missing.
		if (mode == 1) {
			fx_ButtonsPane.getChildren().remove(fx_ivFileChooser);
		} else {
			if (!fx_ButtonsPane.getChildren().contains(fx_ivFileChooser)) {
				// add(1, ...) needs at least one child already present. The emoji button is always
				// there by this point, and mode 1 removes only the file chooser.
				fx_ButtonsPane.getChildren().add(1, fx_ivFileChooser);
			}
		}
	}

	private String switchSpellChecking() {
		Optional<String> enable = ClientSingleton.getInstance().getStringProperty("spellcheck.enable");
		ClientSingleton.toLog(getClass().getSimpleName(), "setSpellCheckImage enable = " + enable);
		String on = "yes";
		// An absent value, or anything other than "yes", toggles to "yes". The new value is stored
		// before it is returned.
		if (!enable.isEmpty() && "yes".equals(enable.get())) {
			on = "no";
		}
		ClientSingleton.getInstance().setProperty("spellcheck.enable", on);
		return on;
	}

	/**
	 * The text area must already be set. If the checker has not started yet, it starts only when
	 * switching on, and switching off does nothing to the text area.
	 */
	private void setSpellCheckImage(String on) {
		if ("yes".equals(on)) {
			fx_ivSpellCheck.setBackgroundColor("#969aae");
		} else {
			fx_ivSpellCheck.setBackgroundColor("transparent");
		}
		fx_ivSpellCheck.setSize(18, 18);
		ClientSingleton.toLog(getClass().getSimpleName(), "setSpellCheckImage on = " + on + " myStyledTextArea.isSpellCheckerInitiated() = " + myStyledTextArea.isSpellCheckerInitiated());

		if (myStyledTextArea.isSpellCheckerInitiated()) {
			myStyledTextArea.enableSpellCheck("yes".equals(on));
		} else {
			if ("yes".equals(on)) {
				ClientSingleton.getInstance().startSpellChecking(myStyledTextArea);
			}
		}
	}

	private void sendMessage(MouseEvent event) {
		String text = myStyledTextArea.getTextString();
		// This runs first because it may remove the SMS label, which decides the branch below.
		checkSessionStatus();

		if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel) && event.getButton() == MouseButton.SECONDARY) {
			List<String> trunks = ClientSingleton.getInstance().getClientConnector().get().getSIPTrunksForSMS();
			List<String> numbers = new ArrayList<>();
			// Party numbers are collected only for non-group sessions. get(0) assumes the party
			// list is not empty.
			if (!sessionInfo.isGroup()) {
				ContactInfo contactInfo = sessionInfo.getParties().get(0);
				if (contactInfo != null) {
					numbers = sessionInfo.getPartyNumbers();
				}
			}
			ClientSingleton.toLog(this.getClass().getSimpleName(), "sendSmsMms trunks=" + trunks + " numbers=" + numbers);
			// The send menu appears only for non-empty text and a non-null trunk list, with either
			// more than one trunk or at least one known party number. For example, one trunk and
			// no numbers sends directly.
			if (!text.isEmpty() && trunks != null && (trunks.size() > 1 || !numbers.isEmpty())) {
				showSendContextMenu(text, event);
			} else {
				sendMessage(text);
			}
		} else {
			sendMessage(text);
			getStyledTextArea().ifPresent(b -> b.clearMessage(null));
		}
	}

	private void checkSessionStatus() {
		// A null session leaves the SMS label in place. Any status of 0 or higher removes it.
		if (sessionInfo != null && sessionInfo.getStatus() >= 0) {
			fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
		}
	}

	private void initTopAndBottomPane() {
		fx_CloseFilterLine.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$89(e));
		fx_ivMoveDown.setImagePath("buttons/arrow_down.png");
		fx_ivMoveDown.hideButton();
		fx_ivMoveDown.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$91(e));

		ClientSingleton.getInstance().setImageToImageView(fx_ivMute,"group/not_disturb.png");
		fx_lbMute.setText(ClientSingleton.getInstance().getString("group_mute"));
		// The mute row starts hidden. The move-down button also starts hidden.
		fx_vbTitle.getChildren().remove(fx_hbMutePane);

		fx_ivAudioCall.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$94(e));
		fx_ivVideoCall.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$95(e));

		fx_FilterAll.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$96(e));
		fx_FilterCalls.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$97(e));
		fx_FilterStar.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$98(e));
		fx_FilterLinks.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$99(e));
		fx_FilterFiles.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$100(e));
		fx_Search.addMouseEventHandler(e -> _lambda$initTopAndBottomPane$101(e));
	}

	private void closeFilterPane() {
		// The filter is reset to 0 before the pane is hidden. If the pane is not shown, nothing
		// happens.
		if (fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
			switchFilter(0);
			fx_vbTopLine.getChildren().remove(fx_FilterPane);
		}
	}

	private void makeCall(boolean isVideoCall) {
		ClientSingleton.toLog(getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " sessionInfo.isGroup()=" + sessionInfo.isGroup());
		// A session without an id has its last action recorded as a call-created session.
		if (sessionInfo.getSessionId() == null) {
			ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED_CALL);
		}
		if (sessionInfo.isGroup()) {
			// A type-3 group calls the primary number of a non-user party through the trunk named
			// in the pair's second value. An empty trunk name places no call.
			if (sessionInfo.getDialogType() == 3) {
				getNewContactParty().ifPresent(contactInfo -> {
					MyPair<String, String> myPair = ClientSingleton.getInstance().getSessionGroupName(sessionInfo);
					ClientSingleton.toLog(getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " myPair=" + myPair + " PrimaryPhoneNumber=" + contactInfo.getPrimaryPhoneNumber());
					String trunkName = myPair.getSecond();
					if (!trunkName.isEmpty()) {
						AudioCaller.makeCall(contactInfo.getPrimaryPhoneNumber(), trunkName);
					}
				});
			} else {
				// Other groups ask for confirmation before starting a conference.
				ClientSingleton.getInstance().showAlert(
						ClientSingleton.getInstance().getString("group_start_conference"),
						ClientSingleton.getInstance().getString("alert_dialog_title3"),
						e -> _lambda$makeCall$104(isVideoCall, e));
			}
		} else {
			AudioCaller.makeCall(sessionInfo, isVideoCall);
		}
	}

	/**
	 * Returns any party that is not the user, not necessarily the first one. The result is empty
	 * when every party is a user.
	 */
	private Optional<ContactInfo> getNewContactParty() {
		return sessionInfo.getParties().stream().filter(contactInfo -> !contactInfo.isUser()).findAny();
	}

	private void initTopMenu() {
		// The menu is rebuilt from scratch on each call, so items never pile up.
		fx_ivTopMenu.clearItems();
		// The menu button is shown for a null session, or for a session that has an id and a
		// status other than 8. Otherwise it is removed.
		if (sessionInfo == null || (sessionInfo.getSessionId() != null && sessionInfo.getStatus() != 8)) {
			if (!fx_hbChatTopPaneBackground.getChildren().contains(fx_ivTopMenu))
				fx_hbChatTopPaneBackground.getChildren().add(0, fx_ivTopMenu);
			String addParticipantTitle = ClientSingleton.getInstance().getString("action_add_participant");
			String deleteChatTitle = ClientSingleton.getInstance().getString("chat_delete");
			// Defaults to the delete title. It changes only for type-3 groups: to the leave title
			// while status is 1 or 2, or to the return title once the contact has left.
			String leaveGroupTitle = deleteChatTitle;
			String groupMute = ClientSingleton.getInstance().getString("group_mute");
			String pinChat = ClientSingleton.getInstance().getString("chat_pin");

			fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("filter"), (ActionEvent a) -> _lambda$initTopMenu$106(a));
			fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("session_export_messages"), (ActionEvent a2) -> _lambda$initTopMenu$107(a2));
			if (canSMS() || canMMS() || sessionInfo.canChat() || sessionInfo.isGroup() || sessionInfo.isChannel()) {

				fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_pin"), (ActionEvent a10) -> _lambda$initTopMenu$108(pinChat, a10), null, pinChat);

			}
			// Sharing is offered only for a single-party chat whose contact is not approved.
			if (sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1 && !ClientSingleton.getInstance().isContactInfoApproved(sessionInfo.getParties().get(0))) {
				ContactInfo contactInfo = sessionInfo.getParties().get(0);
				if (ClientSingleton.getInstance().canShareContact(contactInfo)) {
					fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("cell_menu_item6"),
							(ActionEvent e) -> _lambda$initTopMenu$109(e));
				}
			}
			fx_ivTopMenu.addItemToMenu(groupMute, (ActionEvent a0) -> _lambda$initTopMenu$110(a0), null, groupMute);
			// && binds tighter than ||, so a non-group chat needs only canSeeUsers(), while a
			// group also needs canGroup() and the user to be a group admin.
			if ((!sessionInfo.isGroup() || sessionInfo.canGroup() && ClientSingleton.getInstance().isGroupAdmin(sessionInfo))
				&& ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()) {
				fx_ivTopMenu.addMenuItem(addParticipantTitle, (ActionEvent a1) -> _lambda$initTopMenu$111(a1));
			}

			// group dialogs of type 3 offer leave/return instead of clearing messages
			boolean dismissRemoveMessages = false;
			if (sessionInfo.isGroup()) {
				// The handler lambda needs an effectively final holder, so the leave flag lives in
				// an AtomicBoolean. It is true only for type-3 groups with status 1 or 2.
				final AtomicBoolean isLeaveChat = new AtomicBoolean();
				if (sessionInfo.getDialogType() == 3) {
					if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 2) {
						isLeaveChat.set(true);
						leaveGroupTitle = ClientSingleton.getInstance().getString("group_leave_");
					} else {
						if (ClientSingleton.getInstance().isContactLeftSession(sessionInfo)) {
							leaveGroupTitle = ClientSingleton.getInstance().getString("return_to_chat");
						}
					}
					dismissRemoveMessages = true;
				}

				fx_ivTopMenu.addItemToMenu(leaveGroupTitle, (ActionEvent a3) -> _lambda$initTopMenu$115(isLeaveChat, a3), "red");
				if (ClientSingleton.getInstance().isContactLeftSession(sessionInfo)) {
					fx_ivTopMenu.addItemToMenu(deleteChatTitle, (ActionEvent a4) -> _lambda$initTopMenu$116(a4), "red");
				}
			} else {
				fx_ivTopMenu.addItemToMenu(deleteChatTitle, (ActionEvent a4) -> _lambda$initTopMenu$117(a4), "red");
			}
			// Type-3 groups never get the clear-messages item. Every other chat does.
			if (!dismissRemoveMessages) {
				fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_delete_messages"), (ActionEvent a4) -> _lambda$initTopMenu$118(a4), "red");
			}
		} else {
			fx_hbChatTopPaneBackground.getChildren().remove(fx_ivTopMenu);
		}
	}

	private void deleteMessages() {
		ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("chat_clear_all_message"),
				ClientSingleton.getInstance().getString("delete"),
				e -> _lambda$deleteMessages$120(e));
	}

	private void deleteSession() {
		ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("remove_chat_dialog"),
				ClientSingleton.getInstance().getString("delete"),
				e -> _lambda$deleteSession$122(e));
	}

	/**
	 * Opacity is zeroed and old children are cleared before the fade-in, so the pane never shows
	 * stale content.
	 */
	private void setEmojiPane() {
		fx_EmojiPane.setOpacity(0);
		fx_EmojiPane.getChildren().clear();
		ClientSingleton.toLog(getClass().getSimpleName(), "setEmojiPane emojiController=" + emojiController);
		// The controller is created only once. It uses the external emoji set when one is
		// available, and its width is set only at creation.
		if (emojiController == null) {
			if (EmojiUtils.isHasExternalEmoji()) {
				emojiController = ExtEmojisController.getInstance();
			} else {
				emojiController = EmojisController.getInstance();
			}
			emojiController.setEmojiAction(ev -> _lambda$setEmojiPane$124(ev));
			EventHandler<MouseEvent> eventHandler = (mouseEvent) -> _lambda$setEmojiPane$125(mouseEvent);
			emojiController.setCloseAction(eventHandler);
			emojiController.setWidth(textAreaWidth);
		}
		Pane pane = emojiController.getPane();
		// This replaces any earlier binding and keeps the emoji pane 10 px narrower than its
		// container, for example 390 for a 400 px container.
		pane.prefWidthProperty().bind(fx_EmojiPane.widthProperty().subtract(10));
		fx_EmojiPane.getChildren().add(pane);
		// Fades opacity from 0 to 1 over 500 ms.
		FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EmojiPane);
		ft.setFromValue(0.0);
		ft.setToValue(1.0);
		ft.statusProperty().addListener((observable, oldValue, newValue) -> _lambda$setEmojiPane$126(observable, oldValue, newValue));
		ft.play();
	}
}
