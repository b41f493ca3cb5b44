/*
 * Shows one selectable row for either a contact or a plain text label; chained setters configure
 * it and build assembles it. build reads the label, avatar, state, arrow, minus-image, height and
 * extra-pane settings when it runs, so those setters must be called first. setWithMouseSelection
 * checks for a contact at the moment it is called, so it must follow setLabel. After build, clicks
 * toggle isSelected and report it to the IContactSelected listener, hover filters highlight the
 * row, and setState refreshes the state icon and DnD badge. Every style change goes through
 * setPaneStyle, which hands the current mode to Theme.
 */
package net.calrora.client.views.profiles.contactpane;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ActiveLineContactInfo;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.statespane.StatesPane;

import smile.cti.client.ContactInfo;

public class ContactInfoPane extends HBox {
    /**
     * Minimum height that build gives the row, the avatar stack, the state slot and the name box;
     * changing it after build has no effect.
     */
    public int itemPaneHeight = 25;
    private Label fx_lbDndTitle;
    /**
     * Background for the arrow or minus button, read only when build creates that button.
     */
    private String defaultSelectColor = "transparent";
    /**
     * When true, a click on a contact row flips its selection; when false, clicks leave the
     * selection unchanged.
     */
    private boolean preventSelection = true;
    private boolean isWithMouseSelection = false;
    private boolean isSelectWithArrow = false;
    private boolean isWithMinusImage = false;
    private int paneWidth;

    private ImageButton myImageView;
    private Pane addAfterText;

    private Label textLabel;
    /**
     * Starts at -1 and is only stored and returned here.
     */
    private int lineInfoHashCode = -1;

    public int getLineInfoHashCode() {
        return lineInfoHashCode;
    }

    public void setLineInfoHashCode(int lineInfoHashCode) {
        this.lineInfoHashCode = lineInfoHashCode;
    }

    public ContactInfoPane setIContactSelected(IContactSelected iContactSelected) {
        this.iContactSelected = iContactSelected;
        return this;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * A ContactInfo becomes the row's contact, with the user ID as node id, or the contact's hash
     * code when that ID is null. Any other value is cast to String, so a different type throws
     * ClassCastException and null throws NullPointerException on toString.
     */
    public ContactInfoPane setLabel(Object label) {
        if (label instanceof ContactInfo) {
            contactInfo = label instanceof ActiveLineContactInfo ? (ActiveLineContactInfo) label : (ContactInfo) label;
            this.setId(ClientSingleton.getInstance().getUserID(contactInfo) == null ?
                    String.valueOf(contactInfo.hashCode()) : ClientSingleton.getInstance().getUserID(contactInfo));
        } else {
            this.label = (String) label;
            this.setId(label.toString());
        }
        return this;
    }

    public ContactInfoPane setWithState(boolean withState) {
        this.withState = withState;
        return this;
    }

    private final SimpleStringProperty defaultTextFontColor = new SimpleStringProperty("#646a7e");
    private final SimpleBooleanProperty textFontStyle = new SimpleBooleanProperty(false);

    public ContactInfoPane setDefaultTextFontColor(String color) {
        defaultTextFontColor.set(color);
        return this;
    }

    public void setTextFontStyle(boolean textFontStyle) {
        this.textFontStyle.set(textFontStyle);
    }

    public ContactInfoPane setItemPaneHeight(int itemPaneHeight) {
        this.itemPaneHeight = itemPaneHeight;
        return this;
    }

    /**
     * Read by build, which appends the pane after the text label and after any DnD badge that
     * setState has already added.
     */
    public void setAddAfterText(Pane addAfterText) {
        this.addAfterText = addAfterText;
    }

    /**
     * Needs a built row, because contactNamePane is created by build.
     */
    public void removeAddAfterText() {
        if (addAfterText != null) {
            contactNamePane.getChildren().remove(addAfterText);
            addAfterText = null;
        }
    }

    /**
     * Inserted at index 1, directly after the text label and so ahead of a DnD badge. The call is
     * ignored while another extra pane is present, and it needs a built row.
     */
    public void addAfterText(Pane addAfterText) {
        if (this.addAfterText == null) {
            this.addAfterText = addAfterText;
            contactNamePane.getChildren().add(1, this.addAfterText);
        }
    }

    private int getPaneWidth() {
        return paneWidth;
    }

    public void setPaneWidth(int paneWidth) {
        this.paneWidth = paneWidth;
    }

    public void makeSelected() {
        makeSelected(true);
    }

    /**
     * Only restyles the row; unlike setSelectedPane, the listener is not told.
     */
    public void makeSelected(boolean selected) {
        isSelected = selected;
        setPaneStyle(isSelected);
    }

    public ContactInfoPane setWithAvatar(boolean withAvatar) {
        this.withAvatar = withAvatar;
        return this;
    }

    public ContactInfoPane setPreventSelection(boolean preventSelection) {
        this.preventSelection = preventSelection;
        return this;
    }

    /**
     * Instances come only from getInstance. The click filter toggles selection only for contact
     * rows with preventSelection true, and passes the click event on to the listener.
     */
    private ContactInfoPane() {
        this.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (contactInfo != null) {
                if (preventSelection) {
                    isSelected = !isSelected;
                    setSelectedPane(isSelected, event);
                }
            }
        });
    }

    public void setSelectedPane(boolean isSelected) {
        setSelectedPane(isSelected, null);
    }

    /**
     * Keeps the flag, the style and the listener in step; the event is null when called without a
     * click.
     */
    public void setSelectedPane(boolean isSelected, MouseEvent eventHandler) {
        this.isSelected = isSelected;
        setPaneStyle(isSelected);

        if (iContactSelected != null)
            iContactSelected.contactSelected(contactInfo, isSelected, eventHandler);
    }

    /**
     * Adds a further click filter next to the constructor's selection toggle.
     */
    public ContactInfoPane addEventFilter(EventHandler<MouseEvent> event) {
        this.addEventFilter(MouseEvent.MOUSE_CLICKED, event);
        return this;
    }

    public static ContactInfoPane getInstance() {
        return new ContactInfoPane();
    }

    public static ContactInfoPane getInstance(ContactInfo contactInfo, boolean withCheckBox) {
        return new ContactInfoPane();
    }

    /**
     * Hover highlights the row whatever its selection, and when mouse selection is on it also
     * shows the arrow or minus button.
     */
    private final EventHandler<MouseEvent> enteredEvent = event -> {
        setCursor(Cursor.HAND);

        if (isWithMouseSelection) {
            if (myImageView != null)
                myImageView.setVisible(true);
        }

        setPaneStyle(true);
    };

    /**
     * Leaving the row restores the style that matches isSelected.
     */
    private final EventHandler<MouseEvent> exitedEvent = event -> {
        setCursor(Cursor.DEFAULT);
        if (isWithMouseSelection) {
            if (myImageView != null)
                myImageView.setVisible(false);
        }

        setPaneStyle(this.isSelected);
    };

    private HBox contactNamePane;
    private StatesPane statesPane;
    private IContactSelected iContactSelected;
    private ContactInfo contactInfo;
    private String label = "";
    private boolean withState = true;
    private boolean withAvatar = false;
    private boolean isSelected = false;

    /**
     * Each call appends new children to this row, so it should run once, after the setters.
     */
    public ContactInfoPane build() {
        this.setAlignment(Pos.CENTER_LEFT);
        this.setMinHeight(itemPaneHeight);

        StackPane contactAvatarPane = new StackPane();
        contactAvatarPane.setAlignment(Pos.CENTER);
        contactAvatarPane.setMaxWidth(40);
        contactAvatarPane.setMinHeight(itemPaneHeight);

        if (withAvatar) {
            Pane avatarPane = AvatarPane.getInstance(contactInfo, 32, 16, false);
            setMargin(contactAvatarPane, new Insets(4, 0, 0, 0));
            contactAvatarPane.getChildren().add(avatarPane);
        }

        if (contactInfo != null) {
            textLabel = new Label();

            // The avatar stack joins the row only in this branch, so without state display an
            // avatar built above is not shown.
            if (withState) {
                HBox labelPane = new HBox();
                labelPane.setMaxWidth(40);
                labelPane.setMinHeight(itemPaneHeight);
                labelPane.setStyle("-fx_background-color:transparent;");

                statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);

                if (withAvatar) {
                    setMargin(statesPane, new Insets(0, 20, 20, 25));
                } else {
                    // Without an avatar, the state icon sits centred in a slot at least 26px wide.
                    labelPane.setMinWidth(26);
                    labelPane.setAlignment(Pos.CENTER);
                }

                labelPane.getChildren().add(statesPane);
                contactAvatarPane.getChildren().add(labelPane);
                this.getChildren().add(contactAvatarPane);
            } else
                setMargin(textLabel, new Insets(0, 15, 0, 10));


            // Active-line contacts pass the extra white colour to the theme for their text.
            if (this.contactInfo instanceof ActiveLineContactInfo) {
                Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, textLabel, Theme.WHITE_EXTRA_COLOR);
            } else {
                Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, textLabel);
            }
        } else {
            textLabel = new Label();
            setMargin(textLabel, new Insets(0, 0, 0, 10));
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, textLabel);
            textLabel.setStyle("-fx-font-weight: bold;");
        }

        // Holds text set inside the lambda, which cannot assign a local. If no client connector is
        // present it stays null, and a contact row's label gets null text.
        AtomicReference<String> strLabel = new AtomicReference<>();

        if (contactInfo != null)
            ClientSingleton.getInstance().getClientConnector()
                    .ifPresent(clientConnector -> {
                        // The signed-in user's own row shows the string looked up for you_message,
                        // followed by the contact in parentheses.
                        if (clientConnector.getUserId().equals(contactInfo.getUserID())) {
                            strLabel.set(ClientSingleton.getInstance().getString("you_message")
                                    + " (" + contactInfo + ")");
                        } else {
                            strLabel.set(contactInfo.toString());
                        }
                    });

        // Plain labels get two trailing spaces.
        String stringLabel = contactInfo != null ? strLabel.get() : this.label + "  ";
        // Lets the label grow beyond its text width, together with the ALWAYS grow set below.
        textLabel.setMaxWidth(Integer.MAX_VALUE);
        textLabel.setText(stringLabel);

        contactNamePane = new HBox();
        HBox.setHgrow(contactNamePane, Priority.ALWAYS);
        contactNamePane.setAlignment(Pos.CENTER_LEFT);
        contactNamePane.setMinHeight(itemPaneHeight);
        contactNamePane.getChildren().add(textLabel);

        // Only contact rows get the badge, a red pill with radius 7 on both border and background;
        // setState then decides whether it is shown.
        if (contactInfo != null) {
            fx_lbDndTitle = new Label();
            fx_lbDndTitle.setAlignment(Pos.CENTER);
            setMargin(fx_lbDndTitle, new Insets(0, 10, 0, 10));

            int radius = 7;
            fx_lbDndTitle.setStyle("-fx-font-size:12" + Theme.getFontResolution() + ";-fx-text-fill: white;" +
                    "-fx-font-family: \""
                    + Constants.DEFAULT_FONT_FAMILY + "\";-fx-background-color: #e65d5d;-fx-border-radius: " +
                    "" + radius + " " + radius + " " + radius + " " + radius + "; " +
                    "-fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ");

            setState();
        }

        // Set before build, the extra pane lands after the text label and after any DnD badge that
        // setState just added.
        if (addAfterText != null)
            contactNamePane.getChildren().add(addAfterText);

        contactNamePane.prefWidthProperty().bind(this.widthProperty());
        contactNamePane.maxWidthProperty().bind(this.widthProperty());

        setHgrow(textLabel, Priority.ALWAYS);
        this.getChildren().add(contactNamePane);

        // The arrow wins when both arrow and minus are requested. Either button starts hidden;
        // hover shows it, and the minus button is also shown whenever setPaneStyle gets true.
        if (contactInfo != null) {
            if (isSelectWithArrow) {
                myImageView = new net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton();
                myImageView.setSize(20, 20);
                myImageView.setImagePath("other/dark_chevron_right.png");
                myImageView.setBackgroundColor(defaultSelectColor);

                setMargin(myImageView, new Insets(0, 5, 0, 0));
                myImageView.setVisible(false);
                this.getChildren().add(myImageView);

            } else if (isWithMinusImage) {
                myImageView = new net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton();

                myImageView.setSize(15, 15);

                myImageView.setImagePath("profiles/profile_minus.png");
                myImageView.setBackgroundColor(defaultSelectColor);

                setMargin(myImageView, new Insets(0, 5, 0, 0));

                myImageView.setVisible(false);
                this.getChildren().add(myImageView);
            }
        }

        // Takes effect only while the parent is a VBox.
        VBox.setMargin(this, new Insets(3, 0, 3, 0));
        // Applies any selection stored earlier with setSelected.
        setPaneStyle(isSelected);
        return this;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Stores the flag only; build or a later style call makes it visible.
     */
    public ContactInfoPane setSelected(boolean selected) {
        this.isSelected = selected;
        return this;
    }

    /**
     * Pressed events arrive before the click that toggles selection, so this handler sees the
     * previous selection state.
     */
    public ContactInfoPane setSelectionListener(EventHandler<MouseEvent> eventEventHandler) {
        addEventFilter(MouseEvent.MOUSE_PRESSED, eventEventHandler);

        return this;
    }

    public ContactInfoPane setWithMouseSelection(boolean withMouseSelection) {
        isWithMouseSelection = withMouseSelection;

        // The filters are added only if a contact is already set when this is called.
        if (isWithMouseSelection && contactInfo != null) {
            this.addEventFilter(MouseEvent.MOUSE_ENTERED, enteredEvent);
            this.addEventFilter(MouseEvent.MOUSE_EXITED, exitedEvent);
        }

        return this;
    }

    public ContactInfoPane setSelectWithArrow(boolean selectWithArrow) {
        isSelectWithArrow = selectWithArrow;
        return this;
    }

    public ContactInfoPane setWithMinusImage(boolean withMinusImage) {
        isWithMinusImage = withMinusImage;
        return this;
    }

    /**
     * Unapproved contacts, other than active-line ones, hide the state icon and the badge;
     * fx_lbDndTitle is used here without a null check, so this needs a built contact row. For
     * other contacts, state code 3 is the only one that shows the DnD badge.
     */
    public void setState() {
        if (!ClientSingleton.getInstance().isContactInfoApproved(contactInfo) && !(contactInfo instanceof ActiveLineContactInfo)) {
            if (statesPane != null)
                statesPane.setPaneVisibility(false);

            fx_lbDndTitle.setVisible(false);
        } else {
            setDnDState(contactInfo.getState() == 3);

            if (statesPane != null)
                statesPane.setState(contactInfo.getState());
        }
    }

    /**
     * Badge width is the unstyled Text width of DnD plus 8px. The contains check stops the badge
     * from being added twice, and active-line contacts never show it; otherwise the badge is
     * emptied, shrunk to zero width and removed.
     */
    private void setDnDState(boolean visible) {
        if (fx_lbDndTitle == null) {
            return;
        }

        if (visible && !(contactInfo instanceof ActiveLineContactInfo)) {
            Text text = new Text("DnD");
            double width = text.getLayoutBounds().getWidth() + 8;
            fx_lbDndTitle.setText("DnD");
            fx_lbDndTitle.setMaxWidth(width);
            fx_lbDndTitle.setPrefWidth(width);

            if (!contactNamePane.getChildren().contains(fx_lbDndTitle))
                contactNamePane.getChildren().add(fx_lbDndTitle);
        } else {
            fx_lbDndTitle.setText("");
            fx_lbDndTitle.setMaxWidth(0);
            fx_lbDndTitle.setPrefWidth(0);
            contactNamePane.getChildren().remove(fx_lbDndTitle);
        }
    }

    public ContactInfoPane setDefaultSelectColor(String defaultSelectColor) {
        this.defaultSelectColor = defaultSelectColor;
        return this;
    }

    /**
     * Mode true means highlighted or selected, and the minus button is visible exactly while it is
     * true.
     */
    public void setPaneStyle(boolean mode) {
        Theme.getInstance().applyContactCellTo(this, mode, contactInfo instanceof ActiveLineContactInfo);

        if (isWithMinusImage && myImageView != null)
            myImageView.setVisible(mode);
    }
}
