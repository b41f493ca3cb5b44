/*
 * Builds editable detail rows and places them in the injected fx_DataPane column, which must be
 * set before any method runs because each one dereferences it. Each row gets combo styling, a list
 * of choices, a preselected entry and a 5px top and bottom margin. It is then placed: index -1
 * appends it, and any other index inserts it at that position, which must lie between 0 and the
 * current child count. Detail rows offer contact detail groups 0 and 1 joined in that order, while
 * the About row offers one fixed entry and is kept in aboutDataPane.
 */
package net.calrora.client.views.profiles;

import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.profiles.profileedit.EditDataPaneV;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

public class ProfileUtils {
    @FXML
    public VBox fx_DataPane;
    @FXML
    public VBox fx_RightPane;
    /**
     * Replaced by each addAboutPane call, so it refers only to the most recently added About row.
     */
    protected EditDataPaneV aboutDataPane;

    protected EditDataPaneV addDetailPaneParameters(boolean isWithRemoveButton, int defaultValueIndex) {
        return addDetailPaneParameters(-1, isWithRemoveButton, defaultValueIndex);
    }

    protected EditDataPaneV addDetailPaneParameters(int index, boolean isWithRemoveButton, int defaultValueIndex) {
        EditDataPaneV editDataPaneV = new EditDataPaneV(true, fx_DataPane);

        ProfileUtils.setComboBoxParameters(isWithRemoveButton, editDataPaneV);

        editDataPaneV.prefWidthProperty().bind(fx_DataPane.prefWidthProperty());

        VBox.setMargin(editDataPaneV, new Insets(5, 0, 5, 0));

        // The group 0 list is extended in place with group 1, so defaultValueIndex counts across
        // both groups: with three entries in group 0, index 3 picks the first entry of group 1.
        List<DetailValue> items = TypeConstantsRT.getContactDetailList(0);

        items.addAll(TypeConstantsRT.getContactDetailList(1));

        editDataPaneV.addItemsList(items);

        // An index outside the joined list throws IndexOutOfBoundsException here, before the row
        // is attached to fx_DataPane.
        DetailValue detailValue = items.get(defaultValueIndex);
        editDataPaneV.setSelectedValue(detailValue.getLabel(), detailValue.getValue(), detailValue.getCode());


        if (index == -1)
            fx_DataPane.getChildren().add(editDataPaneV);
        else
            fx_DataPane.getChildren().add(index, editDataPaneV);

        // Rows that cannot be removed also lose their combo arrow.
        if (!isWithRemoveButton) {
            editDataPaneV.setRemoveComboBoxArrow();
        }
        return editDataPaneV;
    }

    /**
     * Shared combo look: grey underline, square left-aligned label, arrow 20px from the right, and
     * bold text on a transparent background, coloured by the TABS_TITLE_TEXT_FILL style value.
     */
    private static void setComboBoxParameters(boolean isWithRemoveButton, EditDataPaneV editDataPaneV) {
        String defaultColor = "#969aae";

        editDataPaneV.setUnderlineColor(defaultColor);
        editDataPaneV.setWithRemoveButton(isWithRemoveButton);
        editDataPaneV.setComboBoxLabelRounded(false);
        editDataPaneV.setComboBoxLabelAlignment(Pos.CENTER_LEFT);
        editDataPaneV.setComboBoxArrowRightMargin(20);
        editDataPaneV.setComboBoxLabelStyle("-fx-font-family: \""
                + Constants.DEFAULT_FONT_FAMILY + "\";-fx-font-size: 14" + Theme.getFontResolution() + ";-fx-text-fill: "
                + ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL) + ";-fx-font-weight: bold;" +
                "-fx-background-color: transparent;");
    }

    protected void addAboutPane() {
        addAboutPane(-1);
    }

    protected void addAboutPane(int index) {
        aboutDataPane = new EditDataPaneV(true, fx_DataPane);

        ProfileUtils.setComboBoxParameters(false, aboutDataPane);
        aboutDataPane.setRemoveComboBoxArrow();

        // The combo holds only this one entry, and its arrow is already removed above.
        DetailValue detailValue = new DetailValue("create_contact_about", "About", DetailValue.OTHER_TYPE);
        List<DetailValue> items = List.of(detailValue);
        aboutDataPane.addItemsList(items);

        aboutDataPane.setSelectedValue(detailValue.getLabel(), detailValue.getValue(), detailValue.getCode());
        // Unlike the detail rows, this row binds its minimum width to the column's actual width.
        aboutDataPane.minWidthProperty().bind(fx_DataPane.widthProperty());

        VBox.setMargin(aboutDataPane, new Insets(5, 0, 5, 0));
        if (index == -1)
            fx_DataPane.getChildren().add(aboutDataPane);
        else
            fx_DataPane.getChildren().add(index, aboutDataPane);
    }

    /**
     * Styles inline instead of through setComboBoxParameters, colouring the label from
     * TAB_CELL_TEXT_FILL and also setting a foreground colour; the row always has a remove button
     * and is always appended.
     */
    protected void addDetailPane(DetailValue detailValue) {
        EditDataPaneV editDataPaneV = new EditDataPaneV(true, fx_DataPane);

        editDataPaneV.setUnderlineColor("#969aae");
        editDataPaneV.setWithRemoveButton(true);
        editDataPaneV.setComboBoxLabelRounded(false);
        editDataPaneV.setComboBoxLabelForegroundColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        editDataPaneV.setComboBoxLabelAlignment(Pos.CENTER_LEFT);
        editDataPaneV.setComboBoxArrowRightMargin(20);
        editDataPaneV.setComboBoxLabelStyle("-fx-font-family: \""
                + Constants.DEFAULT_FONT_FAMILY + "\";-fx-font-size: 14" + Theme.getFontResolution() + ";-fx-text-fill: "
                + ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL) + ";-fx-font-weight: bold;" +
                "-fx-background-color: transparent;");

        editDataPaneV.prefWidthProperty().bind(fx_DataPane.widthProperty());

        VBox.setMargin(editDataPaneV, new Insets(5, 0, 5, 0));

        List<DetailValue> items = TypeConstantsRT.getContactDetailList(0);
        items.addAll(TypeConstantsRT.getContactDetailList(1));
        editDataPaneV.addItemsList(items);
        // A null detail falls back to the second entry of the joined list.
        if (detailValue != null) {
            editDataPaneV.setSelectedValue(detailValue.getLabel(), detailValue.getValue(), detailValue.getCode());
        } else {
            detailValue = items.get(1);
            editDataPaneV.setSelectedValue(detailValue.getLabel(), detailValue.getValue(), detailValue.getCode());
        }
        fx_DataPane.getChildren().add(editDataPaneV);
    }
}
