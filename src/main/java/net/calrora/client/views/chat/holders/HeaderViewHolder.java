/*
 * Builds and refreshes the header row of a chat message cell: an optional edit icon, a
 * call-direction arrow, the sender or call label, a read-status icon, the time, a star toggle, a
 * reply button and a context-menu button. The constructor creates these nodes and places the
 * arrow, name, time and star. bind(MessageInfo, IChatListCell) then stores the message and the
 * owning cell, inserts the read container and decides whether to add the menu. It finishes by
 * calling the private bind(), which sets texts and icons and adds or removes the optional
 * containers according to message type, status and code bits. updateMessage() later refreshes only
 * the star, read icon and edit marker of the stored message, while update(MessageInfo) rebinds
 * when the id changes. ClientSingleton supplies strings, images, the client connector and progress
 * indicators.
 */
package net.calrora.client.views.chat.holders;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.callStateArrow.CallStateArrowPane;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.holders.filesgroup.FileGroupInfo;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupInfo;
import net.calrora.client.views.chat.holders.utils.HeaderViewUtils;
import net.calrora.client.views.chat.holders.utils.IHeaderViewHolder;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Children are laid out left to right. In messageInfo.getCode(), bit 0x01 selects the yellow star
 * image, bit 0x200 shows the edit icon and bit 0x400 appends the comment suffix to the name.
 */
public class HeaderViewHolder extends HBox implements IActionOnRelease, IHeaderViewHolder {

	/**
	 * Created only in bind(MessageInfo, IChatListCell), and only when the menu is visible;
	 * otherwise it stays null.
	 */
	private 		ContextMenuImageButton 	fx_ivMenu;
	private final	Label                 	fx_lbContactName 			= new Label("");
	private final 	HBox 					fx_hbIvReplyContainer 		= new HBox();
	private final 	HBox                  	fx_hbMessageTime         	= new HBox();
	private final 	StackPane 				fx_hbIvReadContainer 		= new StackPane();
	private final 	HBox                  	fx_hbContactName         	= new HBox();
	private final 	HBox                  	fx_hbIvStarContainer     	= new HBox();
	private final 	ImageButton           	fx_ivStar;
	private final 	CallStateArrowPane    	fx_hbIvCallArrowContainer	= CallStateArrowPane.getInstance();
	private final 	MyImageView           	fx_ivRead;
	public static final int lineHeight 		= 25;
	/**
	 * Created lazily by the first showProgressBar() call and reused afterwards.
	 */
	private 		ProgressIndicator   	progressIndicator;
	/**
	 * Spinner shown in the read container while an own message has status -1. It is separate from
	 * progressIndicator, which goes into the star container.
	 */
	private final 	ProgressIndicator 		readProgressIndicator;
	private final 	HBox                  	fx_hbUpdateContainer     	= new HBox();
	/**
	 * The message currently shown. It is set by bind(MessageInfo, IChatListCell) and replaced by
	 * update(MessageInfo) only when the id differs.
	 */
	private 		MessageInfo           	messageInfo;
	private final 	Label                 	fx_lbMessageTime 			= new Label("");
	private 		IChatListCell           iChatListCell;
	private final 	ImageButton           	fx_ivReply;
	
	public HeaderViewHolder() {
		Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);
		setPrefHeight(USE_COMPUTED_SIZE);
		setAlignment(Pos.TOP_LEFT);
		// The arrow is child 0 so that bind() can remove it for non-call messages and put it back
		// in front of the name.
		getChildren().add(fx_hbIvCallArrowContainer);

		fx_hbContactName.setFillHeight(true);
		fx_hbContactName.setAlignment(Pos.CENTER_LEFT);
		HBox.setMargin(fx_lbContactName, new Insets(0, 10, 0, 0));
		fx_hbContactName.getChildren().add(fx_lbContactName);
		// The name box absorbs spare width, which pushes the time, star and later buttons to the
		// right edge.
		HBox.setHgrow(fx_hbContactName, Priority.ALWAYS);
		getChildren().add(fx_hbContactName);
		
		fx_hbIvReadContainer.setAlignment(Pos.CENTER);
		VBox.setVgrow(fx_hbIvReadContainer, Priority.ALWAYS);
		String imagePath = "chat/messagecell/mes_status_read.png";
		fx_ivRead = MyImageView.getInstance(imagePath, 22, 14);
		HBox.setMargin(fx_ivRead, new Insets(0, 10, 0, 10));
		fx_hbIvReadContainer.getChildren().add(fx_ivRead);
		// Fixed at 14 by 14 px so the spinner takes the same slot as the read icon.
		readProgressIndicator = ClientSingleton.getInstance().getProgressIndicator();
		readProgressIndicator.setMaxWidth(14);
		readProgressIndicator.setMaxHeight(14);
		readProgressIndicator.setMinWidth(14);
		readProgressIndicator.setMinHeight(14);
		// Bound to the holder's max height so the container never grows taller than the row.
		fx_hbIvReadContainer.maxHeightProperty().bind(maxHeightProperty());
		
		fx_lbMessageTime.setAlignment(Pos.CENTER_LEFT);
		HBox.setMargin(fx_lbMessageTime, new Insets(0, 10, 0, 5));
		fx_hbMessageTime.getChildren().add(fx_lbMessageTime);
		fx_hbMessageTime.maxHeightProperty().bind(maxHeightProperty());
		getChildren().add(fx_hbMessageTime);
		
		fx_hbIvStarContainer.setAlignment(Pos.CENTER);
		VBox.setVgrow(fx_hbIvStarContainer, Priority.ALWAYS);
		fx_ivStar = new ImageButton();
		fx_ivStar.setBackgroundColor("transparent");
		fx_ivStar.setSize(14, 14);
		fx_ivStar.setIsRounded(true);
		// Each press toggles the star bit through makeStarMessage().
		fx_ivStar.addMouseEventHandler(e -> makeStarMessage());
		HBox.setMargin(fx_ivStar, new Insets(0, 17, 0, 0));
		fx_hbIvStarContainer.getChildren().add(fx_ivStar);
		fx_hbIvStarContainer.setFillHeight(true);
		getChildren().add(fx_hbIvStarContainer);
		
		fx_hbMessageTime.setAlignment(Pos.CENTER);

		fx_hbIvReplyContainer.setAlignment(Pos.CENTER);
		VBox.setVgrow(fx_hbIvReplyContainer, Priority.ALWAYS);
		fx_ivReply = new ImageButton();
		fx_ivReply.setBackgroundColor("transparent");
		fx_ivReply.setSize(14, 14);
		fx_ivReply.setIsRounded(true);
		// The handler reads iChatListCell and messageInfo at click time, so it depends on bind
		// having run. The reply container itself is only added to the row by bind().
		fx_ivReply.addMouseEventHandler( e -> iChatListCell.replayMessage(messageInfo));
		HBox.setMargin(fx_hbIvReplyContainer, new Insets(0, 10, 0, 0));
		ClientSingleton.getInstance().setImageToImageView(fx_ivReply,"chat/messagecell/dark_reply.png");
		fx_hbIvReplyContainer.getChildren().add(fx_ivReply);

		// The edit container is built here but is inserted, at index 0, only by messageUpdated()
		// when the edited bit is set.
		fx_hbUpdateContainer.setAlignment(Pos.CENTER);
		VBox.setVgrow(fx_hbUpdateContainer, Priority.ALWAYS);
		MyImageView fx_ivUpdate =  MyImageView.getInstance("chat/messagecell/mes_edit.png", 14, 14);
		fx_hbUpdateContainer.getChildren().add(fx_ivUpdate);
		fx_hbUpdateContainer.setPadding(new Insets(0, 5, 0, 0));
	}
	
	/**
	 * Must run before the other methods, because they all read messageInfo or iChatListCell.
	 */
	public void bind(MessageInfo messageInfo, IChatListCell iChatListCell) {
		this.messageInfo = messageInfo;
		this.iChatListCell = iChatListCell;
		
		// Index 2 places the read container between the contact name and the time. Type 23 gets no
		// read container, and bind() also skips status and reply handling for it.
		if (messageInfo.getType() != 23)
			getChildren().add(2, fx_hbIvReadContainer);
		
		VBox.setVgrow(fx_hbMessageTime, Priority.ALWAYS);
		
		// Missed calls get the red text fill only in the dark theme; in every other case the
		// theme's normal header fill applies.
		if (Theme.getInstance().isDarkTheme() && MessageInfoCellLabels.isLostCall(messageInfo)) {
			Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbContactName, Theme.RED_EXTRA_COLOR);
			Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbMessageTime, Theme.RED_EXTRA_COLOR);
		} else {
			Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbContactName);
			Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbMessageTime);
		}

		boolean isMenuVisible = true;
		SessionInfo sessionInfo = iChatListCell.getSessionInfo();

		// For calls (type 8), the menu is dropped when there is no session or the session is a
		// group. In a one-to-one call it is kept only when the first party has an empty name or
		// ClientSingleton reports it as not a member. Every other message type shows the menu.
		if (messageInfo.getType() == 8) {
			if (sessionInfo == null || sessionInfo.isGroup())
				isMenuVisible = false;
			else {
				ContactInfo contactInfo = sessionInfo.getParties().get(0);
				if (contactInfo == null || (!"".equals(contactInfo.getName()) && !ClientSingleton.getInstance().isNotMember(contactInfo))) {
					isMenuVisible = false;
				}
			}
		}

		if (isMenuVisible) {
			StackPane fx_hbIvMenuContainer = new StackPane();
			fx_hbIvMenuContainer.setAlignment(Pos.CENTER);
			VBox.setVgrow(fx_hbIvMenuContainer, Priority.ALWAYS);
			fx_ivMenu = new ContextMenuImageButton();
			fx_ivMenu.setImagePath("buttons/dot_menu.png");
			fx_ivMenu.setBackgroundColor("transparent");
			
			HBox.setMargin(fx_ivMenu, new Insets(0, 17, 0, 0));
			ClientSingleton.getInstance().setMouseCursor(fx_ivMenu);
			// The menu content is rebuilt each time it opens, using the message and filter mode
			// current at that moment.
			fx_ivMenu.setActionOnShowMenu(() -> {
				HeaderViewUtils headerViewUtils = new HeaderViewUtils(fx_ivMenu, this.messageInfo, this, this.iChatListCell.getCurrentFilterMode());
				headerViewUtils.makeMenu();
			});
			fx_hbIvMenuContainer.getChildren().add(fx_ivMenu);
			fx_hbIvMenuContainer.maxHeightProperty().bind(maxHeightProperty());
			getChildren().add(fx_hbIvMenuContainer);
		}
		// Image groups hide the star, menu and reply buttons. setVisible(false) leaves the nodes
		// managed, so they still take up their layout slots.
		if (messageInfo instanceof ImageGroupInfo) {
			fx_ivStar.setVisible(false);
			fx_ivMenu.setVisible(false);
			fx_ivReply.setVisible(false);
		}
		bind();
	}
	
	private boolean isTaskAttribute() {
		return iChatListCell.getSessionInfo().isChannel() && (messageInfo.getCode() & 0x20) != 0 && 
				(messageInfo.getCode() & 0x10) == 0;
	}

	private boolean canSMS( ) {
		AtomicBoolean isContactCanChat = new AtomicBoolean(false);
		SessionInfo sessionInfo = iChatListCell.getSessionInfo();
		if (ClientSingleton.getInstance().isClientsChat(sessionInfo)) ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
				isContactCanChat.set(
						(clientConnector.canSendSMS(sessionInfo.getParties().get(0)) || sessionInfo.canSMS())
								&& !clientConnector.getSIPTrunksForSMS().isEmpty());
		});
		return isContactCanChat.get();
	}
	
	/**
	 * Bit 0x200 equals 512. For example, a code of 0x201 gives 513 & 0x200 = 512, so the edit icon
	 * goes first in the row. It is inserted only when absent, so repeated refreshes never add it
	 * twice. applyCss and requestLayout make the new node lay out at once.
	 */
	private void messageUpdated() {
		 if((messageInfo.getCode() & 0x200) == 512 || messageInfo.getCode() ==  512) {
			 if(!getChildren().contains(fx_hbUpdateContainer)) {
				 getChildren().add(0, fx_hbUpdateContainer);
			 }
			 setManaged(true);
			 applyCss();
			 requestLayout();
		 } else {
			 getChildren().remove(fx_hbUpdateContainer);
		 }
	}

	/**
	 * Toggles the star. A code with bit 0x01 set sends mark code 0, otherwise 1, for this single
	 * message in the cell's session. Any failure, including Optional.get() throwing when no
	 * connector is present, is printed and ignored. The image is then chosen from messageInfo's
	 * code as it stands after the call.
	 */
	private void makeStarMessage() {
		boolean starChanged = (messageInfo.getCode() & 0x01) == 1;
		int code;
		if (starChanged)
			code = 0;
		else
			code = 1;
		try {
			ClientSingleton.getInstance().getClientConnector().get()
					.markMessages(iChatListCell.getSessionInfo(), List.of(messageInfo), code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		fx_ivStar.setImagePath((messageInfo.getCode() & 0x01) == 1 ?
				"chat/messagecell/star_yellow.png" : "chat/messagecell/star_grey.png");
	}

	/**
	 * Shows a window-modal confirmation whose only button is a Save button with YES data, and
	 * blocks until it closes. Returns true when that button was the result. The window icon is set
	 * only when the emblem image loads.
	 */
	public boolean showAlert(String text) {
		ButtonType buttonTypeSave = new ButtonType(ClientSingleton.getInstance().getString("button_save"), ButtonBar.ButtonData.YES);
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text, buttonTypeSave);
		alert.initModality(Modality.WINDOW_MODAL);
		alert.initStyle(StageStyle.UTILITY);
		Optional<Image> notifyEmblemImage = ClientSingleton.getInstance().getImageFromResources("notify_emblem.png");
		notifyEmblemImage.ifPresent(img -> {
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.getIcons().add(img);
		});
		alert.setTitle(ClientSingleton.getInstance().getPackageName());
		alert.showAndWait();
		return alert.getResult().getButtonData() == ButtonBar.ButtonData.YES;
	}
	
	/**
	 * Sets the name text, star and read icons, time and optional containers from messageInfo. The
	 * name starts as the my_message string and is replaced below according to the message type.
	 */
	private void bind() {
		AtomicReference<String> name = new AtomicReference<>(ClientSingleton.getInstance().getString("my_message"));
		if (messageInfo.getType() == 8) {
			// A missed call that was forwarded or transferred is drawn as not lost. Because of
			// that, it also stops counting as incoming below unless its status is 5.
			boolean isLostCall = MessageInfoCellLabels.isLostCall(messageInfo);
			if ((messageInfo.getCallForwardingNumber() != null && !messageInfo.getCallForwardingNumber().isEmpty())
				|| (messageInfo.getCallTransfereeNumber()!= null && !messageInfo.getCallTransfereeNumber().isEmpty()))
				isLostCall = false;
			fx_hbIvCallArrowContainer.setArrowImageView(messageInfo, isLostCall);
			String from = messageInfo.getCallCallerNumber();
			// Status 6 replaces the caller number with a trunk label. Status 5, or a lost call,
			// makes the label incoming.
			if (messageInfo.getStatus() == 6) {
				from = ClientSingleton.getInstance().getTrunkLabel(messageInfo, from);
			}
			boolean isIncoming = messageInfo.getStatus() == 5 || isLostCall;
			String label = null;
			label = isIncoming ?
					ClientSingleton.getInstance().getString("call_incoming") :
							ClientSingleton.getInstance().getString("call_outgoing");
			// Example: an incoming call from 100 becomes the call_incoming text, then sms_from,
			// then 100, joined by spaces. A null caller or "Conference" leaves only the direction
			// text.
			if(from != null && !"Conference".equals(from))
				label = label + " " + ClientSingleton.getInstance().getString("sms_from") + " " + from;
			name.set(label);
			// If an earlier non-call bind removed the arrow, it comes back just before the contact
			// name.
			if (!getChildren().contains(fx_hbIvCallArrowContainer)) {
				getChildren().add(getChildren().indexOf(fx_hbContactName), fx_hbIvCallArrowContainer);
			}
		} else {
			String from = null;
			// Type 20 takes the sender and number from the JSON content and shows "from ➔ number",
			// or just the number when no sender is found.
			if(messageInfo.getType() == 20) {
				from = JsonMessageParser.getJsonFrom(messageInfo.getContent());
				if (from != null && !from.isEmpty() && messageInfo.getStatus() == 6) {
					from = ClientSingleton.getInstance().getTrunkLabel(messageInfo, from);
				}
				String number = JsonMessageParser.getJsonNumber(messageInfo.getContent());
				name.set((from != null && !from.isEmpty()? from + " \u2794 " : "") + number);
			} else {
				SessionInfo sessionInfo = iChatListCell.getSessionInfo();
				// In a channel, every type except 5 is named from the sender's contact, typing
				// notices included. If the lookup finds nothing, the my_message default stays.
				if(messageInfo.getType() != 5 && sessionInfo != null && sessionInfo.isChannel()) {
					ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId()).ifPresent(contactInfo -> name.set(contactInfo.toString().trim()));
				} else
				if(messageInfo.getType() == 14) {
					name.set(ClientSingleton.getInstance().getString("chat_message_typing"));
				}
				else {
					Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
					name.set(pair.getKey());
				}
			}
			// Non-call rows drop the arrow; removing a node that is already absent does nothing.
			getChildren().remove(fx_hbIvCallArrowContainer);
		}

		// Bit 0x400 is 1024, so any code carrying it, such as 0x401, gets the comment suffix in
		// parentheses.
		if (messageInfo.getCode() == 1024 || (messageInfo.getCode() & 0x0400) != 0) {
			name.set(name.get() + " (" + ClientSingleton.getInstance().getString("chat_comment_type") + ")");
		}

		fx_lbContactName.setText(name.get());
		fx_ivStar.setImagePath((messageInfo.getCode() & 0x01) == 1 ?
				"chat/messagecell/star_yellow.png" : "chat/messagecell/star_grey.png");
		
		if (messageInfo.getType() != 23) {
			if (messageInfo.getType() != 8) /// not call
			{
				// Inserted just before the current last child, which is the menu container when
				// one was added. File and image groups never get a reply button.
				if (fx_hbIvReplyContainer != null && !getChildren().contains(fx_hbIvReplyContainer) && !(messageInfo instanceof FileGroupInfo) && !(messageInfo instanceof ImageGroupInfo))
					getChildren().add(getChildren().size() - 1, fx_hbIvReplyContainer);
				if (MessageInfoCellLabels.isISendTheMessage(messageInfo)) {
					// Status -1 replaces the read icon with the spinner. Status 4 shows the read
					// icon, -3 the error icon, and any other status shows the new-message icon.
					if (messageInfo.getStatus() != -1) {
						String imagePath = messageInfo.getStatus() == 4 ? "chat/messagecell/mes_status_read.png" :
								messageInfo.getStatus() == -3 ? "chat/messagecell/mes_error.png" :
								"chat/messagecell/mes_status_new.png";
						fx_ivRead.setImage(imagePath);
						fx_hbIvReadContainer.getChildren().remove(readProgressIndicator);
						fx_ivRead.setVisible(true);
					} else {
						if (!fx_hbIvReadContainer.getChildren().contains(readProgressIndicator)) {
							fx_hbIvReadContainer.getChildren().add(readProgressIndicator);
						}
						fx_ivRead.setVisible(false);
					}
					// Appended at the end only when absent, which is the case after an earlier
					// bind removed it.
					if (!getChildren().contains(fx_hbIvReadContainer))
						getChildren().add(fx_hbIvReadContainer);
				} else
					getChildren().remove(fx_hbIvReadContainer);
			} else {
				if (fx_hbIvReplyContainer != null)
					getChildren().remove(fx_hbIvReplyContainer);
				getChildren().remove(fx_hbIvReadContainer);
			}
		}
		
		// The time text is updated only while a client connector is present; otherwise the
		// previous text stays.
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			fx_lbMessageTime.setText(ClientSingleton.getInstance().getDateTimeString(messageInfo.getTime()));
		});
		// The edit marker is refreshed last, once the row's other children are settled.
		messageUpdated();
	}

	/**
	 * Refreshes the star image, then the read icon or spinner for non-call messages sent by this
	 * user, then the edit marker.
	 */
	public void updateMessage() {
		fx_ivStar.setImagePath((messageInfo.getCode() & 0x01) == 1 ?
				"chat/messagecell/star_yellow.png" : "chat/messagecell/star_grey.png");
		if (messageInfo.getType() != 8) {
			if (MessageInfoCellLabels.isISendTheMessage(messageInfo)) {
				// Like bind(), this maps status -3 to the error icon, and -1 shows the spinner.
				// It only swaps the icon and never adds or removes the read container, so it
				// relies on the layout chosen by the last bind.
				if (messageInfo.getStatus() != -1 && messageInfo.getStatus() != -3) {
					String imagePath = messageInfo.getStatus() == 4 ? "chat/messagecell/mes_status_read.png" : 
						"chat/messagecell/mes_status_new.png" ;
					fx_ivRead.setImage(imagePath);
					fx_hbIvReadContainer.getChildren().remove(readProgressIndicator);
					fx_ivRead.setVisible(true);
				} else if (messageInfo.getStatus() == -3) {
					String imagePath = "chat/messagecell/mes_error.png";
					fx_ivRead.setImage(imagePath);
					fx_hbIvReadContainer.getChildren().remove(readProgressIndicator);
					fx_ivRead.setVisible(true);
				} else {
					if (!fx_hbIvReadContainer.getChildren().contains(readProgressIndicator))
						fx_hbIvReadContainer.getChildren().add(readProgressIndicator);
					fx_ivRead.setVisible(false);
				}
			}
		}
		messageUpdated();
	}

	/**
	 * Rebinds only when the incoming id differs. A message with the same id leaves the stored
	 * messageInfo and the layout untouched. The menu and theme colours chosen by the first bind
	 * are kept either way.
	 */
	public void update(MessageInfo messageInfo) {
		if (!messageInfo.getId().equals(this.messageInfo.getId())) {
			this.messageInfo = messageInfo;
				bind();
		}
	}

	/**
	 * Nothing is released or reset here.
	 */
	@Override
	public void onRelease() {

	}

	/**
	 * The indicator is created once with a 14 px cap. Adding it to the star container is queued
	 * through ClientSingleton.runLater, while hideProgressBar() removes it directly.
	 */
	@Override
	public void showProgressBar() {
		if (progressIndicator == null) {
			progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
			progressIndicator.setMaxWidth(14);
			progressIndicator.setMaxHeight(14);
		}
			ClientSingleton.getInstance().runLater(() -> {
				fx_hbIvStarContainer.getChildren().add(progressIndicator);
			});
	}

	@Override
	public void hideProgressBar() {
		if (progressIndicator != null)
			fx_hbIvStarContainer.getChildren().remove(progressIndicator);
	}

	/**
	 * Returns the cell passed to the last bind(MessageInfo, IChatListCell), or null if bind has
	 * not run yet.
	 */
	@Override
	public IChatListCell getChatListCellListener() {
		return iChatListCell;
	}
}
