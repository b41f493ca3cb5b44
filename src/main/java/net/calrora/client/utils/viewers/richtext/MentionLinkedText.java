/*
 * Represents an @mention in rich text, drawn as a rounded grey label, and finds mentions in
 * message text. getMentions searches only in group sessions, looking for "@" plus the name of each
 * party and of the current user, and maps each match's character offset to its contact.
 */
package net.calrora.client.utils.viewers.richtext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.text.TextAlignment;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MentionLinkedText implements LinkedImage{
    private final String text;
    private final int radius = 10;
    private final String selectedStyle = "-fx-border-radius: 10 10 10 10; -fx-background-radius: 10 10 10 10; -fx-background-color:#878991;";

    private ContactInfo contactInfo;
    private Label myLabel;

    /**
     * Leaves contactInfo null, so getContactInfo returns null for mentions built from plain text.
     */
    public MentionLinkedText(String text) {
        this.text = text;
    }

    public MentionLinkedText(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
        text = "@" + contactInfo.toString();
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean isReal() {
        return true;
    }

    @Override
    public String getImagePath() {
        return "";
    }

    @Override
    public Node createNode() {

        // The label is built once and cached, so every call returns the same node.
        if (myLabel == null) {
            myLabel = new Label(text);
            myLabel.setTextAlignment(TextAlignment.CENTER);
            myLabel.setPadding(new Insets(0, 10, 0, 10));
            myLabel.setStyle("-fx-border-radius: 10 10 10 10; -fx-background-radius: 10 10 10 10; -fx-background-color:#878991;-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";" +
                    "-fx-font-size: 15" + Theme.getFontResolution()+";" +
                    "-fx-text-fill: white;" +
                    "-fx-background-insets: 1 0 0 0;");
        }

        return myLabel;
    }

    public String getText() {
        return text;
    }

    public static Map<Integer, ContactInfo> getMentions(String content) {

        // Filled from a parallel stream, so it must be thread-safe
        Map<Integer, ContactInfo> map = new ConcurrentHashMap<>();

        // An empty map comes back for null text, text without '@', or a session that is not a
        // group.
        if (content == null || !content.contains("@"))
            return map;

        SessionInfo sessionInfo = ClientSingleton.getInstance().getCurrentSessionInfo();
        
     if (!sessionInfo.isGroup())
         return map;

        List<ContactInfo> parties = new ArrayList<>(sessionInfo.getParties());
        parties.add(ClientSingleton.getInstance().getUserInfo());

        parties.stream().parallel().
                filter(member -> content.contains(member.toString())).forEach(member -> {
                    String mention = "@" + member;
                    // The first search starts at 0 and each later one just past the previous
                    // match; the loop ends once indexOf returns -1.
                    for (int i = 0, mentionLen = 0; i != -1; mentionLen = mention.length()) {
                        i = content.indexOf(mention, i + mentionLen);
                        // When two names match at one offset the longer one wins: in "hi @Ann and
                        // @Ann B", "@Ann" hits offsets 3 and 12 and "@Ann B" hits 12, so offset 12
                        // maps to "Ann B".
                        if (i != -1)
                            map.merge(i, member, (a, b) -> a.toString().length() >= b.toString().length() ? a : b);
                    }
                });

        return map;
    }

    /**
     * Adds 20 for the 10-pixel padding on each side set in createNode; 5 characters at 8.0 give
     * 60.
     */
    public double getPreferredWidth(double avgCharWidth) {
        return (text.length() * avgCharWidth) + 20;
    }
}
