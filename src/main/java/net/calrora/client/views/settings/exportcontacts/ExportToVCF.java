/*
 * Writes every listed contact as a vCard into one file off the UI thread, then removes the
 * progress pane on the UI thread and calls onClose. For each contact, processExport builds a fresh
 * VCard and fills it in a fixed order: name, organization, notes, link URLs, then the typed
 * phones, emails and web addresses from addDetail. Each card's text is written right after the
 * previous one. Name and organization fields fall back from the user detail to the custom detail.
 * onError logs a failure and removes the loading pane without running onClose.
 */
package net.calrora.client.views.settings.exportcontacts;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;
import ezvcard.property.Url;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

import smile.cti.client.ContactInfo;

public class ExportToVCF {

	public static void processExport(StackPane spSettingsPane, HBox fx_progressBarPane, MyAction onClose, File selectedFile) {
		// The observeOn scheduler moves the filtering and file writing onto the shared thread
		// pool.
		Observable.just(selectedFile).observeOn(Schedulers.from(MyThreadPoolManager.getInstance().getThreadPoolExecutor()))
		.doOnError(onError())
		.flatMap(file -> {
			List<ContactInfo> contacts = ClientSingleton.getInstance().getContactInfoStream().filter(contactInfo ->
			ClientSingleton.getInstance().isListOfContacts(contactInfo))
			.collect(Collectors.toList());

			// With no listed contacts, no file is opened or written, yet the success path still
			// runs and calls onClose.
			if (contacts.isEmpty()) {
				return Observable.just(contacts);
			}
			// Files.newBufferedWriter creates the file or truncates an existing one and writes
			// UTF-8; try-with-resources closes it even if a write fails.
			try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(selectedFile.getAbsolutePath()))) {
				contacts.forEach(contactInfo -> {
					VCard vCard = new VCard();
					addName(vCard, contactInfo);
					addOrganization(vCard, contactInfo);
					addNotes(vCard, contactInfo);
					addLinks(vCard, contactInfo);
					addDetails(vCard, contactInfo);
					// The forEach lambda cannot throw a checked exception, so a failed write is
					// wrapped in UncheckedIOException. This ends the loop and the export with an
					// error.
					try {
						writer.write(vCard.write());
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
			}
			return Observable.just(contacts);
		}).subscribe(
				contacts -> ClientSingleton.getInstance().runLater(() -> {
					spSettingsPane.getChildren().remove(fx_progressBarPane);
					fx_progressBarPane.getChildren().clear();
					onClose.execute();
				}), onError());
	}

	/**
	 * Sets the structured and formatted names. Each name part comes from the user detail, else the
	 * custom one, and a null detail or value counts as empty. Example: only FirstName Ann gives
	 * given name Ann and no family name. With neither part, the given name is the contact's
	 * toString text, which is also the formatted name in every case.
	 */
	private static void addName(VCard vCard, ContactInfo contactInfo) {
		ContactInfo.Detail detail = contactInfo.getUserDetail("LastName");
		if (detail == null) {
			detail = contactInfo.getCustomDetail("LastName");
		}
		String lastName = "";
		if (detail != null && detail.getValue() != null) {
			lastName = detail.getValue().toString();
		}

		detail = contactInfo.getUserDetail("FirstName");
		if (detail == null) {
			detail = contactInfo.getCustomDetail("FirstName");
		}
		String firstName = "";
		if (detail != null && detail.getValue() != null) {
			firstName = detail.getValue().toString();
		}

		StructuredName structuredName = new StructuredName();

		if (!lastName.isEmpty()) {
			structuredName.setFamily(lastName);
		}
		if (!firstName.isEmpty()) {
			structuredName.setGiven(firstName);
		}
		if (firstName.isEmpty() && lastName.isEmpty()) {
			structuredName.setGiven(contactInfo.toString());
		}

		vCard.setStructuredName(structuredName);

		FormattedName formattedName = new FormattedName(contactInfo.toString());
		vCard.addFormattedName(formattedName);
	}

	/**
	 * The user and custom details are merged and passed to TypeConstantsRT.getDetails. Each
	 * resulting DetailValue goes to addDetail, which adds nothing for codes it cannot type.
	 */
	private static void addDetails(VCard vCard, ContactInfo contactInfo) {
		List<ContactInfo.Detail> details = new ArrayList<>(contactInfo.getUserDetails());
		details.addAll(contactInfo.getCustomDetails());
		List<DetailValue> detailValueList = TypeConstantsRT.getDetails(details, contactInfo, true);
		ClientSingleton.toLog("addDetails", "contactInfo=" + contactInfo);
		detailValueList.forEach(detailValue -> addDetail(vCard, detailValue));
	}

	/**
	 * Each link map's url entry becomes a URL typed work; link titles are not exported here.
	 */
	private static void addLinks(VCard vCard, ContactInfo contactInfo) {
		List links = ClientSingleton.getInstance().getClientConnector().get().getContactLinks(contactInfo);
		if (!links.isEmpty()) {
			for (int i = 0; i < links.size(); i++) {
				HashMap map = (HashMap) links.get(i);
				Url url = new Url(map.get("url").toString());
				url.setType("work");
				vCard.addUrl(url);
			}
		}
	}

	private static void addOrganization(VCard vCard, ContactInfo contactInfo) {
		ContactInfo.Detail detail = contactInfo.getUserDetail("Organization");
		if (detail == null) {
			detail = contactInfo.getCustomDetail("Organization");
		}
		String organization = "";
		if (detail != null && detail.getValue() != null) {
			organization = detail.getValue().toString();
		}

		detail = contactInfo.getUserDetail("Department");
		if (detail == null) {
			detail = contactInfo.getCustomDetail("Department");
		}
		String department = "";
		if (detail != null && detail.getValue() != null) {
			department = detail.getValue().toString();
		}
		// Organization and department are set even when both are empty strings, and the title
		// below is added even when empty.
		vCard.setOrganization(organization, department);
		detail = contactInfo.getUserDetail("Position");
		if (detail == null) {
			detail = contactInfo.getCustomDetail("Position");
		}
		String position = "";
		if (detail != null && detail.getValue() != null) {
			position = detail.getValue().toString();
		}
		vCard.addTitle(position);
	}

	/**
	 * The user and custom About values are joined with a newline, user first, into one note. No
	 * note is added when both are absent or empty.
	 */
	private static void addNotes(VCard vCard, ContactInfo contactInfo) {
		String about = "";
		ContactInfo.Detail detail = contactInfo.getUserDetail("About");
		if (detail != null) {
			about = detail.getValue().toString();
		}
		detail = contactInfo.getCustomDetail("About");
		if (detail != null) {
			if (!about.isEmpty()) {
				about += "\n";
			}
			about += detail.getValue().toString();
		}
		if (!about.isEmpty()) {
			vCard.addNote(about);
		}
	}

	private static void addDetail(VCard vCard, DetailValue detailValue) {
		// Null or blank values add nothing to the card.
		if (detailValue.getValue() == null || detailValue.getValue().trim().isEmpty()) {
			return;
		}
		ClientSingleton.toLog("addDetails", "detailValue=" +
				detailValue.getLabel() +
				" getCode = " + detailValue.getCode().toLowerCase() +
				" getValue = " + detailValue.getValue());
		// Codes are matched by lower-cased substring in this order, so a code containing both
		// mobile and phone becomes a cell number. Example: BusinessMobile gives CELL, WORK, VOICE,
		// while any other mobile code gives CELL, VOICE with neither home nor work.
		if (detailValue.getCode().toLowerCase().contains("mobile")) {
			if (detailValue.getCode().equals("PrivateMobile")) {
				vCard.addTelephoneNumber(detailValue.getValue(), TelephoneType.CELL, TelephoneType.HOME, TelephoneType.VOICE);
			} else if (detailValue.getCode().equals("BusinessMobile")) {
				vCard.addTelephoneNumber(detailValue.getValue(), TelephoneType.CELL, TelephoneType.WORK, TelephoneType.VOICE);
			} else {
				vCard.addTelephoneNumber(detailValue.getValue(), TelephoneType.CELL, TelephoneType.VOICE);
			}
		} else if (detailValue.getCode().toLowerCase().contains("phone")) {
			if (detailValue.getCode().equals("PrivatePhone")) {
				vCard.addTelephoneNumber(detailValue.getValue(), TelephoneType.HOME, TelephoneType.VOICE);
			} else if (detailValue.getCode().equals("BusinessPhone")) {
				vCard.addTelephoneNumber(detailValue.getValue(), TelephoneType.WORK, TelephoneType.VOICE);
			} else {
				// Any phone code other than PrivatePhone and BusinessPhone is typed work, the same
				// as BusinessPhone.
				vCard.addTelephoneNumber(detailValue.getValue(), TelephoneType.WORK, TelephoneType.VOICE);
			}
		} else if (detailValue.getCode().toLowerCase().contains("fax")) {
			if (detailValue.getCode().equals("PrivateFax")) {
				vCard.addTelephoneNumber(detailValue.getValue(), TelephoneType.FAX, TelephoneType.HOME);
			} else {
				// Every fax code other than PrivateFax is typed work.
				vCard.addTelephoneNumber(detailValue.getValue(), TelephoneType.FAX, TelephoneType.WORK);
			}
		} else if (detailValue.getCode().toLowerCase().contains("email")) {
			if (detailValue.getCode().equals("PrivateEmail")) {
				vCard.addEmail(detailValue.getValue(), EmailType.HOME);
			} else if (detailValue.getCode().equals("BusinessEmail")) {
				vCard.addEmail(detailValue.getValue(), EmailType.WORK);
			} else {
				// An email code other than PrivateEmail or BusinessEmail is added with no type.
				vCard.addEmail(detailValue.getValue());
			}
		} else if (detailValue.getCode().toLowerCase().contains("web")) {
			// The value becomes the URL text. PrivateWeb is typed home and every other web code
			// work; codes matching none of these substrings add nothing.
			Url url = new Url(detailValue.getValue());
			if (detailValue.getCode().equals("PrivateWeb")) {
				url.setType("home");
			} else {
				url.setType("work");
			}
			vCard.addUrl(url);
		}
	}

	private static Consumer<? super Throwable> onError() {
		return throwable -> {
			ClientSingleton.toLog("ExportToCVS", "error import contacts : " + throwable.getMessage());
			ClientSingleton.getInstance().removeLoadingPane();
		};
	}

}
