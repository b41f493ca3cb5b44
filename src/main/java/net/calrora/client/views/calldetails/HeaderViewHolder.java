/*
 * Builds the fixed-height header row shown above each transcription entry: the message's start
 * offset first, then the speaker's name. The constructor does all the work, reading getStartTime
 * and getSpeaker from the given TranscriptionMessage once, so a later setSpeaker call on the
 * message does not change the labels.
 */
package net.calrora.client.views.calldetails;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;

public class HeaderViewHolder extends HBox implements IActionOnRelease {
    /**
     * Row height in pixels; TranscriptionCellPane also uses it as the starting header height when
     * it sums the cell's preferred height.
     */
    public static final int lineHeight = 25;

    public HeaderViewHolder(TranscriptionMessage transcriptionMessage) {
        // Giving min, max and pref the same value pins the row at exactly lineHeight whatever its
        // labels contain.
        setMinHeight(lineHeight);
        setMaxHeight(lineHeight);
        setPrefHeight(lineHeight);
        setAlignment(Pos.TOP_LEFT);
        final HBox fx_hbContactName = new HBox();
        // Binding to this row's max height caps the name box at lineHeight, so a tall label cannot
        // stretch the row.
        fx_hbContactName.maxHeightProperty().bind(maxHeightProperty());
        fx_hbContactName.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbContactName, Priority.ALWAYS);
        final Label fx_lbContactName = new Label("");
        VBox.setVgrow(fx_lbContactName, Priority.ALWAYS);
        HBox.setMargin(fx_lbContactName, new Insets(0, 10, 0,0));

        fx_hbContactName.getChildren().add(fx_lbContactName);
        final HBox fx_hbMessageTime = new HBox();
        fx_hbMessageTime.setAlignment(Pos.CENTER);
        VBox.setVgrow(fx_hbMessageTime, Priority.ALWAYS);
        final Label fx_lbMessageTime = new Label("");
        Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbContactName);
        Theme.getInstance().applyTo(Constants.CHAT_CELL_HEADER_TEXT_FILL, fx_lbMessageTime);
        fx_lbMessageTime.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(fx_lbMessageTime, new Insets(0, 10, 0, 5));
        fx_hbMessageTime.getChildren().add(fx_lbMessageTime);
        fx_hbMessageTime.maxHeightProperty().bind(maxHeightProperty());
        // The order here sets the visual order: the time box is laid out first and the speaker's
        // name follows it.
        getChildren().addAll(fx_hbMessageTime, fx_hbContactName);
        fx_lbContactName.setText(transcriptionMessage.getSpeaker());
        fx_lbMessageTime.setText(transcriptionMessage.getStartTime());
    }

    @Override
    public void onRelease() {

    }
}
