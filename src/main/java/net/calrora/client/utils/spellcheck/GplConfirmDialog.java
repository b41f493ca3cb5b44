/*
 * Asks the user to accept the GPL v3 terms before a locale's spell-check dictionary is installed,
 * and returns the choice as a boolean. show builds the dialog through buildDialog and blocks in
 * showAndWait until the user answers. The View License button calls showLicenseWindow, which shows
 * the supplied text in a separate window that closes on its own. Nothing is kept between calls,
 * and every call builds fresh controls.
 */
package net.calrora.client.utils.spellcheck;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class GplConfirmDialog {

    /**
     * Show a modal GPL confirmation dialog.
     *
     * @param owner       parent window for modality, may be null
     * @param locale      locale code shown to the user
     * @param licenseText license text shown in the license viewer
     * @return true if user accepted and wants to install, false if cancelled
     */
    public static boolean show(Window owner, String locale, String licenseText) {
        Dialog<ButtonType> dialog = buildDialog(owner, locale, licenseText);
        // Only the OK type, relabelled Install, yields true; Cancel, or an empty result from
        // closing the dialog without choosing, maps to false.
        return dialog.showAndWait()
                .map(bt -> bt == ButtonType.OK)
                .orElse(false);
    }

    // ---------------------------------------------------------------------
    // Dialog construction
    // ---------------------------------------------------------------------

    private static Dialog<ButtonType> buildDialog(Window owner, String locale, String licenseText) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Dictionary License Agreement");
        dialog.setHeaderText("Install " + locale + " spell-check dictionary?");

        // A null owner leaves the dialog without a parent window, but the modality set below still
        // applies.
        if (owner != null) {
            dialog.initOwner(owner);
        }
        // Owner and modality must be set before the dialog is shown; APPLICATION_MODAL blocks
        // input to the application's other windows until it closes.
        dialog.initModality(Modality.APPLICATION_MODAL);

        Label message = new Label(
                "The " + locale + " dictionary is distributed under the\n" +
                "GNU General Public License v3 (GPL v3).\n\n" +
                "By clicking Install you confirm that you have read\n" +
                "and accept the terms of the GPL v3 license.\n\n" +
                "If you do not accept, click Cancel — the dictionary\n" +
                "will not be installed and " + locale + " spell-check will not be available.");
        message.setWrapText(true);

        Button viewLicenseBtn = new Button("View License...");
        // Each click builds a new viewer, so repeated clicks open several copies.
        viewLicenseBtn.setOnAction(e -> showLicenseWindow(locale, licenseText));

        HBox btnRow = new HBox(viewLicenseBtn);
        btnRow.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(12, message, btnRow);
        content.setPadding(new Insets(10, 0, 0, 0));
        content.setPrefWidth(420);

        dialog.getDialogPane().setContent(content);
        // The types must be added first, because lookupButton finds only buttons for types already
        // on the pane, so the casts below depend on this order.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Rename buttons
        Button installBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Only the label changes; the button still carries ButtonType.OK, which show compares
        // against.
        installBtn.setText("Install");
        Button cancelBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancelBtn.setText("Cancel");

        return dialog;
    }

    // ---------------------------------------------------------------------
    // License viewer (separate non-modal window)
    // ---------------------------------------------------------------------

    private static void showLicenseWindow(String locale, String licenseText) {
        // The stage gets no owner, so it is not tied to the confirmation dialog.
        Stage stage = new Stage();
        stage.setTitle("GPL v3 License — " + locale);
        stage.initModality(Modality.NONE);  // non-modal

        TextArea textArea = new TextArea(licenseText);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setFont(Font.font("Monospaced", 12));
        // The text area takes all extra height when the window is resized, and the Close row stays
        // at its preferred height at the bottom.
        VBox.setVgrow(textArea, Priority.ALWAYS);

        Button closeBtn = new Button("Close");
        // Closes only this viewer and leaves the dialog and its result unaffected.
        closeBtn.setOnAction(e -> stage.close());
        HBox btnRow = new HBox(closeBtn);
        btnRow.setAlignment(Pos.CENTER_RIGHT);
        btnRow.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(8, textArea, btnRow);
        root.setPadding(new Insets(12));
        VBox.setVgrow(textArea, Priority.ALWAYS);

        Scene scene = new Scene(root, 640, 500);
        stage.setScene(scene);
        stage.show();
    }
}
