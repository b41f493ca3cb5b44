/*
 * Builds the larger call-notification panel for one phone line: it loads an FXML layout, copies
 * its named nodes into fields, fills the small slot boxes with call-control buttons, and then
 * chooses which single row of buttons is shown. The constructor loads the layout once, pins the
 * size, and hooks the line timer and a profile hotkey. setLineInfoParameters refreshes the avatar,
 * name, number and trunk, the hold, mute, record and transcription states, and the visible row,
 * based on line state, conference status and the number of working lines. A keypad popup lives in
 * myPopupWindow; any earlier popup is hidden before a new one is created on the next UI pulse, and
 * onCloseViewer tears the popup and the content down.
 */
package net.calrora.client.views.calls.audiocallnotification;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.utils.IOnHidePane;
import net.calrora.client.views.keypad.KeyPadPane;
import net.calrora.client.views.settings.hotkeys.HotKeysUtils;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Fixed 310 by 117 notification pane bound to one LineInfo. Most HBox fields are slots looked up
 * by fx:id from the FXML namespace in setBigConnectPane. The digits in the slot names group them
 * by row: 1x first row, 2x second row, 3x hold row, 4x transfer row, 5x conference row.
 */
public class CallBigNotificationPane extends CallBasePane implements Initializable,
		IOnCloseViewer, IOnHidePane {
	/**
	 * Filled with the party name on each refresh. It is looked up under the namespace key
	 * "fx_lbConnectCallingName", not under the field's own name.
	 */
	private Label fx_lbConnectBigCallingName;
	/**
	 * Looked up under "fx_lbConnectTimer" and handed to LineTimer in the constructor.
	 */
	private Label fx_lbConnectBigTimer;
	/**
	 * Holds only the current avatar; it is cleared and refilled whenever the avatar is rebuilt.
	 */
	private HBox fx_ConnectAvatarPane;
	private HBox fx_hbTopContentPane;
	/**
	 * The top and bottom content boxes are both emptied by releasePane when the viewer closes.
	 */
	private HBox fx_hbBottomContentPane; // FXML & SMILE components
	/**
	 * Its image switches between the normal and pressed info icons in setOpenedPane and
	 * resetInfoImages.
	 */
	private CallViewButton callInfoCallImageButton;

	/**
	 * The hotkey in the constructor is registered on this stage's scene.
	 */
	private final Stage owner; // current owned stage
	/**
	 * Used as min, max and current height in the constructor, setCurrentSize and releasePane, so
	 * the pane cannot be resized away from it.
	 */
	public static final int defaultHeight = 117;
	public static final int defaultWidth = 310; // static
																			// init
	private final int ACTIVITY_PANE = 0;
	private final int COMMENT_PANE = 1;
	/**
	 * PROFILE_PANE is the only mode for which setOpenedPane shows the pressed info image.
	 */
	public static final int PROFILE_PANE = 2;

	/**
	 * Holds either fx_InfoButtonsPane or fx_ButtonsPane, depending on whether the transfer row is
	 * active.
	 */
	private Pane fx_hbInfoPane;
	/**
	 * The single popup this pane owns. It is replaced on every show and cleared as a child window
	 * on hide.
	 */
	private MyPopupWindow myPopupWindow;
	/**
	 * -1 means no mode is open; setOpenedPane toggles between -1 and a passed mode.
	 */
	private int currentPopupWindowsMode = -1;

	/**
	 * Slot order inside the first row is built at runtime: the record slot is inserted at index 1
	 * and the transcription slot at index 0.
	 */
	private HBox fx_FirstPane;
	private HBox fx_SecondPane;
	/**
	 * Shows the number plus the trunk label, or the package name when both are empty.
	 */
	private Label fx_lbCallTrunk;
	private Pane fx_lbCallInfo;

	private VBox fx_RootPane;
	private VBox fx_MainPane;
	private VBox fx_BackMainPane;
	private HBox fx_Pane1;
	private HBox fx_Pane2;
	private HBox fx_hbCallInfoLabel;
	private HBox fx_TransferPane;
	private HBox fx_ButtonsPane;
	private HBox fx_InfoButtonsPane;
	private HBox fx_hbMicButtonPane;
	private CallViewButton holdButtonOnFirst;
	private CallViewButton holdButtonOnHoldLine;

	private HBox fx_hbConnectButtonPane10;
	private HBox fx_hbConnectButtonPane11;
	private HBox fx_hbConnectButtonPane12;
	private HBox fx_hbConnectButtonPane13;
	private HBox fx_hbConnectButtonPane14;
	private HBox fx_hbConnectButtonPane15;
	private HBox fx_hbConnectButtonPane20;
	private HBox fx_hbConnectButtonPane21;
	private HBox fx_hbConnectButtonPane22;
	private HBox fx_hbConnectButtonPane26;
	private HBox fx_hbConnectButtonPane30;
	private HBox fx_hbConnectButtonPane31;
	private HBox fx_hbConnectButtonPane32;
	private HBox fx_hbConnectButtonPane40;
	private HBox fx_hbConnectButtonPane41;
	private HBox fx_hbConnectButtonPane42;
	private HBox fx_hbConnectButtonPane50;
	private HBox fx_hbConnectButtonPane50_;
	private HBox fx_hbConnectButtonPane51;
	private HBox fx_hbConnectButtonPane51_;
	private HBox fx_hbConnectButtonPane52;
	/**
	 * Cleared and given exactly one row pane by setCallButtonsLineView.
	 */
	private HBox fx_hbConnectButtonsPane; // line('s) buttons container

	private HBox fx_HoldPane;
	private HBox fx_ConferencePane;

	// current stage line view modes
	private final int CALL_BUTTON_FIRST_LINE_VIEW = 0;
	private final int CALL_BUTTON_SECOND_LINE_VIEW = 1;
	private final int CALL_BUTTON_HOLD_LINE_VIEW = 2;
	private final int CALL_BUTTON_TRANSFER_LINE_VIEW = 3;
	/**
	 * These constants are the values that setCallButtonsLineView switches on;
	 * currentCallButtonsLineViewMode stores the last one applied, starting at -1.
	 */
	private final int CALL_BUTTON_CONFERENCE_LINE_VIEW = 4;

	// current call buttons set view (transfer menu, call menu ...)
	private int currentCallButtonsLineViewMode = -1;

	/**
	 * Rebuilt only when the session id of the line differs from the avatar's, or when either id is
	 * missing.
	 */
	private AvatarPane avatarPane;
	private HBox fx_hbConnectButtonPaneTranscription;
	/**
	 * Created lazily on the first refresh that allows transcription, then reused.
	 */
	private CallViewButton transcriptionButton;
	/**
	 * Created lazily on the first refresh that allows recording; it stays in slot 11 even while
	 * that slot is detached from the first row.
	 */
	private CallViewButton recordButton;
	/**
	 * Created once in initConferenceLine. setCallButtonsLineView moves this and
	 * conferenceMuteButton between slots 50 and 51.
	 */
	private CallViewButton conferenceRecordButton;
	private CallViewButton conferenceMuteButton;

	/**
	 * Popup stage title: the package name, "_" and the simple class name, for example
	 * "<package>_CallBigNotificationPane".
	 */
	private final String APP_TITLE_BIG_CALL = ClientSingleton.getInstance().getPackageName() + "_" + this.getClass().getSimpleName();

	// view constructor
	public CallBigNotificationPane(Stage owner, LineInfo lineInfo,
			ICallNotificationPaneResize onCloseListener) {
		// The base constructor has to run first, and the line is stored before the layout is
		// built.
		super(owner, onCloseListener); // sets listener
		super.setLineInfo(lineInfo);
		this.owner = owner; // sets main stage instance
		// Has to run before the LineTimer call below, because fx_lbConnectBigTimer is assigned
		// inside it and would otherwise still be null.
		setBigConnectPane(); // sets Connect big panel

		// Setting min, max and current size to the same values fixes the pane at 310 by 117.
		setMaxWidth(defaultWidth); // sets current viewer default sizes
		setWidth(defaultWidth);
		setMinWidth(defaultWidth);
		setMaxHeight(defaultHeight);
		setHeight(defaultHeight);
		setMinHeight(defaultHeight);

		// LineTimer receives the timer label for this line and updates it from then on.
		LineTimer.getInstance().addToLine(lineInfo,
				fx_lbConnectBigTimer);
		// The hotkey calls openProfile, which opens the session view.
		HotKeysUtils.getInstance().addHotKey(owner.getScene(),
				"Show_conversation_profile", this::openProfile);
	}

	/**
	 * Reapplies the default size through the base class node setters; setLineInfoParameters calls
	 * it after changing rows.
	 */
	@Override
	public void setCurrentSize() {
		setNodeWidth(defaultWidth);
		setNodeHeight(defaultHeight);
	}

	// sets base line info values
	@Override
	public HBox setLineInfoParameters() {
		// When sessionInfo or its id is null, the condition below is always true, so the avatar is
		// rebuilt on every refresh.
		SessionInfo sessionInfo = getLineInfo().getSessionInfo();

		if ((avatarPane == null) || (avatarPane.getSessionId() == null)
				|| (sessionInfo == null) || (sessionInfo.getSessionId() == null)
				|| !avatarPane.getSessionId()
								.equals(sessionInfo.getSessionId())) {

			// The old avatar is released before the reference is replaced, so only one instance
			// stays live.
			if (avatarPane != null) {
				avatarPane.onRelease();
				avatarPane = null;
			}
			avatarPane = AvatarPane.getInstance(sessionInfo,
					32,
					16,
					false);
			avatarPane.setObjectInfo(sessionInfo);
			ClientSingleton.getInstance().setMouseCursor(avatarPane);
			avatarPane.setOnMousePressed(event -> openSession(event));
			// Clearing first keeps the host holding only the new avatar.
			fx_ConnectAvatarPane.getChildren().clear();
			fx_ConnectAvatarPane.getChildren().add(avatarPane);
		}

		fx_lbConnectBigCallingName.setText(getLineInfo().getPartyName());
		// Hold and mute button images and the hold background are synced from the line before a
		// row is chosen.
		onHold();
		onMute();

		// sets corresponded buttons sets to viewer (line state 4: on hold)
		if ((AudioCaller.getWorkingLinesCount() > 1)
				&& (getLineInfo().getState() == 4)) {
			// Reached only when more than one line is working and this line is in state 4. For
			// example, with two working lines and this one held, the transfer row is shown and
			// fx_ButtonsPane replaces fx_InfoButtonsPane.
			setCallButtonsLineView(CALL_BUTTON_TRANSFER_LINE_VIEW);
			fx_hbInfoPane.getChildren().remove(fx_InfoButtonsPane);
			if (!fx_hbInfoPane.getChildren().contains(fx_ButtonsPane)) {
				fx_hbInfoPane.getChildren().add(fx_ButtonsPane);
			}
		} else {
			// The contains checks matter because JavaFX rejects adding the same node to one
			// children list twice.
			if (!fx_hbInfoPane.getChildren().contains(fx_InfoButtonsPane)) {
				fx_hbInfoPane.getChildren().add(fx_InfoButtonsPane);
			}

			fx_hbInfoPane.getChildren().remove(fx_ButtonsPane);
			// Priority order: conference first, then state 4 (the hold row), and the first row
			// otherwise.
			if (isConference()) {
				setCallButtonsLineView(CALL_BUTTON_CONFERENCE_LINE_VIEW);
			} else {
				if (getLineInfo().getState() == 4) {
					setCallButtonsLineView(CALL_BUTTON_HOLD_LINE_VIEW);
				} else {
					// sets videocall if video session allowed
					if (ClientSingleton.getInstance().canVideo()) {
						// The video slot is appended to the end of the second row only while video
						// is allowed, and removed when it is not.
						if (!fx_SecondPane.getChildren().contains(fx_hbConnectButtonPane21)) {
							fx_SecondPane.getChildren().add(fx_hbConnectButtonPane21);
						}
					} else {
						fx_SecondPane.getChildren().remove(fx_hbConnectButtonPane21);
					}
					setCallButtonsLineView(CALL_BUTTON_FIRST_LINE_VIEW);
				}
			}
		}

		// For example, number "101" with trunk "T1" shows "101 T1"; "101" with an empty trunk
		// shows "101"; with both empty the package name is shown.
		String number = getNumber();
		String trunk = AudioCaller.getTrunkLabel(getLineInfo());
		ClientSingleton.toLog(this.getClass().getSimpleName(),
				"setLineInfoParameters number = " + number + " trunk = " + trunk);
		if (number.isEmpty() && trunk.isEmpty()) {
			number = ClientSingleton.getInstance().getPackageName();
		} else {
			number += (trunk.isEmpty() ? "" : " " + trunk);
		}
		fx_lbCallTrunk.setText(number); // sets trunk call number
		// sets up call recording state (is enabled?)
		if (ClientSingleton.getInstance().canRecord()) {
			// Pushes the recording state into the record slots that already hold a button; on the
			// very first refresh slot 11 is still empty at this point.
			onRecordCall(getLineInfo(), getLineInfo().isRecording());
		}

		// The row may have changed, so the fixed size is reapplied.
		setCurrentSize();
		if (ClientSingleton.getInstance().canRecord()) {
			if (!fx_FirstPane.getChildren().contains(fx_hbConnectButtonPane11)) {
				// Index 1 of the current children. If transcription is then inserted at 0, the
				// record slot ends up at index 2.
				fx_FirstPane.getChildren().add(1, fx_hbConnectButtonPane11);
			}
			if (recordButton == null) {
				// The supplier passes this::getLineInfo, so the button always acts on the current
				// line.
				recordButton = CallLineUtils.getRecordCallImageButton(this::getLineInfo);
			}
			if (!fx_hbConnectButtonPane11.getChildren().contains(recordButton)) {
				fx_hbConnectButtonPane11.getChildren().add(recordButton);
			}
		} else {
			fx_FirstPane.getChildren().remove(fx_hbConnectButtonPane11);
		}

		if (ClientSingleton.getInstance().canTranscribe()) {
			if (!fx_FirstPane.getChildren().contains(fx_hbConnectButtonPaneTranscription)) {
				// The transcription slot always goes to the front of the first row.
				fx_FirstPane.getChildren().add(0, fx_hbConnectButtonPaneTranscription);
			}
			if (transcriptionButton == null) {
				transcriptionButton = CallLineUtils.getTranscriptionImageButton(this::getLineInfo);
			}
			// The state is reapplied on every refresh, even when the button already exists.
			CallLineUtils.setTranscribeState(transcriptionButton, getLineInfo().isTranscribing());
			if (!fx_hbConnectButtonPaneTranscription.getChildren().contains(transcriptionButton)) {
				fx_hbConnectButtonPaneTranscription.getChildren().add(transcriptionButton);
			}
		} else {
			fx_FirstPane.getChildren().remove(fx_hbConnectButtonPaneTranscription);
		}

		// Returned as the HBox the caller displays.
		return this;
	}

	/**
	 * Applies a transcription change for one line to this pane's button and slot.
	 */
	protected void setTranscribeState(LineInfo lineInfo,
			boolean isTranscribe) {
		// Events for other lines are ignored; the match is made by comparing hashCode values.
		if (lineInfo.hashCode() != getLineInfo().hashCode()) {
			return;
		}

		// When transcription stops and the connector reports it can no longer transcribe, the slot
		// is dropped from the first row. If no connector is present, the Optional is empty and
		// nothing is removed.
		if (!isTranscribe) {
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
				if (!clientConnector.canTranscribe()) {
					fx_FirstPane.getChildren().remove(fx_hbConnectButtonPaneTranscription);
				}
			});
		}

		// The button is updated only when it exists and its slot has children.
		if (!fx_hbConnectButtonPaneTranscription.getChildren().isEmpty() && transcriptionButton != null) {
			CallLineUtils.setTranscribeState(transcriptionButton, isTranscribe);
		}
	}

	// sets call recording state
	protected void onRecordCall(LineInfo lineInfo,
			boolean isRecording) {
		// Only the hashCode-matched line is handled. It then refreshes child 0 of the first-row
		// slot 11, the hold-row slot 30 and the conference slot 50, in that order. The instanceof
		// checks skip slots that are empty or hold something other than a CallViewButton.
		if (lineInfo.hashCode() != getLineInfo().hashCode()) {
			return;
		}
		if (!fx_hbConnectButtonPane11.getChildren().isEmpty()
				&& (fx_hbConnectButtonPane11.getChildren()
											.get(0) instanceof CallViewButton)) {
			CallLineUtils.onRecordCall((CallViewButton)
					fx_hbConnectButtonPane11.getChildren()
											.get(0), getLineInfo());
		}
		if (!fx_hbConnectButtonPane30.getChildren().isEmpty()
				&& (fx_hbConnectButtonPane30.getChildren()
											.get(0) instanceof CallViewButton)) {
			CallLineUtils.onRecordCall((CallViewButton)
					fx_hbConnectButtonPane30.getChildren()
											.get(0), getLineInfo());
		}
		if (!fx_hbConnectButtonPane50.getChildren().isEmpty()
				&& (fx_hbConnectButtonPane50.getChildren()
											.get(0) instanceof CallViewButton)) {
			CallLineUtils.onRecordCall((CallViewButton)
					fx_hbConnectButtonPane50.getChildren()
											.get(0), getLineInfo());
		}
	}

	/**
	 * Syncs child 0 of the first-row slot 13 and the hold-row slot 32 with the line's hold state,
	 * then switches the background when the state is 4.
	 */
	protected void onHold() {
		if (!fx_hbConnectButtonPane13.getChildren().isEmpty()
				&& (fx_hbConnectButtonPane13.getChildren()
											.get(0) instanceof CallViewButton)) {
			CallLineUtils.onHoldCall((CallViewButton)
					fx_hbConnectButtonPane13.getChildren()
											.get(0), getLineInfo());
		}
		if (!fx_hbConnectButtonPane32.getChildren().isEmpty()
				&& (fx_hbConnectButtonPane32.getChildren()
											.get(0) instanceof CallViewButton)) {
			CallLineUtils.onHoldCall((CallViewButton)
					fx_hbConnectButtonPane32.getChildren()
											.get(0), getLineInfo());
		}
		setBackgroundColor(getLineInfo().getState() == 4);
	}

	/**
	 * Syncs child 0 of the first-row slot 14 and the conference slot 51; CallLineUtils.onMute
	 * takes only the button, not the line.
	 */
	protected void onMute() {
		if (!fx_hbConnectButtonPane14.getChildren().isEmpty()
				&& (fx_hbConnectButtonPane14.getChildren()
											.get(0) instanceof CallViewButton)) {
			CallLineUtils.onMute((CallViewButton)
					fx_hbConnectButtonPane14.getChildren()
											.get(0));
		}
		if (!fx_hbConnectButtonPane51.getChildren().isEmpty()
				&& (fx_hbConnectButtonPane51.getChildren()
											.get(0) instanceof CallViewButton)) {
			CallLineUtils.onMute((CallViewButton)
					fx_hbConnectButtonPane51.getChildren()
											.get(0));
		}
	}

	private void addView(int index,
			Pane view) {
		if (!fx_FirstPane.getChildren().contains(view)) {
			fx_FirstPane.getChildren().add(index, view);
		}
	}

	// sets selected buttons set view
	private void setCallButtonsLineView(int currentLineView) {
		// Because of this early return, the conference owner and recording checks below run only
		// when the view changes into conference mode, not on repeated refreshes in that mode.
		if (currentCallButtonsLineViewMode == currentLineView) {
			return;
		}

		// Exactly one row is shown at a time.
		fx_hbConnectButtonsPane.getChildren().clear();
		switch (currentLineView) {
			case CALL_BUTTON_SECOND_LINE_VIEW: {
				fx_hbConnectButtonsPane.getChildren().add(fx_SecondPane);
				break;
			}
			case CALL_BUTTON_FIRST_LINE_VIEW: {
				fx_hbConnectButtonsPane.getChildren().add(fx_FirstPane);
				break;
			}
			case CALL_BUTTON_TRANSFER_LINE_VIEW: {
				fx_hbConnectButtonsPane.getChildren().add(fx_TransferPane);
				break;
			}
			case CALL_BUTTON_HOLD_LINE_VIEW: {
				fx_hbConnectButtonsPane.getChildren().add(fx_HoldPane);
				break;
			}
			case CALL_BUTTON_CONFERENCE_LINE_VIEW: {
				// For the conference owner, the control slot goes two places before the end; with
				// 4 children it is inserted at index 2.
				if (ClientSingleton.getInstance().isConferenceOwner()) {
					// adds conference control button to conference view
					if (!fx_ConferencePane.getChildren().contains(fx_hbConnectButtonPane51_)) {
						fx_ConferencePane.getChildren().add(fx_ConferencePane.getChildren().size() - 2, fx_hbConnectButtonPane51_);
					}
				} else {
					fx_ConferencePane.getChildren().remove(fx_hbConnectButtonPane51_);
				}
				// With recording allowed, record sits in slot 50 and mute in slot 51. Without it,
				// record is removed and mute is moved into slot 50.
				if (ClientSingleton.getInstance().canRecord()) {
					if (!fx_hbConnectButtonPane50.getChildren().contains(conferenceRecordButton)) {
						fx_hbConnectButtonPane50.getChildren().add(conferenceRecordButton);
					}
					if (!fx_hbConnectButtonPane51.getChildren().contains(conferenceMuteButton)) {
						fx_hbConnectButtonPane51.getChildren().add(conferenceMuteButton);
					}
				} else {
					fx_hbConnectButtonPane50.getChildren().remove(conferenceRecordButton);
					fx_hbConnectButtonPane51.getChildren().remove(conferenceMuteButton);
					if (!fx_hbConnectButtonPane50.getChildren().contains(conferenceMuteButton)) {
						fx_hbConnectButtonPane50.getChildren().add(conferenceMuteButton);
					}
				}
				fx_hbConnectButtonsPane.getChildren().add(fx_ConferencePane);
				break;
			}
		}
		// Saved so that the next call with the same mode returns early.
		currentCallButtonsLineViewMode = currentLineView;
	}

	// sets view to main stage
	private void setBigConnectPane() {
		FXMLLoader fxmlLoader;
		// Loaded from the classpath, with the client's resource bundle so the FXML can resolve
		// localized keys.
		fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/line/notification/connectcallpane_big.fxml"));
		fxmlLoader.setResources(ClientSingleton.getInstance().getResourceBundle());
		try {
			// If loading throws IOException, it is only printed and every field below stays null.
			fx_RootPane = (VBox) fxmlLoader.load();
			// Sets the CSS variable the stylesheet reads for the main font.
			fx_RootPane.setStyle("-custom-main-font: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");
			// The root's preferred width follows this pane's width.
			fx_RootPane.prefWidthProperty().bind(widthProperty());

			// Each node is fetched by fx:id from the loader namespace. A type that does not match
			// the cast throws ClassCastException.
			fx_Pane1 = (HBox) fxmlLoader.getNamespace().get("fx_Pane1");
			ClientSingleton.getInstance().setMouseCursor(fx_Pane1);
			// Pressing this area, and the similar areas below, opens the line's session.
			fx_Pane1.setOnMousePressed(event -> openSession(event));
			fx_Pane2 = (HBox) fxmlLoader.getNamespace().get("fx_Pane2");
			ClientSingleton.getInstance().setMouseCursor(fx_Pane2);
			fx_Pane2.setOnMousePressed(event -> openSession(event));
			fx_hbTopContentPane = (HBox) fxmlLoader.getNamespace().get("fx_hbTopContentPane");

			fx_hbCallInfoLabel = (HBox) fxmlLoader.getNamespace().get("fx_hbCallInfoLabel");
			// Uses the no-argument openSession, unlike the other areas, which pass the mouse
			// event.
			fx_hbCallInfoLabel.setOnMousePressed(event -> openSession());

			fx_hbTopContentPane.prefWidthProperty().bind(fx_RootPane.widthProperty());
			fx_hbBottomContentPane = (HBox) fxmlLoader.getNamespace().get("fx_hbBottomContentPane");
			fx_hbBottomContentPane.prefWidthProperty().bind(fx_RootPane.widthProperty());

			fx_ConnectAvatarPane = (HBox) fxmlLoader.getNamespace().get("fx_ConnectAvatarPane");
			ClientSingleton.getInstance().setMouseCursor(fx_ConnectAvatarPane);
			fx_ConnectAvatarPane.setOnMousePressed(event -> openSession(event));

			fx_hbInfoPane = (HBox) fxmlLoader.getNamespace().get("fx_hbInfoPane");
			fx_lbConnectBigCallingName = (Label) fxmlLoader.getNamespace().get("fx_lbConnectCallingName");
			ClientSingleton.getInstance().setMouseCursor(fx_lbConnectBigCallingName);
			fx_lbConnectBigCallingName.setOnMousePressed(event -> openSession(event));

			fx_lbCallTrunk = (Label) fxmlLoader.getNamespace().get("fx_lbCallTrunk");
			fx_lbCallInfo = (Pane) fxmlLoader.getNamespace().get("fx_lbCallInfo");
			fx_lbConnectBigTimer = (Label) fxmlLoader.getNamespace().get("fx_lbConnectTimer");
			ClientSingleton.getInstance().setMouseCursor(fx_lbCallTrunk);
			ClientSingleton.getInstance().setMouseCursor(fx_lbCallInfo);
			ClientSingleton.getInstance().setMouseCursor(fx_lbConnectBigTimer);
			fx_lbConnectBigTimer.setOnMousePressed(event -> openSession(event));

			fx_BackMainPane = (VBox) fxmlLoader.getNamespace().get("fx_BackMainPane");
			fx_MainPane = (VBox) fxmlLoader.getNamespace().get("fx_MainPane");

			// Name, trunk and timer labels get themed text fills, with WHITE_EXTRA_COLOR as the
			// extra argument.
			Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbConnectBigCallingName,
					Theme.WHITE_EXTRA_COLOR);
			Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallTrunk,
					Theme.WHITE_EXTRA_COLOR);
			Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbConnectBigTimer,
					Theme.WHITE_EXTRA_COLOR);

			// The call-info row is at least as wide as the main pane.
			HBox fx_hbCallInfoPane = (HBox) fxmlLoader.getNamespace().get("fx_hbCallInfoPane");
			fx_hbCallInfoPane.minWidthProperty().bind(fx_MainPane.widthProperty());
			// Must run first: the init methods after it fill the slot fields it assigns and bind
			// to fx_hbConnectButtonsPane, which in turn binds to fx_MainPane assigned above.
			initButtonsLinePanes(fxmlLoader);
			initFirstLine(fxmlLoader);
			initSecondLine(fxmlLoader);
			initHoldLine(fxmlLoader);
			initCallInfoPane(fxmlLoader);
			initTransferLine(fxmlLoader);
			initConferenceLine(fxmlLoader);

			// The background pane's height follows the main pane's.
			fx_BackMainPane.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
			Theme.getInstance().applyCallPaneTo(Theme.CALL_TRANSFER_BACKGROUND,
					fx_BackMainPane);

			ImageView fx_LogoPane = (ImageView) fxmlLoader.getNamespace().get("fx_LogoPane");
			ClientSingleton.getInstance().setCachedImage(fx_LogoPane, "notify_emblem.png");
			ClientSingleton.getInstance().setMouseCursor(fx_LogoPane);

			HBox fx_hbLogo = (HBox) fxmlLoader.getNamespace().get("fx_hbLogo");
			ClientSingleton.getInstance().setMouseCursor(fx_hbLogo);
			fx_hbLogo.setOnMousePressed(event -> openSession(event));
			// fx_Pane1 serves as the drag handle for moving the window.
			super.initDraggedListener(fx_Pane1);

			// Hands the main and root panes to the base class to display.
			super.setContent(fx_MainPane, fx_RootPane);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// creates call info line buttons view
	// (vertical call dots menu, 'hangup' ...)
	private void initCallInfoPane(FXMLLoader fxmlLoader) {
		// Fills the info column: a profile button, the three-item menu, and hangup.
		HBox fx_CallInfo = (HBox) fxmlLoader.getNamespace().get("fx_CallInfo");
		// Opens the session with the pressing event.
		callInfoCallImageButton = new CallViewButton("notification/call/info_panel_white.png", event -> {
			openSession(event);
		});
		callInfoCallImageButton.setTooltip("tooltip_open_profile");
		fx_CallInfo.getChildren().add(callInfoCallImageButton);

		// The two alternative button containers that setLineInfoParameters swaps inside
		// fx_hbInfoPane.
		fx_InfoButtonsPane = (HBox) fxmlLoader.getNamespace().get("fx_InfoButtonsPane");
		fx_ButtonsPane = (HBox) fxmlLoader.getNamespace().get("fx_ButtonsPane");

		HBox fx_hbMenuButtonPane = (HBox) fxmlLoader.getNamespace().get("fx_hbMenuButtonPane");
		fx_hbMenuButtonPane.getChildren().add(initCallMenu());
		HBox fx_hbHangUpButtonPane = (HBox) fxmlLoader.getNamespace().get("fx_hbHangUpButtonPane");
		// The hangup button reads the current line through the supplier when it is used.
		fx_hbHangUpButtonPane.getChildren().add(CallLineUtils.getHangupCallImageButton(this::getLineInfo));
		fx_hbMicButtonPane = (HBox) fxmlLoader.getNamespace().get("fx_hbMicButtonPane");
	}

	// load fx_hbConnectButtonsPane, contains separated lines sets of buttons
	private void initButtonsLinePanes(FXMLLoader fxmlLoader) {
		// The row container is at least as wide as the main pane; each row binds its width to this
		// container.
		fx_hbConnectButtonsPane = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonsPane");
		fx_hbConnectButtonsPane.minWidthProperty().bind(fx_MainPane.widthProperty());

		// Transcription button
		fx_hbConnectButtonPaneTranscription = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPaneTranscription");

		// First line
		fx_hbConnectButtonPane10 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane10");
		fx_hbConnectButtonPane11 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane11");
		fx_hbConnectButtonPane12 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane12");
		fx_hbConnectButtonPane13 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane13");
		fx_hbConnectButtonPane14 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane14");
		fx_hbConnectButtonPane15 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane15");

		// Second line
		fx_hbConnectButtonPane20 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane20");
		fx_hbConnectButtonPane21 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane21");
		fx_hbConnectButtonPane22 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane22");
		fx_hbConnectButtonPane26 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane26");

		// Hold line
		fx_hbConnectButtonPane30 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane30");
		fx_hbConnectButtonPane31 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane31");
		fx_hbConnectButtonPane32 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane32");

		// Transfer line
		fx_hbConnectButtonPane40 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane40");
		fx_hbConnectButtonPane41 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane41");
		fx_hbConnectButtonPane42 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane42");

		// Conference line
		fx_hbConnectButtonPane50 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane50");
		fx_hbConnectButtonPane50_ = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane50_");
		fx_hbConnectButtonPane51 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane51");
		fx_hbConnectButtonPane51_ = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane51_");
		fx_hbConnectButtonPane52 = (HBox) fxmlLoader.getNamespace().get("fx_hbConnectButtonPane52");
	}

	// 1st line set
	private void initFirstLine(FXMLLoader fxmlLoader) {
		// The first row's minimum width follows the row container.
		fx_FirstPane = (HBox) fxmlLoader.getNamespace().get("fx_FirstPane");
		fx_FirstPane.minWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());

		CallViewButton keypadButton = getKeypadButton();
		// Keypad, transfer, hold, mute and more go into slots 10, 12, 13, 14 and 15. Slot 11
		// (record) and the transcription slot are filled later by setLineInfoParameters.
		fx_hbConnectButtonPane10.getChildren().add(keypadButton);

		// transfer button
		fx_hbConnectButtonPane12.getChildren().add(CallLineUtils.getTransferCallImageButton(this::getLineInfo));
		// sets hold/unhold call button
		fx_hbConnectButtonPane13.getChildren().add(CallLineUtils.getHoldCallImageButton(this::getLineInfo));
		// sets mute call button
		fx_hbConnectButtonPane14.getChildren().add(CallLineUtils.getMuteCallImageButton());
		// sets more call button
		CallViewButton moreButton = new CallViewButton("notification/call/callpanel_more.png", event -> {
			// Switches to the second row; the event is consumed so it travels no further up the
			// dispatch chain.
			setCallButtonsLineView(CALL_BUTTON_SECOND_LINE_VIEW);
			event.consume();
		});
		moreButton.setTooltip("tooltip_more");
		fx_hbConnectButtonPane15.getChildren().add(moreButton);
	}

	/**
	 * Toggle button. If any popup is showing, it hides that popup, resets the info image and
	 * restores the keypad tooltip; otherwise it opens the keypad and shows the close tooltip.
	 */
	private CallViewButton getKeypadButton() {
		// sets 'keyboard' button
		final CallViewButton keypadButton = new CallViewButton();
		keypadButton.init(false, "notification/call/callpanel_numpad_off.png",
				event -> {
					if (myPopupWindow != null && myPopupWindow.isShowing()) {
						hidePopupWindow();
						resetInfoImages();
						keypadButton.setTooltip("tooltip_keypad");
					} else {
						openKeyBoard();
						keypadButton.setTooltip("tooltip_close_keypad");
					}
				});
		keypadButton.setTooltip("tooltip_keypad");
		return keypadButton;
	}

	// 2nd line set
	private void initSecondLine(FXMLLoader fxmlLoader) {
		// Second row: back to the first row in slot 20, video call in 21 and app-participated in
		// 22.
		fx_SecondPane = (HBox) fxmlLoader.getNamespace().get("fx_SecondPane");
		fx_SecondPane.minWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());
		// Line B : back button on 2nd line set
		CallViewButton back = new CallViewButton("notification/call/callpanel_back.png", event -> {
			// Returns to the first row.
			setCallButtonsLineView(CALL_BUTTON_FIRST_LINE_VIEW);
			event.consume();
		});
		back.setTooltip("tooltip_back");
		fx_hbConnectButtonPane20.getChildren().add(back);
		// video call button
		fx_hbConnectButtonPane21.getChildren().add(CallLineUtils.getVideoCallImageButton(this::getLineInfo));
		// sets 'App participated' button
		fx_hbConnectButtonPane22.getChildren().add(CallLineUtils.getAppParticipated(this::getLineInfo));
	}

	// Hold line set
	private void initHoldLine(FXMLLoader fxmlLoader) {
		// With recording, record goes in slot 30 and transfer in 31; without it, transfer goes in
		// 30 and 31 stays empty. Hold always goes in 32.
		fx_HoldPane = (HBox) fxmlLoader.getNamespace().get("fx_HoldPane");
		fx_HoldPane.minWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());

		if (ClientSingleton.getInstance().canRecord()) {
			// record call button->
			fx_hbConnectButtonPane30.getChildren().add(CallLineUtils.getRecordCallImageButton(this::getLineInfo));
			// transfer button
			fx_hbConnectButtonPane31.getChildren().add(CallLineUtils.getTransferCallImageButton(this::getLineInfo));
		} else {
			// transfer button
			fx_hbConnectButtonPane30.getChildren().add(CallLineUtils.getTransferCallImageButton(this::getLineInfo));
		}
		// sets hold/unhold call button to 3th line set
		fx_hbConnectButtonPane32.getChildren().add(CallLineUtils.getHoldCallImageButton(this::getLineInfo));
	}

	// conference line set
	private void initConferenceLine(FXMLLoader fxmlLoader) {
		fx_ConferencePane = (HBox) fxmlLoader.getNamespace().get("fx_ConferencePane");
		fx_ConferencePane.minWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());

		// Created once here and placed only when the conference row is selected.
		conferenceRecordButton = CallLineUtils.getRecordCallImageButton(this::getLineInfo);
		conferenceMuteButton = CallLineUtils.getMuteCallImageButton();

		// Conference control and app-participated buttons go into their underscore slots; slot 51_
		// is later added or removed depending on conference ownership.
		fx_hbConnectButtonPane51_.getChildren().add(CallLineUtils.getConferenceControl(this::getLineInfo));
		fx_hbConnectButtonPane50_.getChildren().add(CallLineUtils.getAppParticipated(this::getLineInfo));
	}

	// call transfer buttons set
	private void initTransferLine(FXMLLoader fxmlLoader) {
		fx_TransferPane = (HBox) fxmlLoader.getNamespace().get("fx_TransferPane");
		// Unlike the other rows, this one binds its preferred width rather than its minimum.
		fx_TransferPane.prefWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());
		// Line C : 'transfer' button on 4th line set
		CallViewButton transferOn = new CallViewButton("notification/call/callpanel_transfer_on.png", event -> {
			// Transfers the current line using transferCallTo with both flags true.
			ClientSingleton.toLog(this.getClass().getSimpleName(), "Pressed transfer key");
			// transfers current line to selected line
			ClientSingleton.getInstance().transferCallTo(getLineInfo(), true, true);
			event.consume();
		});
		transferOn.setTooltip("tooltip_transfer");
		fx_hbConnectButtonPane40.getChildren().add(transferOn);
		// sets hold on call button to 4th line set
		fx_hbConnectButtonPane41.getChildren().add(CallLineUtils.getHoldOnCallImageButton(this::getLineInfo));

		// Merge joins the current line into a conference.
		CallViewButton merge = new CallViewButton("notification/call/callpanel_merge.png", event -> {
			ClientSingleton.toLog(this.getClass().getSimpleName(), "Pressed merge key");
			AudioCaller.joinToConference(getLineInfo());
			event.consume();
		});
		merge.setTooltip("line_merge");
		fx_hbConnectButtonPane42.getChildren().add(merge);
	}

	// shows 'keyboard'
	private void openKeyBoard() {
		// The pane registers itself as the keypad's hide listener, so onHidePane closes the popup.
		KeyPadPane keyPadPane = new KeyPadPane(true, false);
		keyPadPane.setOnHideListener(this);

		// Opened as non-transparent and at a fixed position, so its height comes from the keypad's
		// max height.
		showPopupWindow(keyPadPane.getPane(), false, false);
	}

	/**
	 * Does nothing when there is no popup or it is already hidden; otherwise it also clears the
	 * child window.
	 */
	private void hidePopupWindow() {
		if ((myPopupWindow != null) && myPopupWindow.isShowing()) {
			myPopupWindow.hide();
			this.setChildWindow(null);
		}
	}

	/**
	 * Scratch total shared by the resize listener and getRealHeight. It must be set to 0 before
	 * each measurement, because getRealHeight adds to it.
	 */
	int height = 0;

	// shows the pane in a popup window
	private void showPopupWindow(Pane pane, boolean isTransparent,
			boolean isDynamicPosition) {
		// Any earlier popup is hidden first, so at most one is open.
		hidePopupWindow();
		if (isDynamicPosition) {
			// One-shot listener: on the first height change it measures the content, caps it at
			// 470, resizes and relocates the popup, then removes itself. For example, children
			// measuring 520 give 470.
			pane.heightProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observableValue,
						Number number, Number t1) {
					height = 0;
					height = getRealHeight(pane);
					height = Math.min(470, height);

					if (myPopupWindow != null) {
						myPopupWindow.setMaxHeight(height);
						myPopupWindow.relocateStage(CallBigNotificationPane.this, height);
					}

					pane.heightProperty().removeListener(this);
				}
			});
		}

		// The stage is created on a later UI pulse rather than during this call.
		ClientSingleton.getInstance().runLater(() -> onShowPopup(pane, isTransparent, isDynamicPosition));
	}

	private void onShowPopup(Pane pane, boolean isTransparent, boolean isDynamicPosition) {
		// An invisible utility stage (opacity 0, size 0) that hosts the popup; it is shown up
		// front only on Windows.
		Stage stage = new Stage();
		stage.initModality(Modality.NONE);
		stage.setTitle(APP_TITLE_BIG_CALL);
		stage.initStyle(StageStyle.UTILITY);
		stage.setOpacity(0.0);
		stage.setHeight(0);
		stage.setWidth(0);

		if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
			stage.show();
		}

		// The popup is always on top, non-modal and 10 pixels wider than the pane's max width.
		myPopupWindow = MyPopupWindow.getNewInstance(pane, stage)
				.setAlwaysOnTop(true)
				.setMaxWidth(pane.getMaxWidth() + 10.d).setNoneModality();

		// With a fixed position the height comes from the pane's max height; with a dynamic one
		// the listener above sets it.
		if (!isDynamicPosition) {
			myPopupWindow.setMaxHeight(pane.getMaxHeight());
		}
		// Registered as this pane's child window before it is positioned relative to this pane.
		this.setChildWindow(myPopupWindow);
		myPopupWindow.showAutoPosition(this, false);
	}

	/**
	 * Adds the local-bounds height of each direct child to the height field and returns the total.
	 * For example, children of 100 and 200 starting from 0 return 300. For a ScrollPane child it
	 * also recurses into its first child, casting it to Pane, before adding the ScrollPane's own
	 * height.
	 */
	public int getRealHeight(Pane container) {
		for (Node node : container.getChildren()) {
			if (node instanceof ScrollPane) {
				getRealHeight((Pane) ((ScrollPane) node).getChildrenUnmodifiable().get(0));
			}
			Bounds bounds = node.getBoundsInLocal();
			height += bounds.getHeight();
		}
		return height;
	}

	// toggles selected popup mode; returns true when the mode becomes opened
	public boolean setOpenedPane(int mode) {
		// Passing the open mode again closes it: the profile image is restored, the mode goes back
		// to -1, the popup is hidden and false is returned. A new mode only sets the image and
		// stores the mode; it does not open a popup. For example, setOpenedPane(2) twice returns
		// true, then false.
		if (currentPopupWindowsMode == mode) {
			switch (mode) {
				case PROFILE_PANE: {
					callInfoCallImageButton.setImagePath("notification/call/info_panel_white.png");
					break;
				}
				default:
					break;
			}
			currentPopupWindowsMode = -1;
			hidePopupWindow();
			return false;
		} else {
			switch (mode) {
				case PROFILE_PANE: {
					callInfoCallImageButton.setImageView("notification/call/info_panel_white_p.png");
					break;
				}
				default: {
					callInfoCallImageButton.setImageView("notification/call/info_panel_white.png");
					break;
				}
			}
			currentPopupWindowsMode = mode;
			return true;
		}
	}

	// override pane close event
	@Override
	public void onCloseViewer() {
		// Order on close: hide the popup, reset the info image, then clear content and restore the
		// default height.
		hidePopupWindow();
		resetInfoImages();
		releasePane();
	}

	/**
	 * Puts back the unpressed info image.
	 */
	private void resetInfoImages() {
		callInfoCallImageButton.setImageView("notification/call/info_panel_white.png");
	}

	// overridable methods...
	@Override
	public void reopenProfileEditor(ContactInfo contactInfo) {
	}

	/**
	 * These profile-editor and activities callbacks have empty bodies in this pane.
	 */
	@Override
	public void reopenProfileEditor(ContactInfo contactInfo,
			SessionInfo sessionInfo) {
	}

	@Override
	public void createProfileEditor(ContactInfo contactInfo) {
	}

	@Override
	public void createProfileEditor(ContactInfo contactInfo,
			SessionInfo sessionInfo) {
	}

	// release selected viewer connections
	private void releasePane() {
		// Empties the top and bottom content boxes, resets the height to the default and fixes the
		// position through the base class.
		fx_hbTopContentPane.getChildren().clear();
		fx_hbBottomContentPane.getChildren().clear();

		super.setMaxHeight(defaultHeight);
		super.setMinHeight(defaultHeight);
		super.setHeight(defaultHeight);

		super.setOnFixedCoordinate();
	}

	@Override
	public void createActivitiesViewer(ContactInfo contactInfo) {
	}

	@Override
	public void onHidePane() {
		// Called by the keypad when it hides, and only closes the popup.
		hidePopupWindow();
	}

	public void initialize(URL url,
			ResourceBundle resourceBundle) {
	}

	private EventHandler<MouseEvent> getMouseHandler() {
		return new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				String id;
				if (mouseEvent.getSource() instanceof ImageView) {
					ImageView ivButton = (ImageView) mouseEvent.getSource();
					id = ivButton.getId();
				} else {
					MyLabel lbButton = (MyLabel) mouseEvent.getSource();
					id = lbButton.getId();
				}
				ClientSingleton.toLog(CallBigNotificationPane.this.getClass().getSimpleName(), "Pressed second line key : " + id);
				if (id.equals("transferCall")) {
					ClientSingleton.getInstance().transferCallTo(getLineInfo(), true, false);
				} else if (id.equals("mergeCall")) {
					AudioCaller.joinToConference(getLineInfo());
				}
			}
		};
	}

	/**
	 * Exposes the label that LineTimer updates.
	 */
	public Label getFx_lbConnectBigTimer() {
		return fx_lbConnectBigTimer;
	}

	/**
	 * Hotkey target: opens the session view.
	 */
	public void openProfile() {
		openSession();
	}

	/**
	 * Builds the dots menu button. The menu is 150 wide with a max height of 300 and offers
	 * profile, history and call-activity items; a press on the button shows it at the pointer's
	 * screen position. The CONTEXT_MENU theme is applied to this pane, not to the menu.
	 */
	protected ImageButton initCallMenu() {
		MaxSizedContextMenu myContextMenu = new MaxSizedContextMenu();
		myContextMenu.setMaxHeight(300);
		myContextMenu.setMinWidth(150);
		myContextMenu.setPrefWidth(150);
		myContextMenu.setMaxWidth(150);
		Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);

		MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("tooltip_open_profile");
		menuItem.setOnAction(event -> openSession());
		myContextMenu.getItems().add(menuItem);

		menuItem = ClientSingleton.getInstance().getMenuItem("tooltip_open_activities");
		menuItem.setOnAction(event -> openHistoryViewer());
		myContextMenu.getItems().add(menuItem);

		menuItem = ClientSingleton.getInstance().getMenuItem("tooltip_open_call_activity");
		menuItem.setOnAction(event -> openCallActivityViewer());
		myContextMenu.getItems().add(menuItem);

		ImageButton fx_ivCallTopMenu = new ImageButton();
		fx_ivCallTopMenu.setSize(20, 32);
		fx_ivCallTopMenu.setImagePath("call_notification/callpanel_menu_dots.png");
		fx_ivCallTopMenu.setStyle("-fx-background-color:transparent;");
		fx_ivCallTopMenu.addMouseEventHandler(event -> myContextMenu.show(fx_ivCallTopMenu,
				event.getScreenX(), event.getScreenY()));
		return fx_ivCallTopMenu;
	}
}
