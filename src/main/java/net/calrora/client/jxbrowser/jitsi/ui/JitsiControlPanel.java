/*
 * Builds the right-hand conference panel: a header, a scrollable participant list, a two-column
 * grid of controls and a full-width hang-up button. Buttons forward commands to the shared
 * JitsiSession. Events fed into onJitsiEvent rebuild the participant list from the session and
 * relabel the audio and video buttons from the reported "muted" flags. Hand-raise and mute-all
 * change local state right away rather than waiting for an event. Every method touches JavaFX
 * nodes, so calls belong on the JavaFX application thread.
 */
package net.calrora.client.jxbrowser.jitsi.ui;

import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import net.calrora.client.jxbrowser.jitsi.JitsiCommand;
import net.calrora.client.jxbrowser.jitsi.JitsiEvent;
import net.calrora.client.jxbrowser.jitsi.JitsiParticipant;
import net.calrora.client.jxbrowser.jitsi.JitsiSession;

/**
 * Right-column UI component: user list + control buttons.
 */
public class JitsiControlPanel extends VBox {

	/**
	 * Base style for grid buttons. The raised-hand style appends a second background and text
	 * colour after it, and the later declaration in an inline style wins.
	 */
	private static final String BTN_STYLE_NORMAL = "-fx-background-color: #2a2a3a;"
			+ "-fx-text-fill: #ccc;" + "-fx-font-size: 10px;"
			+ "-fx-padding: 8 4 8 4;" + "-fx-background-radius: 4;"
			+ "-fx-cursor: hand;";

	private final JitsiSession session;
	private final Runnable onClose;

	/**
	 * Holds one row per participant; refreshParticipants clears and rebuilds it in full, so rows
	 * keep no state between refreshes.
	 */
	private final VBox participantsBox;

	// References to control buttons (to update their text)
	private final Button btnMuteAudio;
	private final Button btnMuteVideo;
	private final Button btnRaiseHand;
	private final Button btnMuteAll;

	// Local state
	private boolean myAudioMuted = false;
	/**
	 * Set only from VIDEO_MUTE_CHANGED events, never by a click, so the label follows the state
	 * the conference reports.
	 */
	private boolean myVideoMuted = false;
	private final boolean mySharingScreen = false;
	/**
	 * Flipped only by the hand button's own handler; RAISE_HAND_UPDATED events refresh the list
	 * but leave this flag alone.
	 */
	private boolean myHandRaised = false;

	// Callback to open the client chat panel
	private Runnable onOpenChat;

	/**
	 * The chat handler reads this field at click time, so a call after construction still takes
	 * effect. While it is null, clicks do nothing.
	 */
	public void setOnOpenChat(Runnable r) {
		this.onOpenChat = r;
	}

	/**
	 * session must be non-null because the constructor and every handler dereference it; onClose
	 * may be null.
	 */
	public JitsiControlPanel(JitsiSession session, Runnable onClose) {
		this.session = session;
		this.onClose = onClose;

		setStyle(
				"-fx-background-color: #1e1e2e; -fx-border-color: #333333; -fx-border-width: 0 0 0 1;");
		setSpacing(0);
		setMinWidth(Region.USE_PREF_SIZE);

		// ── Header ─────────────────────────────────────────
		Label header = new Label("Conference");
		header.setStyle("-fx-text-fill: #dddddd;"
				+ "-fx-font-size: 14px;" + "-fx-font-weight: bold;"
				+ "-fx-padding: 12 14 12 14;"
				+ "-fx-background-color: #252535;");
		header.setMaxWidth(Double.MAX_VALUE);

		// ── Participants section ───────────────────────────
		Label participantsLabel = new Label("PARTICIPANTS");
		participantsLabel.setStyle("-fx-text-fill: #666666; "
				+ "-fx-font-size: 10px; "
				+ "-fx-padding: 8 14 4 14;");

		participantsBox = new VBox(2);
		participantsBox.setStyle("-fx-padding: 0 8 8 8;");
		participantsBox.setFillWidth(true);

		ScrollPane scroll = new ScrollPane(participantsBox);
		scroll.setFitToWidth(true);
		scroll.setStyle(
				"-fx-background: #1e1e2e;-fx-background-color: #1e1e2e;-fx-border-color: transparent;");
		scroll.setPrefHeight(180);
		// The 180 preferred height is only a starting size; Vgrow ALWAYS gives the list any spare
		// vertical space in the panel.
		VBox.setVgrow(scroll, Priority.ALWAYS);

		Separator sep = new Separator();
		sep.setStyle("-fx-background-color: #333333;");
		VBox.setMargin(sep, new Insets(4, 0, 4, 0));

		// ── Controls section ───────────────────────────────
		Label controlsLabel = new Label("CONTROLS");
		controlsLabel.setStyle("-fx-text-fill: #666666; "
				+ "-fx-font-size: 10px; " + "-fx-padding: 4 14 4 14;");

		GridPane grid = buildControlGrid();

		// Hang Up – highlighted red, full width
		Button btnHangup = new Button("\uD83D\uDCDE  Hang Up");
		btnHangup.setMaxWidth(Double.MAX_VALUE);
		btnHangup.setStyle("-fx-background-color: #5a1a1a;"
				+ "-fx-text-fill: #ff8080;" + "-fx-font-size: 13px;"
				+ "-fx-font-weight: bold;"
				+ "-fx-padding: 10 0 10 0;"
				+ "-fx-background-radius: 5;"
				+ "-fx-cursor: hand;");
		VBox.setMargin(btnHangup, new Insets(4, 8, 10, 8));
		// Sends HANGUP and runs onClose at once, without waiting for a READY_TO_CLOSE event.
		btnHangup.setOnAction(e -> {
			session.sendCommand(JitsiCommand.HANGUP);
			if (onClose != null)
				onClose.run();
		});

		// The grid is added while still empty; buttons placed in it later appear because the same
		// GridPane instance is already in the scene graph.
		getChildren().addAll(header, participantsLabel, scroll, sep,
				controlsLabel, grid, btnHangup);
		// ── Control buttons ────────────────────────────────
		btnMuteAudio = makeControlBtn("\uD83C\uDFA4 Mute Audio");
		btnMuteVideo = makeControlBtn("\uD83D\uDCF7 Mute Video");
		// These buttons only send a toggle; their labels change later, when the matching
		// mute-changed event reaches onJitsiEvent.
		btnMuteAudio.setOnAction(
				e -> session.sendCommand(JitsiCommand.TOGGLE_AUDIO));
		btnMuteVideo.setOnAction(
				e -> session.sendCommand(JitsiCommand.TOGGLE_VIDEO));

		Button btnShare = makeControlBtn("\uD83D\uDCE4 Share Scr.");
		btnMuteAll = makeControlBtn("\uD83E\uDD2B Mute All");
		Button btnHand = makeControlBtn("\uD83D\uDD90 Raise Hand");
		Button btnTile = makeControlBtn("\u229E Tile View");

		// Store reference for hand state toggle
		this.btnRaiseHand = btnHand;

		Button btnChat = makeControlBtn("\uD83D\uDCAC App Chat");

		btnChat.setOnAction(e -> {
			if (onOpenChat != null)
				onOpenChat.run();
		});

		btnShare.setOnAction(
				e -> session.sendCommand(JitsiCommand.TOGGLE_SHARE_SCREEN));
		// Marks every participant from getParticipants as muted before any event confirms it, so
		// the per-row mute buttons vanish on the rebuild.
		btnMuteAll.setOnAction(e -> {
			session.sendCommand(JitsiCommand.MUTE_EVERYONE);
			// Update all participants' audio mute state locally
			session.getParticipants().values()
					.forEach(p -> p.setAudioMuted(true));
			refreshParticipants();
		});
		btnHand.setOnAction(e -> {
			session.sendCommand(JitsiCommand.TOGGLE_RAISE_HAND);
			// First click sets true, showing "Lower Hand" on a yellow style; a second click sets
			// false and restores the base label and style.
			myHandRaised = !myHandRaised;
			btnRaiseHand.setText(myHandRaised
					? "\u270B Lower Hand"
					: "\uD83D\uDD90 Raise Hand");
			btnRaiseHand.setStyle(myHandRaised
					? BTN_STYLE_NORMAL + "-fx-background-color: #3a3a1a; "
					+ "-fx-text-fill: #ffff88;"
					: BTN_STYLE_NORMAL);
		});
		btnTile
				.setOnAction(
						e -> session.sendCommand(JitsiCommand.TOGGLE_TILE_VIEW));

		grid.add(btnMuteAudio, 0, 0);
		grid.add(btnMuteVideo, 1, 0);
		grid.add(btnShare, 0, 1);
		grid.add(btnHand, 1, 1);
		// btnTile is not added to the grid

		grid.add(btnMuteAll, 0, 2);
		// Starting visibility comes from the session flag; refreshParticipants re-evaluates it on
		// every rebuild.
		btnMuteAll.setVisible(session.isLocalIsModerator());
		// Unmanaged while hidden, so the button takes no layout space in its grid cell.
		btnMuteAll.setManaged(btnMuteAll.isVisible());

		grid.add(btnChat, 1, 2);

	}

	// -----------------------------------------------------------------------
	// Jitsi event handling
	// -----------------------------------------------------------------------

	public void onJitsiEvent(JitsiEvent event, Map<String, Object> data) {
		// A null event throws NullPointerException here. data is read only in the audio and video
		// cases, so it must be non-null for those.
		switch (event) {
		case CONFERENCE_JOINED:
		case PARTICIPANT_JOINED:
		case PARTICIPANT_LEFT:
		case PARTICIPANT_KICKED:
		case PARTICIPANT_ROLE_CHANGED:
		case PARTICIPANT_AUDIO_MUTED_CHANGED:
			refreshParticipants();
			break;

		case AUDIO_MUTE_CHANGED:
			Object audioMuted = data.get("muted");
			// A missing or non-Boolean "muted" is ignored; for {"muted": true} the flag becomes
			// true and the label reads "Unmute".
			if (audioMuted instanceof Boolean) {
				myAudioMuted = (Boolean) audioMuted;
				btnMuteAudio.setText(myAudioMuted
						? "\uD83D\uDD07 Unmute"
						: "\uD83C\uDFA4 Mute Audio");
			}
			break;

		case VIDEO_MUTE_CHANGED:
			Object videoMuted = data.get("muted");
			if (videoMuted instanceof Boolean) {
				myVideoMuted = (Boolean) videoMuted;
				btnMuteVideo.setText(myVideoMuted
						? "\uD83D\uDCF7 Start Video"
						: "\uD83D\uDCF7 Mute Video");
			}
			break;

		case RAISE_HAND_UPDATED:
			refreshParticipants();
			break;

		// Bridge-ready, conference-left, ready-to-close, screen-sharing and tile-view events are
		// ignored here.
		default:
			break;
		}
	}

	// -----------------------------------------------------------------------
	// Participant list
	// -----------------------------------------------------------------------

	private void refreshParticipants() {
		participantsBox.getChildren().clear();

		// Local participant first
		JitsiParticipant local = session.getLocalParticipant();
		// Prefers the local participant's moderator flag and falls back to the session flag when
		// no local participant is known yet.
		btnMuteAll.setVisible(local != null ? local.isModerator() : session.isLocalIsModerator());
		btnMuteAll.setManaged(btnMuteAll.isVisible());
		if (local != null) {
			participantsBox.getChildren().add(buildParticipantRow(local, true));
		}

		// Remote participants
		for (JitsiParticipant p : session.getParticipants().values()) {
			participantsBox.getChildren().add(buildParticipantRow(p, false));
		}
	}

	private HBox buildParticipantRow(JitsiParticipant p, boolean isLocal) {
		HBox row = new HBox(6);
		row.setAlignment(Pos.CENTER_LEFT);
		row.setStyle("-fx-background-color: "
				+ (isLocal ? "#1a2a1a" : "#1e1e1e")
				+ ";-fx-padding: 5 6 5 6;" + "-fx-background-radius: 3;");

		// Avatar circle
		Circle circle = new Circle(10, Color.web(isLocal ? "#3a6a3a" : "#3a4a5a"));
		Label initLbl = new Label(p.getInitial());
		initLbl.setStyle("-fx-text-fill: white; "
				+ "-fx-font-size: 9px; "
				+ "-fx-font-weight: bold;");
		StackPane avatar = new StackPane(circle, initLbl);
		avatar.setMinSize(20, 20);
		avatar.setMaxSize(20, 20);

		// Name
		String nameText = isLocal ? p.getDisplayName() + " (You)" : p.getDisplayName();
		Label nameLbl = new Label(nameText);
		nameLbl.setStyle(
				"-fx-text-fill: " + (isLocal ? "#88ffcc" : "#cccccc") + "; "
						+ "-fx-font-size: 11px;");
		HBox.setHgrow(nameLbl, Priority.ALWAYS);

		row.getChildren().addAll(avatar, nameLbl);

		// Moderator badge
		if (p.isModerator()) {
			Label badge = new Label("admin");
			badge.setStyle("-fx-background-color: #2a4a2a;"
					+ "-fx-text-fill: #66aa66;"
					+ "-fx-font-size: 8px;"
					+ "-fx-padding: 2 6 2 6;"
					+ "-fx-background-radius: 8;");
			row.getChildren().add(badge);
		}

		// Moderator controls for remote participants
		JitsiParticipant local = session.getLocalParticipant();
		// Moderator controls appear only on remote rows, and only when the local participant is
		// known and is a moderator.
		if (!isLocal && local != null && local.isModerator()) {

			// Hidden for participants already marked muted. A click sends MUTE_PARTICIPANT with
			// the id, marks the participant muted locally and rebuilds the list, so the button
			// disappears.
			if (!p.isAudioMuted()) {
				Button muteBtn = makeIconBtn("\uD83C\uDFA4");
				muteBtn.setOnAction(e -> {
					session.sendCommand(JitsiCommand.MUTE_PARTICIPANT,
							p.getId());
					p.setAudioMuted(true);
					refreshParticipants();
				});
				row.getChildren().add(muteBtn);
			}

			Button kickBtn = makeIconBtn("\u2715");
			// The appended text colour comes after the icon style's own, so it overrides the grey.
			kickBtn.setStyle(kickBtn.getStyle() + "-fx-text-fill: #aa6644;");
			// Only sends the command; the row stays until a later participant event triggers a
			// refresh.
			kickBtn.setOnAction(e -> session.sendCommand(
					JitsiCommand.KICK_PARTICIPANT,
					p.getId()));
			row.getChildren().add(kickBtn);
		}

		return row;
	}

	// ── Helpers ───────────────────────────────────────────────────────

	private GridPane buildControlGrid() {
		GridPane g = new GridPane();
		g.setHgap(6);
		g.setVgap(6);
		g.setPadding(new Insets(0, 8, 6, 8));
		// Two equal columns at 50% each, so paired buttons share the width evenly.
		for (int i = 0; i < 2; i++) {
			ColumnConstraints c = new ColumnConstraints();
			c.setPercentWidth(50);
			c.setHgrow(Priority.ALWAYS);
			g.getColumnConstraints().add(c);
		}
		return g;
	}

	private Button makeControlBtn(String text) {
		Button b = new Button(text);
		b.setMaxWidth(Double.MAX_VALUE);
		b.setStyle(BTN_STYLE_NORMAL);
		return b;
	}

	private Button makeIconBtn(String text) {
		Button b = new Button(text);
		b.setStyle("-fx-background-color: transparent;"
				+ "-fx-text-fill: #666666;"
				+ "-fx-font-size: 11px;"
				+ "-fx-padding: 0 3 0 3;"
				+ "-fx-cursor: hand;");
		return b;
	}
}
