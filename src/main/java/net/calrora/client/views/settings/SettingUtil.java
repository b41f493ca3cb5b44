/*
 * Imports contacts from a CSV or vCard file the user picks, and exports contacts to a CSV or vCard
 * file, showing each import's progress in one shared alert dialog. importContacts reads and counts
 * the file and checks a CSV header, then shows either a confirm pane or a help pane; confirming
 * runs one of the two onConfirmAction overloads on a pool thread, which fill allContacts and
 * upload them. The finished state comes from onUpdated, called by a 10-second timer or by
 * onNotifiedMessage when the client reports the contact list updated. closeAlert then runs the
 * caller's callback and replaces the dialog. The header must be built first, because textTitle,
 * which later steps rename, is created there.
 */
package net.calrora.client.views.settings;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.phonesmenu.MyPhonesMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;
import net.calrora.client.views.settings.exportcontacts.ExportToCVS;
import net.calrora.client.views.settings.exportcontacts.ExportToVCF;
import net.calrora.client.views.settings.importcontacts.csv_google.GoogleContactsImport;
import net.calrora.client.views.settings.importcontacts.csv_outlookexpress.OutlookExpressImport;
import net.calrora.client.views.settings.importcontacts.vcf_converter.VCFImport;

import smile.cti.client.ContactInfo;

/**
 * Singleton that also observes the client, so it can react to CONTACT_LIST_UPDATED while an import
 * is running.
 */
public class SettingUtil implements IGUIObservable {

    /**
     * Created by getImportAlertHeader and renamed by each later step; onErrorAlert treats null as
     * "no dialog built yet".
     */
    private Text textTitle;
    /**
     * Created anew by getPaneWithProgressIndicator and written from the worker thread through
     * runLater.
     */
    private Label progressLabel;
    /**
     * Replaced in closeAlert, so each import starts with a fresh dialog.
     */
    private MyAlert myAlert = new MyAlert();
    /**
     * Set by the cancel button on the FX thread and read by the worker thread, hence volatile;
     * reset at the start of each import.
     */
    private volatile boolean cancelled = false;
    private Consumer<List<ContactInfo>> onConsumerClose;
    private MyAction onClose;
    /**
     * Number of contacts the file should give: card count for vCard, line count minus the header
     * for CSV. It stays -1 until a file is counted and is compared with converted and collected
     * counts.
     */
    private long linesCount = -1L;
    /**
     * Kept across imports and shared by the worker, onUpdated, closeAlert and onNotifiedMessage,
     * so it is cleared rather than reallocated.
     */
    private final List<ContactInfo> allContacts = new ArrayList<>();
    private static SettingUtil settingUtil;
    /**
     * Extra header names, besides the known detail names, that checkHeaderLine accepts, compared
     * ignoring case.
     */
    private final List<String> tags = Arrays.asList("Name", "displayname", "FirstName", "LastName", "FullName",
            "About");

    /**
     * Registration happens once, here, so the single instance stays an observer for the life of
     * the client.
     */
    private SettingUtil() {
        initObservable();
    }

    private void initObservable() {
        String[] actions = new String[]{IntentConstants.CONTACT_LIST_UPDATED};
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    /**
     * Creates the instance on the first call; later calls return the same object and do not
     * register again.
     */
    public static SettingUtil getInstance() {
        if (settingUtil == null) {
            settingUtil = new SettingUtil();
        }
        return settingUtil;
    }

    /**
     * Close without a contact list: the consumer slot is left null.
     */
    public void importContacts(MyAction onStart, MyAction onClose) {
        importContacts(onStart, null, onClose);
    }

    /**
     * Close with the imported list: onClose stays null, so closeAlert passes control to the
     * consumer.
     */
    public void importContacts(MyAction onStart, Consumer<List<ContactInfo>> onConsumerClose) {
        importContacts(onStart, onConsumerClose, null);
    }

    /**
     * Stores the callbacks for closeAlert, where onClose wins over onConsumerClose if both are
     * set. Clears the cancel flag left by any earlier import.
     */
    public void importContacts(MyAction onStart, Consumer<List<ContactInfo>> onConsumerClose, MyAction onClose) {
        this.onClose = onClose;
        this.onConsumerClose = onConsumerClose;
        cancelled = false;

        // Chooser opens in the user's home directory and shows only .csv and .vcf files.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        FileChooser.ExtensionFilter fileExtensions = new FileChooser.ExtensionFilter("Choice the file", "*.csv",
                "*.vcf");
        fileChooser.getExtensionFilters().add(fileExtensions);

        // A null result means the user dismissed the chooser; nothing else happens then.
        File selectedFile = fileChooser.showOpenDialog(null);

        if (selectedFile != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "importContacts start");
            String fileName = selectedFile.getAbsolutePath();
            Path path = Paths.get(fileName);
            // Building the header sets textTitle, which onConfirmAction, onCheckAction and
            // onErrorAlert rename later.
            HBox hBox = getImportAlertHeader(ClientSingleton
                    .getInstance()
                    .getString("import_alert1"));
            boolean isHeaderChecked;
            List<VCard> vCards = new ArrayList<>();
            // vCard is chosen only by a name ending in "vcf", compared with case; every other file
            // goes the CSV way.
            if (fileName.endsWith("vcf")) {
                // The whole file is joined line by line and parsed at once; on a read error only
                // the log records it, so parsing sees what was read and may find no cards.
                StringBuffer vcfStringBuffer = new StringBuffer();
                try (Stream<String> fileStream = Files.lines(path)) {
                    fileStream.forEach(line -> vcfStringBuffer.append(line).append("\n"));
                } catch (IOException | UncheckedIOException ioException) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error import : " + ioException.getMessage());
                }
                vCards.addAll(Ezvcard.parse(vcfStringBuffer.toString()).all());
                // vCards skip the header check, and the count is the number of parsed cards, so an
                // empty or unreadable file gives 0 and falls to the help pane.
                linesCount = vCards.size();
                isHeaderChecked = true;
            } else {
                try (Stream<String> fileStream = Files.lines(path)) {
                    // The header line is left out of the count, e.g. a header plus 3 rows gives 3.
                    linesCount = fileStream.count() - 1L;
                } catch (IOException | UncheckedIOException ioException) {
                    onErrorAlert(ioException.getMessage());
                }
                ClientSingleton.toLog(getClass().getSimpleName(), "linesCount " + linesCount);
                // The file is opened a second time for the header; if that fails firstString stays
                // null, which checkHeaderLine rejects.
                Optional<String> firstString = null;
                try (Stream<String> fileStream = Files.lines(path)) {
                    firstString = fileStream.findFirst();
                } catch (IOException | UncheckedIOException ioException) {
                    onErrorAlert(ioException.getMessage());
                }
                isHeaderChecked = checkHeaderLine(firstString);
            }
            // Removes buttons left from an earlier dialog before new ones are added.
            myAlert.clearFooter();
            // Confirm only when the format is recognized and at least one contact is expected;
            // otherwise the help pane offers to open the file.
            if (isHeaderChecked && linesCount > 0) {
                ClientSingleton.toLog(getClass().getSimpleName(), "importContacts linesCount = " + linesCount);
                // onStart runs before the confirm dialog appears, whatever the user then chooses.
                onStart.execute();
                myAlert.setHeader(hBox)
                        .setContentPane(getPane(linesCount + " " + ClientSingleton.getInstance().getString(
                                        "import_alert2_"),
                                ClientSingleton.getInstance().getString("import_alert5")))
                        .addNegativeButton(ClientSingleton.getInstance().getString("cancel"),
                                event -> closeAlert(), false)
                        .addPositiveButton(ClientSingleton.getInstance().getString("alert_dialog_title3"),
                                event -> {
                                    // An empty card list here always means a CSV file, since a
                                    // vCard file with no cards never reaches this button.
                                    if (vCards.isEmpty()) {
                                        onConfirmAction(path);
                                    } else {
                                        onConfirmAction(vCards);
                                    }
                                }).setAlwaysOnTop(true).buildDialogAndShow();
            } else {
                myAlert.setHeader(hBox)
                        .setContentPane(onCheckAction(selectedFile))
                        .addPositiveButton(ClientSingleton
                                .getInstance()
                                .getString("notify_exit"), event -> closeAlert()).setAlwaysOnTop(true)
                        .buildDialogAndShow();
            }
        }
    }

    /**
     * Replaces the footer with a lone cancel button and the content with a spinner, then converts
     * the cards on a pool thread.
     */
    private void onConfirmAction(List<VCard> vCards) {
        textTitle.setText(ClientSingleton.getInstance().getString("import_alert7"));
        myAlert.clearFooter();
        myAlert.addNegativeButton(ClientSingleton.getInstance().getString("cancel"),
                event -> {
                    // Cancel only sets the flag; the worker checks it once conversion has
                    // finished.
                    cancelled = true;
                    ClientSingleton.toLog(getClass().getSimpleName(), "importContacts down = " + cancelled);
                }, false);
        myAlert.setNewContentPane(getPaneWithProgressIndicator());
        MyThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfo> contacts = null;
            try {
                contacts = VCFImport.convertToContactInfo(vCards);
                // On cancel nothing is kept or uploaded; the dialog closes on the GUI thread after
                // 500 ms.
                if (cancelled) {
                    TimerExecutor.getInstance().setMyAction(this::closeAlert).startWithDelayInGUIThread(500);
                    return;
                }
                // The finished dialog hands allContacts on, as after a CSV import.
                allContacts.clear();
                allContacts.addAll(contacts);
                ClientSingleton.toLog(getClass().getSimpleName(),
                        "importContacts send contacts = " + contacts.size());
                // Fewer contacts than cards shows the finished state and then throws; the catch
                // below runs onUpdated again and shows an error alert, e.g. "Exported 8 contacts"
                // for 10 cards.
                if (contacts.size() < linesCount) {
                    onUpdated();
                    throw new RuntimeException("Exported " + contacts.size() + " contacts");
                }
                if(!contacts.isEmpty()) {
                    // Uploads a copy, so later clearing of allContacts does not touch the list
                    // being sent.
                    ClientSingleton.getInstance().getClientConnector().get().uploadContacts(
                            new ArrayList<>(contacts), false);
                    // The finished state also shows after 10 seconds, whether or not
                    // onNotifiedMessage has already shown it.
                    TimerExecutor.getInstance().setMyAction(this::onUpdated).startWithDelay(10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onUpdated();
                onErrorAlert(e.getMessage());
            }
        });
    }

    /**
     * Must run on the FX thread. Exit hands allContacts to closeAlert, so the consumer callback
     * receives the imported list.
     */
    private void onUpdated(){
        // All work is posted with runLater, so the worker, the timer and onNotifiedMessage can all
        // call this.
        ClientSingleton.getInstance().runLater(() -> {
            myAlert.setTextAndGoToScreenOnTheScreen(ClientSingleton.getInstance().getString("import_alert8"));
            // Passes the shared list itself, so the consumer sees allContacts as it is when
            // closeAlert runs.
            myAlert.addPositiveButton(ClientSingleton.getInstance().getString("notify_exit"), event
                    -> closeAlert(allContacts));
            textTitle.setText("");
        });
    }

    /**
     * CSV variant: the file is read a third time on a pool thread, one line at a time, updating a
     * percentage label.
     */
    private void onConfirmAction(Path path) {
        textTitle.setText(ClientSingleton.getInstance().getString("import_alert7"));
        myAlert.clearFooter();
        myAlert.addNegativeButton(ClientSingleton.getInstance().getString("cancel"),
                event -> {
                    cancelled = true;
                    ClientSingleton.toLog(getClass().getSimpleName(), "importContacts down = " + cancelled);
                }, false);
        myAlert.setNewContentPane(getPaneWithProgressIndicator());
        MyThreadPoolManager.getInstance().execute(() -> {
            // One decimal place, e.g. 3 of 7 rows gives 42.857 and shows "42.9 %".
            DecimalFormat df = new DecimalFormat("#.0");
            // Atomic holders stand in for locals that the stream lambda must change; the stream is
            // sequential.
            AtomicLong convertedCount = new AtomicLong(0L);
            boolean isError = false;
            AtomicBoolean isFirstLine = new AtomicBoolean(true);
            AtomicBoolean isNameKeyInside = new AtomicBoolean();
            AtomicReference<String[]> keys = new AtomicReference<>();
            // Cleared here because the list is shared with onNotifiedMessage and closeAlert across
            // imports.
            allContacts.clear();
            // Any failure to open or read goes to the catch below as an IOException or
            // UncheckedIOException.
            try (Stream<String> fileStream = Files.lines(path)) {
                AtomicReference<GoogleContactsImport> googleContactsConverter = new AtomicReference<>();
                AtomicReference<OutlookExpressImport> outlookExpressConverterAtomicReference = new AtomicReference<>();
                fileStream.forEach(line -> {
                    if (cancelled) {
                        // forEach has no break, so cancel throws; the catch recognizes the
                        // "break;" message and shows no error.
                        throw new RuntimeException("break;");
                    }
                    // The first line is taken as the header: it fixes the keys, the name handling
                    // and which converter the rows use.
                    if (isFirstLine.get()) {
                        ClientSingleton.toLog(getClass().getSimpleName(),
                                "importContacts OutlookExpressImport.isOutLookExpressCVS(line) = " +
                                        OutlookExpressImport.isOutLookExpressCVS(line));
                        // True only when the header has a column named "name" in any case. A
                        // header "firstname,lastname" leaves it false, so the two parts are joined
                        // into the name. With a "name" column, both parts go to custom details.
                        isNameKeyInside.set(Arrays.stream(line.toLowerCase().split("[,;\t]"))
                                .anyMatch(k -> k.trim().equals("name")));
                        // Comma first, then semicolon, then tab, each tried only if the previous
                        // split gave at most one field, e.g. "name;phone" gives one field by comma
                        // and two by semicolon.
                        keys.set(line.toLowerCase().split(","));
                        if (keys.get().length <= 1) {
                            keys.set(line.toLowerCase().split(";"));
                        }
                        if (keys.get().length <= 1) {
                            keys.set(line.toLowerCase().split("\t"));
                        }
                        isFirstLine.set(false);
                        // A "Phone 1 - Type" column selects the Google converter; otherwise an
                        // Outlook Express header selects that converter; otherwise rows use the
                        // generic convertToContactInfo.
                        if (line.contains("Phone 1 - Type")) {
                            googleContactsConverter.set(new GoogleContactsImport());
                        } else if (OutlookExpressImport.isOutLookExpressCVS(line)) {
                            outlookExpressConverterAtomicReference.set(new OutlookExpressImport());
                        }
                    } else {
                        ContactInfo contactInfo;
                        try {
                            if (googleContactsConverter.get() != null) {
                                contactInfo = googleContactsConverter.get().convertToContactInfo(line,
                                        keys.get());
                            } else {
                                if (outlookExpressConverterAtomicReference.get() != null) {
                                    contactInfo = outlookExpressConverterAtomicReference.get()
                                            .convertToContactInfo(line, keys.get());
                                } else {
                                    contactInfo = convertToContactInfo(line, keys.get(), isNameKeyInside);
                                }
                            }
                            // Rows that give no contact are dropped but still count toward
                            // progress and completion.
                            if (contactInfo != null) {
                                allContacts.add(contactInfo);
                            }
                        } catch (Exception exc) {
                            // A conversion error stops the whole stream and is reported by the
                            // outer catch as an error.
                            throw new RuntimeException(exc);
                        }
                        // Under 100 rows the label updates on every row, with a 5 ms pause so the
                        // progress can be seen, e.g. row 10 of 40 shows "25.0 %".
                        if (linesCount < 100) {
                            convertedCount.getAndIncrement();
                            double result = ((double) convertedCount.get() / (double) linesCount);
                            // Capped at 100 %, so the label never exceeds it.
                            String label = df.format(Math.min(result, 1.0) * 100) + " %";
                            ClientSingleton.getInstance().runLater(() -> progressLabel.setText(label));
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Larger files update every 10th row below 1000 and every 100th above;
                            // getAndIncrement returns the old count, so with 500 rows the rows at
                            // old counts 0, 10, 20 update, e.g. 11/500 shows "2.2 %".
                            if (convertedCount.getAndIncrement() % (linesCount < 1000 ? 10 : 100) == 0L) {
                                double result = ((double) convertedCount.get() / (double) linesCount);
                                String label = df.format(Math.min(result, 1.0) * 100) + " %";
                                ClientSingleton.getInstance().runLater(() -> progressLabel.setText(label));
                            }
                        }
                        // Checked again after the row, so a cancel pressed during conversion stops
                        // before the next row.
                        if (cancelled) {
                            throw new RuntimeException("break;");
                        }
                    }
                });
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                String error = e.getMessage();
                // Only non-cancel failures show an error; isError then stops the cancel cleanup
                // below from closing the error dialog.
                if (!error.contains("break;")) {
                    onErrorAlert(e.getMessage());
                    isError = true;
                }
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "importContacts send contacts = " + allContacts.size());
            // Completion means every data row was reached, e.g. a cancel after 50 of 200 rows
            // leaves 50 < 200 and takes the else branch.
            if (convertedCount.get() >= linesCount) {
                // A file whose rows all yield no contact uploads nothing and shows the finished
                // state at once.
                if(!allContacts.isEmpty()) {
                ClientSingleton
                            .getInstance()
                            .getClientConnector()
                            .get().uploadContacts(new ArrayList<>(allContacts), false);
                    // As for vCards, the finished state also shows after 10 seconds.
                    TimerExecutor.getInstance().setMyAction(this::onUpdated).startWithDelay(10000);
                } else {
                    onUpdated();
                }
            } else {
                if (!isError) {
                    // Cancelled: the partial list is dropped so closeAlert and onNotifiedMessage
                    // see no contacts.
                    allContacts.clear();
                    TimerExecutor.getInstance().setMyAction(this::closeAlert).startWithDelayInGUIThread(500);
                }
            }
        });
    }

    /**
     * Help pane for a file that cannot be imported: two text lines and a clickable link that opens
     * the file.
     */
    private VBox onCheckAction(File file) {
        // Needs textTitle from getImportAlertHeader, which importContacts builds before calling
        // this.
        textTitle.setText(ClientSingleton.getInstance().getString("import_alert1"));
        VBox vBox = new VBox();
        vBox.setPrefHeight(200.0D);
        vBox.setPrefWidth(160.0D);
        TextFlow tfFirstLine = new TextFlow();
        tfFirstLine.setPrefHeight(32.0D);
        tfFirstLine.setMinHeight(64.0D);
        tfFirstLine.setPadding(new Insets(20.0D, 0.0D, 0.0D, 0.0D));
        tfFirstLine.setTextAlignment(TextAlignment.CENTER);
        tfFirstLine.prefWidthProperty().bind(vBox.widthProperty());
        Text firstLineText = new Text(ClientSingleton.getInstance().getString("import_alert2"));
        try {
            ClientSingleton.getInstance()
                    .setStyledTextFont(firstLineText, false, MyStyledTextArea.getFontColor(), 14, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tfFirstLine.getChildren().add(firstLineText);
        vBox.getChildren().add(tfFirstLine);
        TextFlow tfSecondLine = new TextFlow();
        tfSecondLine.setTextAlignment(TextAlignment.CENTER);
        tfSecondLine.prefWidthProperty().bind(vBox.widthProperty());
        Text secondLineText = new Text(ClientSingleton.getInstance().getString("import_alert3") + " ");
        try {
            ClientSingleton.getInstance()
                    .setStyledTextFont(secondLineText, false, MyStyledTextArea.getFontColor(), 14, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tfSecondLine.getChildren().add(secondLineText);
        Text fileLinkText = new Text(ClientSingleton.getInstance().getString("import_alert4"));
        try {
            ClientSingleton.getInstance()
                    .setStyledTextFont(fileLinkText, false, WhiteLabels.getCustomBlueColor(), 14, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSingleton.getInstance().setMouseCursor(fileLinkText);
        fileLinkText.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            // Opening the file also closes the dialog after 500 ms; closeAlert posts the close
            // itself, so off the FX thread is allowed.
            TimerExecutor.getInstance().setMyAction(SettingUtil.this::closeAlert).startWithDelay(500);
            ClientSingleton.getInstance().openFile(file);
        });
        tfSecondLine.getChildren().add(fileLinkText);
        vBox.getChildren().add(tfSecondLine);
        return vBox;
    }

    /**
     * Posted with runLater because the workers call this from pool threads.
     */
    private void onErrorAlert(String error) {
        ClientSingleton.getInstance().runLater(() -> {
            // With no header built yet, a full error dialog is built and shown; otherwise the open
            // dialog is retitled and given the error text and an exit button.
            if (textTitle == null) {
                HBox hBox = getImportAlertHeader(ClientSingleton.getInstance().getString("import_alert6"));
                myAlert.setHeader(hBox)
                        .addPositiveButton(ClientSingleton.getInstance().getString("notify_exit"),
                                event -> closeAlert()).setAlwaysOnTop(true);
                myAlert.setTextAndGoToScreenOnTheScreen(error);
                myAlert.buildDialogAndShow();
            } else {
                textTitle.setText(ClientSingleton.getInstance().getString("import_alert6"));
                myAlert.setTextAndGoToScreenOnTheScreen(error);
                myAlert.addPositiveButton(ClientSingleton.getInstance().getString(
                        "notify_exit"), event -> closeAlert());
            }
        });
    }

    /**
     * Closes with an empty list, so a consumer callback is skipped.
     */
    private void closeAlert() {
        closeAlert(new ArrayList<>());
    }

    /**
     * Only one callback runs. The consumer is called only with a non-empty list, so closeAlert()
     * with no arguments never calls it.
     */
    private void closeAlert(List<ContactInfo> list) {
        if (onClose != null) {
            onClose.execute();
        } else {
            if (onConsumerClose != null && !list.isEmpty()) {
                // Taken now: the field is cleared below, before the timer runs.
                Consumer<List<ContactInfo>> consumer = onConsumerClose;
                TimerExecutor.getInstance().start(() -> consumer.accept(list));
            }
        }
        // Clears the footer, closes on the FX thread, then swaps in a new dialog and drops both
        // callbacks so none of them runs twice.
        myAlert.clearFooter();
        ClientSingleton.getInstance().runLater(myAlert::close);
        myAlert = new MyAlert();
        onClose = null;
        onConsumerClose = null;
    }

    /**
     * Reassigns textTitle each time, so later title changes go to the newest header.
     */
    private HBox getImportAlertHeader(String title) {
        HBox titleLine = new HBox();
        titleLine.setPadding(new Insets(10.0D, 0.0D, 0.0D, 0.0D));
        titleLine.setPrefHeight(32.0D);
        titleLine.setMinHeight(32.0D);
        titleLine.setMaxHeight(32.0D);
        titleLine.setAlignment(Pos.CENTER);
        HBox.setHgrow(titleLine, Priority.ALWAYS);
        textTitle = new Text(title);
        try {
            ClientSingleton.getInstance()
                    .setStyledTextFont(textTitle, false, Constants.colorForSmallFont, 12, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleLine.getChildren().add(textTitle);
        return titleLine;
    }

    private void setTitle(String title) {
        textTitle.setText(title);
    }

    /**
     * Content pane: first line as a text flow, second in a scrollable text area sized to its text.
     */
    private Pane getPane(String firstLine, String secondLine) {
        VBox vBox = new VBox();
        vBox.setPrefHeight(200.0D);
        vBox.setPrefWidth(160.0D);
        TextFlow tfFirstLine = new TextFlow();
        tfFirstLine.setPrefHeight(32.0D);
        tfFirstLine.setMinHeight(64.0D);
        tfFirstLine.setPadding(new Insets(20.0D, 0.0D, 0.0D, 0.0D));
        tfFirstLine.setTextAlignment(TextAlignment.CENTER);
        tfFirstLine.prefWidthProperty().bind(vBox.widthProperty());
        Text firstLineText = new Text(firstLine);
        try {
            ClientSingleton.getInstance()
                    .setStyledTextFont(firstLineText, false, MyStyledTextArea.getFontColor(), 14, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tfFirstLine.getChildren().add(firstLineText);
        vBox.getChildren().add(tfFirstLine);
        VBox textPane = new VBox();
        MyTextArea myTextArea = new MyTextArea(secondLine, textPane);
        VBox.setVgrow(myTextArea, Priority.ALWAYS);
        myTextArea.setAlertBackground();
        myTextArea.prefWidthProperty().bind(textPane.widthProperty());
        textPane.getChildren().clear();
        textPane.setAlignment(Pos.CENTER);
        textPane.getChildren().add(myTextArea);
        // Height of the text at width 300 plus a 40 px margin, e.g. 60 becomes 100.
        int textHeight = ClientSingleton.getInstance().getContentTextHeight(300, secondLine) + 40;
        myTextArea.setMinHeight(textHeight);
        textPane.setMinHeight(0.0D);
        textPane.setPrefHeight(textHeight);
        textPane.setMaxHeight(Double.MAX_VALUE);
        textPane.setPadding(new Insets(0.0D, 0.0D, 10.0D, 0.0D));
        vBox.getChildren().add(textPane);
        return vBox;
    }

    /**
     * Spinner pane; it also replaces progressLabel, which the CSV worker writes to.
     */
    private Pane getPaneWithProgressIndicator() {
        VBox vBox = new VBox();
        vBox.setPrefHeight(200.0D);
        vBox.setPrefWidth(160.0D);
        StackPane textPane = new StackPane();
        progressLabel = new Label();
        progressLabel.setTextFill(Color.web(Constants.colorForSmallFont));
        progressLabel.setFont(new Font(Constants.DEFAULT_FONT_FAMILY, 12.0D));
        textPane.getChildren().add(progressLabel);
        ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        progressIndicator.setMaxWidth(60.0D);
        progressIndicator.setMaxHeight(60.0D);
        textPane.getChildren().add(ClientSingleton.getInstance().getProgressIndicator());
        VBox.setVgrow(textPane, Priority.ALWAYS);
        textPane.setAlignment(Pos.CENTER);
        vBox.getChildren().add(textPane);
        return vBox;
    }

    /**
     * True only if the header is present and, before any unknown column, either reaches link_title
     * or link_url or ends with every column known to tags or to one of the three detail lookups.
     * For example, "Foo,link_url" fails at Foo unless a lookup accepts Foo. A null or empty header
     * gives false.
     */
    private boolean checkHeaderLine(Optional<String> line) {
        if (line != null && !line.isEmpty()) {
            String[] headers = line.get().split(",");
            if (headers.length <= 1) {
                headers = line.get().split(";");
            }
            if (headers.length <= 1) {
                headers = line.get().split("\t");
            }
            for (String header : headers) {
                if (header.equalsIgnoreCase("link_title") || header.equalsIgnoreCase("link_url")) {
                    return true;
                }
                // Columns are compared untrimmed here, unlike the key trimming in
                // convertToContactInfo.
                if (!tags.stream().anyMatch(h -> h.equalsIgnoreCase(header.toLowerCase()))
                        && TypeConstantsRT.containsContactDetail(header) == null
                        && !GoogleContactsImport.containsContactDetail(header)
                        && !OutlookExpressImport.containsContactDetail(header)
                ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Generic CSV row: values are split with the same delimiter fallback as the header and matched
     * to keys by position; missing trailing values count as empty and are skipped.
     */
    private ContactInfo convertToContactInfo(String line, String[] keys, AtomicBoolean isNameKeyInside) throws Exception {
        AtomicReference<String[]> values = new AtomicReference<>();
        values.set(line.split(","));
        if (values.get().length <= 1) {
            values.set(line.split(";"));
        }
        if (values.get().length <= 1) {
            values.set(line.split("\t"));
        }
        ContactInfo contactInfo = ContactInfo.createContact(null);
        // The local id comes from the object's hash code.
        contactInfo.setLocalId(String.valueOf(contactInfo.hashCode()));
        IntStream.range(0, keys.length).forEach(index -> {
            String key = keys[index].trim();
            String value = index < values.get().length ? values.get()[index].trim() : "";
            if (!value.isEmpty()) {
                // Without a "name" column, first and last name join in either column order, e.g.
                // lastname "Lee" then firstname "Ann" gives "Ann Lee".
                if (key.equalsIgnoreCase("name")) {
                    contactInfo.setName(value);
                } else if (key.equalsIgnoreCase("firstname") && !isNameKeyInside.get()) {
                    if(contactInfo.getName() != null && !contactInfo.getName().isEmpty()) {
                        contactInfo.setName(value + " " + contactInfo.getName());
                    } else {
                        contactInfo.setName(value);
                    }
                } else if (key.equalsIgnoreCase("lastname") && !isNameKeyInside.get()) {
                    if(contactInfo.getName() != null && !contactInfo.getName().isEmpty()) {
                        contactInfo.setName(contactInfo.getName() + " " + value);
                    } else {
                        contactInfo.setName(value);
                    }
                } else {
                    contactInfo.addCustomDetail(key, value);
                }
            }
        });
        // A contact that prints as "Unknown" and has no phone or email details gives null, and the
        // caller drops it.
        if ("Unknown".equals(contactInfo.toString()) && contactInfo.getPhoneDetails().isEmpty() && contactInfo.getEmailDetails().isEmpty()) {
            return null;
        }
        return contactInfo;
    }

    /**
     * Lets the user choose CSV or vCard from a menu, then a target file, then shows a loading pane
     * and hands off to the matching exporter.
     */
    public void exportContacts(StackPane spSettingsPane, HBox fx_progressBarPane, MyAction onClose) {
        List<String> menuItems = List.of(ClientSingleton
                        .getInstance()
                        .getString("settings_export_contacts_to_csv"),
                ClientSingleton
                        .getInstance()
                        .getString("settings_export_contacts_to_vcf"));
        String item = MyPhonesMenu
                .getInstance()
                .setTitle("Export")
                .showAndWait(menuItems);
        // A null choice means the menu was dismissed, so nothing is exported.
        if (item == null) {
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
        // The format is chosen by whether the menu text contains "csv".
        String extension = item.contains("csv") ? "*.csv" : "*.vcf";
        FileChooser.ExtensionFilter fileExtensions = new FileChooser
                .ExtensionFilter("Choice or create the file", extension);
        fileChooser.getExtensionFilters().add(fileExtensions);
        //Show save file dialog
        File selectedFile = fileChooser.showSaveDialog(null);
        if (selectedFile != null) {
            // A missing file is created empty first; whether that worked is only logged.
            if (!selectedFile.exists()) {
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(),
                            "File " + selectedFile.getAbsolutePath() + " was created : " + selectedFile
                                    .createNewFile());
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
            Pane pane = ClientUtil.getLoadingAnchorPane(ClientSingleton
                    .getInstance()
                    .getString("activity_save"));
            fx_progressBarPane.getChildren().add(pane);
            // The progress pane is attached to the settings pane only once, however many exports
            // run.
            if (!spSettingsPane.getChildren().contains(fx_progressBarPane)) {
                spSettingsPane.getChildren().add(fx_progressBarPane);
            }
            if (extension.equals("*.csv")) {
                ExportToCVS.processExport(spSettingsPane, fx_progressBarPane, onClose, selectedFile);
            } else {
                ExportToVCF.processExport(spSettingsPane, fx_progressBarPane, onClose, selectedFile);
            }
        }
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // Shows the finished state once at least linesCount contacts were collected, e.g. 3
        // contacts from 5 rows leaves it to the 10-second timer.
        if (IntentConstants.CONTACT_LIST_UPDATED.equals(action)) {
            ClientSingleton.toLog(getClass().getSimpleName(),
                    "CONTACT_LIST_UPDATED allContacts.size()=" + allContacts.size() + " linesCount=" + linesCount);
            if(allContacts.size() >= linesCount) {
                onUpdated();
            }
        }
    }
}
