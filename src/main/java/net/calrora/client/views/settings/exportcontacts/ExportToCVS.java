/*
 * Writes every listed contact to a CSV file off the UI thread, then removes the progress pane on
 * the UI thread and calls onClose. processExport filters the contacts and gathers the header
 * columns with addDetailHeaders. It writes one header line, then one line per contact, filling
 * each cell through getDetailsLine and appending the links as the last two columns. escapeCsv
 * quotes any cell holding a comma or a line break. onError logs a failure and removes the loading
 * pane without running onClose.
 */
package net.calrora.client.views.settings.exportcontacts;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

import smile.cti.client.ContactInfo;

public class ExportToCVS {

	/**
	 * The file work runs on a pool thread, and only the pane cleanup goes back through runLater.
	 * With no listed contacts, no file is written and onClose is still called.
	 */
	public static void processExport(StackPane spSettingsPane, HBox fx_progressBarPane, MyAction onClose, File selectedFile) {
		Observable.just(selectedFile).observeOn(Schedulers.from(MyThreadPoolManager.getInstance().getThreadPoolExecutor()))
		.doOnError(onError())
		.flatMap(file -> {
			// Only contacts passing isListOfContacts are exported; the list is built once and
			// walked twice, first for the headers and then for the rows.
			List<ContactInfo> contacts = ClientSingleton.getInstance().getContactInfoStream().filter(contactInfo ->
			ClientSingleton.getInstance().isListOfContacts(contactInfo))
			.collect(Collectors.toList());

			if (contacts.isEmpty()) {
				return Observable.just(contacts);
			}
			String lineSeparator = System.getProperty("line.separator");
			// Files.newBufferedWriter creates the file or truncates an existing one and writes
			// UTF-8; try-with-resources closes it even when a row write fails.
			try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(selectedFile.getAbsolutePath()))) {
				final List<String> userHeaderList = new ArrayList<>();
				final List<String> customHeaderList = new ArrayList<>();
				// Columns are the distinct detail codes in order of first appearance across all
				// contacts, so a contact lacking a code still gets an empty cell in that column.
				contacts.forEach(contactInfo -> addDetailHeaders(contactInfo, userHeaderList));
				final List<String> headerList = Stream.concat(userHeaderList.stream(), customHeaderList.stream())
						.collect(Collectors.toList());
				// The two link columns come last. getDetailsLine skips them so that the link cells
				// appended below line up with these headers.
				headerList.add("link_title");
				headerList.add("link_url");
				// Every line, the header included, ends with a comma after its last cell.
				StringBuilder headersLine = new StringBuilder("Name");
				headersLine.append(",");
				headerList.forEach(header -> headersLine.append(header).append(","));
				headersLine.append(lineSeparator);
				writer.write(headersLine.toString());
				contacts.forEach(contactInfo -> {
					StringBuilder detailsLine = new StringBuilder(escapeCsv(contactInfo.toString()));
					detailsLine.append(",");
					getDetailsLine(headerList, contactInfo, detailsLine);
					List links = ClientSingleton.getInstance().getClientConnector().get().getContactLinks(contactInfo);
					if (!links.isEmpty()) {
						StringBuilder titlesStringBuilder = new StringBuilder();
						StringBuilder urlsStringBuilder = new StringBuilder();
						// Example: links titled A and B with URLs u1 and u2 give the cells A;B and
						// u1;u2, and the checks below drop only the final separator.
						for (int i = 0; i < links.size(); i++) {
							HashMap map = (HashMap) links.get(i);
							titlesStringBuilder.append(map.get("title")).append(";");
							urlsStringBuilder.append(map.get("url")).append(";");
						}
						if (titlesStringBuilder.length() - 1 >= 0 && String.valueOf(titlesStringBuilder.charAt(titlesStringBuilder.length() - 1)).equals(";")) {
							titlesStringBuilder.deleteCharAt(titlesStringBuilder.length() - 1);
						}
						if (urlsStringBuilder.length() - 1 >= 0 && String.valueOf(urlsStringBuilder.charAt(urlsStringBuilder.length() - 1)).equals(";")) {
							urlsStringBuilder.deleteCharAt(urlsStringBuilder.length() - 1);
						}
						detailsLine.append(titlesStringBuilder).append(",").append(urlsStringBuilder).append(",");
					} else {
						// With no links both cells are left empty, so the row keeps its column
						// count.
						detailsLine.append(",").append(",");
					}
					detailsLine.append(lineSeparator);
					// A failed write for one contact stops the export and is reported as an
					// error.
					try {
						writer.write(detailsLine.toString());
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

	private static Consumer<? super Throwable> onError() {
		return throwable -> {
			ClientSingleton.toLog("ExportToCVS", "error import contacts : " + throwable.getMessage());
			ClientSingleton.getInstance().removeLoadingPane();
		};
	}

	/**
	 * Appends one cell per header for a contact, in header order. The contact's details are
	 * grouped by code into lists, and the map's reverse key order plays no part because it is only
	 * read by key.
	 */
	private static void getDetailsLine(List<String> headerList, ContactInfo contactInfo, StringBuilder detailsLine) {
		List<ContactInfo.Detail> details = new ArrayList<>(contactInfo.getUserDetails());
		details.addAll(contactInfo.getCustomDetails());
		List<DetailValue> userDetails = TypeConstantsRT.getDetails(details, contactInfo, true);
		Function<DetailValue, String> classifier = DetailValue::getCode;
		Supplier<TreeMap<String, List<DetailValue>>> mapFactory = () -> new TreeMap<>(Collections.reverseOrder());
		Collector<DetailValue, ?, List<DetailValue>> downStream = Collectors.toList();
		Collector<DetailValue, ?, TreeMap<String, List<DetailValue>>>
		collector = Collectors.groupingBy(classifier, mapFactory, downStream);
		final TreeMap<String, List<DetailValue>> treeMap = userDetails.stream().collect(collector);
		for (String header : headerList) {
			List<DetailValue> values = treeMap.get(header);
			if (header.equals("link_title") || header.equals("link_url")) {
				continue;
			}
			// About joins the user and custom About values with a newline, user first, and
			// escapeCsv quotes it because of that newline. When both are absent or empty, it falls
			// through to the grouped values.
			if (header.equals("About")) {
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
					detailsLine.append(escapeCsv(about));
					detailsLine.append(",");
					continue;
				}
			}
			// Several values with one code share a cell. For example, a and b,c become a;b,c,
			// which escapeCsv wraps in quotes, replacing the raw text from start onward.
			if (values != null) {
				int start = detailsLine.length();
				values.forEach(detailValue -> {
					// Written as it is: a phone number keeps its leading "0" or "+".
					String detail = detailValue.getValue();
					detailsLine.append(detail);
					detailsLine.append(";");
				});
				if (detailsLine.length() - 1 >= 0 && String.valueOf(detailsLine.charAt(detailsLine.length() - 1)).equals(";")) {
					detailsLine.deleteCharAt(detailsLine.length() - 1);
				}
				detailsLine.replace(start, detailsLine.length(), escapeCsv(detailsLine.substring(start)));
			}
			// A code the contact lacks leaves an empty cell.
			detailsLine.append(",");
		}
	}

	/**
	 * Example: He said "hi", ok contains a comma, so inner quotes are doubled and the whole is
	 * wrapped, giving "He said ""hi"", ok". A value without a comma, CR or LF is returned
	 * unchanged, quotes included.
	 */
	private static String escapeCsv(String value) {
		if (value.contains(",") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * Adds each detail code of the contact unless it is already in the list, keeping first-seen
	 * order across all contacts.
	 */
	private static void addDetailHeaders(ContactInfo contactInfo, List<String> headerList) {
		List<ContactInfo.Detail> details = new ArrayList<>(contactInfo.getUserDetails());
		details.addAll(contactInfo.getCustomDetails());
		List<DetailValue> userDetails = TypeConstantsRT.getDetails(details, contactInfo, true);
		userDetails.forEach(detailValue -> {
			String header = detailValue.getCode();
			if (!headerList.contains(header)) {
				headerList.add(header);
			}
		});
	}

}
