/*
 * Shows an email message as a card with the sender beside an icon, the subject or body text, and a
 * "view" link. Clicking the link opens the email file at once if it is loaded; otherwise it
 * registers this holder as a transfer listener and asks the connector to load it. During a
 * transfer the icon is swapped for a progress indicator, which an animation timer refreshes from
 * loadPercent as transferProgress updates it, and transferEnded swaps the icon back and opens the
 * file. The constructor must run create before bind, because bind writes to labels that create
 * builds.
 */
package net.calrora.client.views.chat.holders;

import java.io.File;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.label.MyLabel;

import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class EmailViewHolder extends VBox implements IActionOnRelease, FileTransferListener {
        private MyImageView imageView;
        private final HBox imagePane = new HBox();
        private ProgressIndicator progressIndicator;
        private Label tvEmailSubject;
        private Label fx_From;
        /**
         * Written by transferProgress and read by the timer, so the indicator shows the latest
         * value at the timer's pace rather than on each callback; it is reset to 0 when a transfer
         * ends.
         */
        private double loadPercent;
        private MessageInfo messageInfo;
        /**
         * handle is called on every JavaFX pulse with a nanosecond timestamp, so the 5*10000000
         * threshold equals 50,000,000 ns.
         */
        private final AnimationTimer progressUpdateTimer = new AnimationTimer() {
            private long lastUpdate = 0;

            @Override
            public void handle(long now) {
                // refresh the progress at most every 50 ms
                if (now - lastUpdate >= 5*10000000) {
                    progressIndicator.setProgress(loadPercent);
                    lastUpdate = now;
                }
            }
        };

        public EmailViewHolder(MessageInfo messageInfo) {
            create();
            bind(messageInfo);
        }

    /**
     * The message must be an EmailInfo or the cast fails; the subject is used unless it is null,
     * empty or the literal "null", in which case the text is used, and an empty string is used
     * when both are missing.
     */
    private void bind(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
        EmailInfo emailInfo = (EmailInfo) messageInfo;

        if (emailInfo.getSubject() != null && emailInfo.getSubject().length() > 0 && !"null".equals(emailInfo.getSubject())) {
            tvEmailSubject.setText(emailInfo.getSubject());
        } else if (emailInfo.getText() != null) {
            tvEmailSubject.setText(emailInfo.getText());
        } else {
            tvEmailSubject.setText("");
        }

        fx_From.setText(emailInfo.getFrom());
    }

    private void create(){
        progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        progressIndicator.setMaxWidth(20);
        progressIndicator.setMaxHeight(20);
        this.setAlignment(Pos.CENTER);
        this.setMinWidth(300);
        HBox hBox= new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(hBox,Priority.ALWAYS);
        tvEmailSubject=new Label();
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL,tvEmailSubject);
        HBox.setHgrow(hBox,Priority.ALWAYS);
        HBox.setMargin(tvEmailSubject,new Insets(10,0,0,0));
        hBox.getChildren().add(tvEmailSubject);
        fx_From=new Label();
        HBox.setMargin(fx_From,new Insets(5,0,0,0));
        HBox fromBox= new HBox();
        imageView = new MyImageView(20, 20);



        imageView.setImage("chat/e_mail.png");
        imagePane.setAlignment(Pos.CENTER);
        imagePane.getChildren().add(imageView);

        HBox.setMargin(imagePane,new Insets(0,5,0,0));
        fromBox.getChildren().add(imagePane);
        fromBox.setAlignment(Pos.CENTER_LEFT);
        fromBox.getChildren().add(fx_From);
        HBox.setHgrow(fromBox,Priority.ALWAYS);




        HBox.setMargin(this,new Insets(16,0,0,16));

        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL,fx_From);


        this.setPadding(new Insets(9, 5, 9,16));
        this.getChildren().add(fromBox);
        this.getChildren().add(hBox);

        final HBox actionBox=getActionPane();
        VBox.setMargin(actionBox,new Insets(10,0,0,0));

        // The action row follows the card width, staying 10 px narrower than it.
        actionBox.prefWidthProperty().bind(this.widthProperty().subtract(10));
        this.getChildren().add(actionBox);

    }
    private HBox getActionPane(){
        HBox hBox=new HBox();
        hBox.setStyle("   -fx-border-color: #f1f2f5;" +
                "   -fx-border-width: 1 0 0 0;");
        MyLabel viewLabel=new MyLabel();
        viewLabel.setText("e_mail_view");
        viewLabel.setPrefHeight(40);
        viewLabel.setIsUnderline(true);
        viewLabel.setLabelFontColor("#656a7c");
        viewLabel.setLabelFontSize(11);
        ClientSingleton.getInstance().setMouseCursor(viewLabel);
        // The listener is registered before loadFile, so the transfer callbacks that loadFile may
        // trigger reach this holder.
        viewLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            EmailInfo emailInfo= (EmailInfo) messageInfo;
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                if (!emailInfo.isLoaded()) {
                    ((EmailInfo)messageInfo).addTransfrerListener(this);
                    clientConnector.loadFile(emailInfo);
                } else {
                    openFile(emailInfo);
                }
            });
        });
        HBox.setMargin(viewLabel,new Insets(0,20,0,0));
        hBox.getChildren().add(viewLabel);
        return hBox;
    }

    private void assignEmail() {
        openFile((FileInfo) messageInfo);

    }

    @Override
    public void onRelease() {

    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        progressUpdateTimer.start();
        progressIndicator.setProgress(0);
        Platform.runLater(() -> {
            imagePane.getChildren().remove(imageView);
            imagePane.getChildren().add(progressIndicator);
        });
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        loadPercent = fileInfo.getLoadingPercent();
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        progressUpdateTimer.stop();
        Platform.runLater(() -> {
            imagePane.getChildren().remove(progressIndicator);
            imagePane.getChildren().add(imageView);
        });
        loadPercent = 0;
        fileInfo.removeTransfrerListener(this);
        openFile(fileInfo);
    }

    /**
     * When the status is 1 and the code is not 32, the email is first reported as read for its
     * session, if that session is known; the file is opened only if getFile returns a file that
     * exists, and a failing getFile leaves it null, so nothing opens.
     */
    private void openFile(FileInfo fileInfo) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (messageInfo.getStatus() == 1 && messageInfo.getCode() != 32) {
                ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(sessionInfo ->
                        clientConnector.mailRead((EmailInfo) messageInfo, sessionInfo));
            }

            File file = null;
            try {
                file = clientConnector.getFile(fileInfo);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (file != null && file.exists()) {
                ClientSingleton.getInstance().openFile(file);

            }
        });

    }

}
