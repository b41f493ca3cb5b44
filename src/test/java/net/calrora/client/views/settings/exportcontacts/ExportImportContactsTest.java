package net.calrora.client.views.settings.exportcontacts;

import static net.calrora.client.connector.utils.CallParties.alice;
import static net.calrora.client.connector.utils.CallParties.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.CallParties;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.profiles.createcontact.CreateContactProfileController;
import net.calrora.client.views.settings.SettingUtil;
import net.calrora.client.views.settings.importcontacts.vcf_converter.VCFImport;

import smile.cti.client.ContactInfo;

/**
 * Settings → export contacts to CSV and VCF, and the import of those files: an exported file imports back to the
 * same contacts (name, numbers, e-mail).
 */
@ExtendWith(CallParties.class)
class ExportImportContactsTest {

    @BeforeAll
    static void start() throws Exception {
        alice.uploadContacts(List.of(contact("Zed Zulu", "Mobile", "+44 7700 900123", "zed@example.org"),
                contact("Yan Young", "BusinessPhone", "05550002", "yan@example.org")), false);
        waitFor(() -> alice.getContactInfos().hasNext() && names(alice.getContacts()).containsAll(List.of("Zed Zulu", "Yan Young")));
    }

    private static ContactInfo contact(String name, String phoneLabel, String phone, String email) {
        ContactInfo c = ContactInfo.createContact(null);
        c.setName(name);
        c.addCustomDetail(phoneLabel, phone);
        c.addCustomDetail("Email", email);
        return c;
    }

    private static List<String> names(List<ContactInfo> list) {
        List<String> names = new ArrayList<>();
        list.forEach(c -> names.add(c.toString()));
        return names;
    }

    /** name → its phone numbers and e-mail addresses, for the two contacts of the test. */
    private static Map<String, String> summary(List<ContactInfo> list) {
        Map<String, String> m = new TreeMap<>();
        for (ContactInfo c : list) {
            if (!c.toString().equals("Zed Zulu") && !c.toString().equals("Yan Young")) continue;
            List<String> values = new ArrayList<>(c.getPhoneNumbers());
            c.getEmailDetails().forEach(d -> values.add(String.valueOf(d.getValue())));
            m.put(c.toString(), String.join(" ", values));
        }
        return m;
    }

    private static File export(boolean csv) throws Exception {
        File file = Files.createTempFile("contacts", csv ? ".csv" : ".vcf").toFile();
        CompletableFuture<Void> closed = new CompletableFuture<>();
        if (csv) ExportToCVS.processExport(new StackPane(), new HBox(), () -> closed.complete(null), file);
        else ExportToVCF.processExport(new StackPane(), new HBox(), () -> closed.complete(null), file);
        closed.get(10, TimeUnit.SECONDS);
        return file;
    }

    private static final Map<String, String> EXPECTED = Map.of(
            "Yan Young", "05550002 yan@example.org", "Zed Zulu", "+44 7700 900123 zed@example.org");

    @Test
    void aVcfExportImportsBackToTheSameContacts() throws Exception {
        File file = export(false);
        List<ContactInfo> imported = VCFImport.convertToContactInfo(Ezvcard.parse(Files.readString(file.toPath())).all());
        assertEquals(EXPECTED, summary(imported));
    }

    @Test
    void aCsvExportPassesTheHeaderCheckAndImportsBackToTheSameContacts() throws Exception {
        List<String> lines = Files.readAllLines(export(true).toPath());
        SettingUtil settingUtil = HeadlessFx.call(SettingUtil::getInstance);
        Method checkHeader = SettingUtil.class.getDeclaredMethod("checkHeaderLine", Optional.class);
        Method convert = SettingUtil.class.getDeclaredMethod("convertToContactInfo", String.class, String[].class, AtomicBoolean.class);
        checkHeader.setAccessible(true);
        convert.setAccessible(true);

        String header = lines.get(0);
        assertTrue((Boolean) checkHeader.invoke(settingUtil, Optional.of(header)));
        // as importContacts reads the file: lower-cased keys, name parts kept apart when the header says "name"
        String[] keys = header.toLowerCase().split(",");
        AtomicBoolean nameKeyInside = new AtomicBoolean(header.contains("name"));
        List<ContactInfo> imported = new ArrayList<>();
        for (String row : lines.subList(1, lines.size())) {
            ContactInfo c = (ContactInfo) convert.invoke(settingUtil, row, keys, nameKeyInside);
            if (c != null) imported.add(c);
        }
        assertEquals(EXPECTED, summary(imported));
    }

    @Test
    void aCompanyTypedInCreateContactIsExportedInCsvAndVcf() throws Exception {
        HeadlessFx.run(() -> {
            CreateContactProfileController create = new CreateContactProfileController();
            create.show();
            create.fx_edpUserName.setTextToEditField("Hana Hill");
            create.fx_edCompanyTitle.setTextToEditField("Hill Co");
        });
        String label = ClientSingleton.getInstance().getString("create_contact");
        waitFor(() -> SignedInApp.shown(MyLabelButton.class, b -> label.equals(b.getButtonLabelText())) != null);
        MyLabelButton save = SignedInApp.find(MyLabelButton.class, b -> label.equals(b.getButtonLabelText()));
        HeadlessFx.run(() -> Event.fireEvent(save, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null)));
        waitFor(() -> names(alice.getContacts()).contains("Hana Hill"));

        List<String> csv = Files.readAllLines(export(true).toPath());
        int column = List.of(csv.get(0).split(",")).indexOf("Organization");
        assertTrue(column > 0, csv.get(0));
        String row = csv.stream().filter(line -> line.startsWith("Hana Hill,")).findFirst().orElseThrow();
        assertEquals("Hill Co", row.split(",", -1)[column]);
        VCard vcf = Ezvcard.parse(Files.readString(export(false).toPath())).all().stream()
                .filter(card -> "Hana Hill".equals(card.getFormattedName().getValue())).findFirst().orElseThrow();
        assertEquals("Hill Co", vcf.getOrganization().getValues().get(0));
    }

    @Test
    void anAddressWithACommaStaysInItsOwnCsvCell() throws Exception {
        ContactInfo xia = contact("Xia Xu", "Mobile", "05550003", "xia@example.org");
        xia.addCustomDetail("Address", "1 Main St, Springfield");
        alice.uploadContacts(List.of(xia), false);
        waitFor(() -> names(alice.getContacts()).contains("Xia Xu"));

        List<String> csv = Files.readAllLines(export(true).toPath());
        String[] header = csv.get(0).split(",", -1);
        String row = csv.stream().filter(line -> line.startsWith("Xia Xu,")).findFirst().orElseThrow();
        // cells split on the commas outside quotes
        String[] cells = row.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        assertEquals(header.length, cells.length, row);
        assertEquals("\"1 Main St, Springfield\"", cells[List.of(header).indexOf("Address")]);
    }

    @Test
    void aCsvWithLowerCaseFirstAndLastNameColumnsImportsTheName() throws Exception {
        File file = Files.createTempFile("contacts", ".csv").toFile();
        Files.writeString(file.toPath(), "firstname,lastname,mobile\nAnn,Lee,05550004\n");
        SettingUtil settingUtil = HeadlessFx.call(SettingUtil::getInstance);
        Method checkHeader = SettingUtil.class.getDeclaredMethod("checkHeaderLine", Optional.class);
        Method header = SettingUtil.class.getDeclaredMethod("getImportAlertHeader", String.class);
        Method confirm = SettingUtil.class.getDeclaredMethod("onConfirmAction", Path.class);
        Field linesCount = SettingUtil.class.getDeclaredField("linesCount");
        checkHeader.setAccessible(true);
        header.setAccessible(true);
        confirm.setAccessible(true);
        linesCount.setAccessible(true);
        assertTrue((Boolean) checkHeader.invoke(settingUtil, Optional.of("firstname,lastname,mobile")));
        // as the import dialog's confirm button runs it for this file
        linesCount.setLong(settingUtil, 1L);
        HeadlessFx.call(() -> {
            header.invoke(settingUtil, "");
            return confirm.invoke(settingUtil, file.toPath());
        });
        waitFor(() -> names(alice.getContacts()).contains("Ann Lee"));
    }

    @Test
    void theCsvMenuItemIsTheOneExportedAsCsv() {
        // SettingUtil.exportContacts writes CSV when the chosen item's text contains "csv", VCF for any other
        ResourceBundle strings = ResourceBundle.getBundle("strings");
        assertTrue(strings.getString("settings_export_contacts_to_csv").contains("csv"));
        assertFalse(strings.getString("settings_export_contacts_to_vcf").contains("csv"));
    }

    @Test
    void aHeaderWithAnUnknownColumnIsRefused() throws Exception {
        Method checkHeader = SettingUtil.class.getDeclaredMethod("checkHeaderLine", Optional.class);
        checkHeader.setAccessible(true);
        SettingUtil settingUtil = HeadlessFx.call(SettingUtil::getInstance);
        assertFalse((Boolean) checkHeader.invoke(settingUtil, Optional.of("Name,Shoe size")));
        assertTrue((Boolean) checkHeader.invoke(settingUtil, Optional.of("Name;Mobile;Email")));
        assertFalse((Boolean) checkHeader.invoke(settingUtil, Optional.empty()));
    }
}
