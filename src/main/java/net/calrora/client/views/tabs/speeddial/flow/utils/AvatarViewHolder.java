/*
 * Contact tile with an avatar placed above the name label that BaseViewHolder builds.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

import net.calrora.client.utils.viewers.avatar.AvatarPane;

import smile.cti.client.ContactInfo;

public class AvatarViewHolder extends BaseViewHolder {

    private final AvatarPane avatarPane;

    public AvatarViewHolder(ContactInfo contactInfo, float height) {
        super(contactInfo);

        // The avatar size comes from getAvatarWidth, so it is 25 px for a BLF contact and 50 px
        // otherwise.
        avatarPane = AvatarPane.getInstance()
                .setSize((int) getAvatarWidth())
                .setFontSize(15)
                .setObjectInfo(contactInfo)
                .setDefaultBackgroundColor()
                .setReload(true)
                .build();

        avatarPane.setAlignment(Pos.BOTTOM_CENTER);
        avatarPane.setPadding(new Insets(10, 0, 0, 0));

        // Index 0 puts the avatar row before the label row. The row tracks the holder's width less
        // 10, and the avatar tracks the row's width less 10.
        final HBox hBox = new HBox();
        hBox.prefWidthProperty().bind(widthProperty().subtract(10));
        avatarPane.prefWidthProperty().bind(hBox.widthProperty().subtract(10));
        hBox.getChildren().add(avatarPane);
        hBox.setAlignment(Pos.BOTTOM_CENTER);
        getChildren().add(0, hBox);

    }

    public AvatarPane getAvatarPane() {
        return avatarPane;
    }
}
