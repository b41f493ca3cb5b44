/*
 * A label used as a tab. Its setters fill in fields, and build() then turns those fields into
 * text, font, margin, border and a mouse handler. build() reads the fields, so setTitle,
 * setTabLabelMarginRight and setTabWithRightBorder must be called first. After building,
 * setSelected() switches the text between the selected and unselected colors. A mouse event on the
 * label reports its id, set by setTabId, to the ISwitchTab passed to getInstance.
 */
package net.calrora.client.views.contactslist;

import javafx.geometry.Pos;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.label.MyLabel;

public class TabLabel extends MyLabel {
    private String title;
    private final String selectedBackgroundColor = "#242b42"; //light and dark
    private final String unselectedBackgroundColor = "#969aae"; //light and dark
    private final String selectedTextColor;
    private final String unselectedTextColor = "#969aae";
    private boolean selected = false;
    private boolean isWithRightBorder = true;
    private int labelMarginRight = 10;
    private ISwitchTab iSwitchTab;

    private TabLabel(ISwitchTab iSwitchTab) {
        // In the dark theme, the selected text color comes from the client's TABS_TITLE_TEXT_FILL
        // style value; otherwise it is fixed.
        selectedTextColor = Theme.getInstance().isDarkTheme()
                ? ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL) : "#242b42";
        setISwitchTab(iSwitchTab);
    }

    /**
     * A label made with this constructor has no ISwitchTab, so its mouse handler does nothing.
     */
    public TabLabel() {
        selectedTextColor = Theme.getInstance().isDarkTheme()
                ? ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL) : "#242b42";
    }

    public static TabLabel getInstance() {
        return new TabLabel();
    }

    public static TabLabel getInstance(ISwitchTab iSwitchTab) {
        return new TabLabel(iSwitchTab);
    }

    /**
     * Returns this class's own flag, which only setSelected() changes.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Only the text color changes here; the selection state has no effect on the background.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if(this.selected)
            setLabelFontColor(selectedTextColor);
        else
            setLabelFontColor(unselectedTextColor);
    }

    public String getTitle() {
        return title;
    }

    public TabLabel setTitle(String title) {
        this.title = title;
        return this;
    }

    public TabLabel setTabId(String id) {
        super.setId(id);
        return this;
    }

    private void setISwitchTab(ISwitchTab iSwitchTab) {
        this.iSwitchTab = iSwitchTab;
    }

    public TabLabel setTabWithRightBorder(boolean withRightBorder) {
        isWithRightBorder = withRightBorder;
        return this;
    }

    public TabLabel setTabLabelMarginRight(int labelMarginRight) {
        this.labelMarginRight = labelMarginRight;
        return this;
    }

    public TabLabel build() {
        setMaxHeight(15);
        setIsUnderline(true);
        setText(title);
        setAlignment(Pos.CENTER);
        setBackgroundColor("transparent");
        setLabelFontSize(12);
        // Every built tab starts with unselected text, whatever the selected field holds, until
        // setSelected() is called again.
        setLabelFontColor(unselectedTextColor);
        // The value from setTabLabelMarginRight (default 10) is passed to setLabelMarginLeft.
        setLabelMarginLeft(labelMarginRight);
        setWithRightBorder(isWithRightBorder);

        ClientSingleton.getInstance().setMouseCursor(this);
        // The id is read when the event fires, so a later setTabId call still takes effect.
        addMouseEventHandler(mouseEvent -> {
            if (iSwitchTab != null)
                iSwitchTab.switchTab(getId());
        });
        return this;
    }
}
