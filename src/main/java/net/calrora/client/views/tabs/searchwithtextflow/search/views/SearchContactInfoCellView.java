/*
 * Renders a contact search result as a cell. The top row holds a presence-state icon and the
 * highlighted contact name. A lazily created second row lists the extension, phone number and
 * detail values that match the typed search text. Hovering adds video and audio call buttons
 * according to what the contact can do, and leaving removes them. Pressing the cell broadcasts
 * OPEN_SESSION with the contact. update() swaps in a new SearchObject and recomputes the state,
 * the title and the detail rows, reusing or detaching the existing TextFlows. Sorting puts names
 * whose first character is outside the Latin test before the others, then compares them with a
 * primary-strength Collator.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.views;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;
import net.calrora.client.views.tabs.searchwithtextflow.search.ISearchSelectionItem;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchBaseViewWithTextFlow;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchObject;

import smile.cti.client.ContactInfo;

public class SearchContactInfoCellView extends SearchBaseViewWithTextFlow implements Comparable<SearchObject> {

  private final HBox mainPane = new HBox();
  private final HBox headerLine = new HBox();
  private final TextFlow titleTextArea;

  private VBox secondLine;
  private final StatesPane statesPane;
  private TextFlow extensionTextArea;
  private TextFlow phoneTextArea;
  private final List<TextFlow> dataListTextArea = new ArrayList<>();
  private CallViewButton videoCallImageButton;
  private CallViewButton audioCallImageButton;
  /**
   * Capabilities are checked on each enter, so after update() the buttons follow the current
   * contact. They are appended after headerLine, at the right end of mainPane.
   */
  private final EventHandler<MouseEvent> mouseEnteredEvent = mouseEvent -> {
    ContactInfo contactInfo = (ContactInfo) searchObject.getItem();
    if (contactInfo.canReceiveVideoCalls()) {
      if (!mainPane.getChildren().contains(videoCallImageButton)) {
        mainPane.getChildren().add(videoCallImageButton);
      }
    } else {
      mainPane.getChildren().remove(videoCallImageButton);
    }
    if (contactInfo.canMakeCalls()) {
      if (!mainPane.getChildren().contains(audioCallImageButton)) {
        mainPane.getChildren().add(audioCallImageButton);
      }
    } else {
      mainPane.getChildren().remove(audioCallImageButton);
    }
  };
  private final EventHandler<MouseEvent> mouseExitedEvent = mouseEvent -> {
    // List.remove does nothing for a button that is not present, so exiting is harmless when no
    // buttons were shown.
    mainPane.getChildren().remove(videoCallImageButton);
    mainPane.getChildren().remove(audioCallImageButton);
  };
  private final Collator usCollator;

  public SearchContactInfoCellView(ISearchSelectionItem iSearchSelectionItem, final SearchObject searchObject) {
    super(searchObject, iSearchSelectionItem, "transparent");
    // Uses the default-locale Collator. Its strength is set in compareTo.
    usCollator = Collator.getInstance();
    addMousePressedEvent(event -> {
      ContactInfo contactInfo = (ContactInfo) this.searchObject.getItem();
      final Map<String, Object> data = new HashMap<>();
      data.put("contactInfo", contactInfo);
      ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
    });
    audioCallImageButton = new CallViewButton("tab/tab_audio_call.png", event -> {
      AudioCaller.makeCall((ContactInfo) this.searchObject.getItem());
      // The event is consumed so the button click does not travel further up the scene graph.
      event.consume();
    });
    videoCallImageButton = new CallViewButton("tab/tab_video_call.png", event -> {
      final ContactInfo userInfo = (ContactInfo) this.searchObject.getItem();
      ClientSingleton.getInstance().getClientConnector().get().makeVideoCall(userInfo);
      event.consume();
    });
    setItemStyle("transparent");

    final ContactInfo contactInfo = (ContactInfo) searchObject.getItem();
    // Keeps the top row at least 27 px tall.
    mainPane.setMinHeight(27);
    mainPane.setAlignment(Pos.CENTER_LEFT);
    addChild(mainPane);
    mainPane.prefWidthProperty().bind(prefWidthProperty());
    mainPane.getChildren().add(headerLine);

    headerLine.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(headerLine, Priority.ALWAYS);
    headerLine.setPadding(new Insets(0, 0, 0, 10));

    statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);
    statesPane.setState(contactInfo.getState());
    headerLine.getChildren().add(statesPane);

    // The title is ContactInfo.toString(), the same string that compareTo sorts on.
    titleTextArea = addStyledTextArea(headerLine, searchObject.getItem().toString(), iSearchSelectionItem.getInputText(), 14);

    HBox.setMargin(titleTextArea, new Insets(5, 10, 0, 10));
    HBox.setHgrow(headerLine, Priority.ALWAYS);
    setPadding(new Insets(5, 0, 5, 0));
    // The detail rows are built after mainPane is added, so the second row sits beneath it.
    checkDetails((ContactInfo) searchObject.getItem());
    addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEnteredEvent);
    addEventHandler(MouseEvent.MOUSE_EXITED, mouseExitedEvent);
  }

  @SuppressWarnings("Duplicates")
  private void checkDetails(final ContactInfo contactInfo) {
    String inputText = iSearchSelectionItem.getInputText();
    Pair<String, String> ext = addExtension(contactInfo, inputText);
    // The user details and custom details are copied into a new list, so addAll does not touch the
    // contact's own lists.
    final List<ContactInfo.Detail> detailList = new ArrayList<>(contactInfo.getUserDetails());
    detailList.addAll(contactInfo.getCustomDetails());
    addDetailPane(contactInfo, detailList, inputText, ext);
  }

  private Pair<String, String> addExtension(ContactInfo contactInfo, String inputText) {
    // The "extension" property is tried first. "ext" is used only when that is missing or empty. A
    // non-String value would make the cast throw ClassCastException.
    Optional<?> optional = Optional.ofNullable(contactInfo.getProperty("extension"));
    String ntNumber = "";
    String number = contactInfo.getNumber();
    if (number != null) {
      // The number is kept only if it differs from the contact's user ID and contains the search
      // text. This match is case-sensitive. For example, number "5551234" with input "123" keeps
      // "5551234", while input "999" leaves "".
      if (!ClientSingleton.getInstance().getUserID(contactInfo).equals(number)) {
        if (number.contains(inputText)) {
          ntNumber = number;
        }

      }
    }

    String extension = "";
    if (optional.isPresent()) {
      extension = (String) optional.get();
    }
    if (extension.isEmpty()) {
      optional = Optional.ofNullable(contactInfo.getProperty("ext"));
      if (optional.isPresent()) {
        extension = (String) optional.get();
      }
    }
    // The extension row is shown only when the extension contains the search text. A non-matching
    // extension detaches an existing row.
    if (!extension.isEmpty()) {
      if (extension.contains(inputText)) {
        String extensionText = ClientSingleton.getInstance().getString("tab_menu_extension") + " : " + extension;
        if (extensionTextArea == null) {
          extensionTextArea = addStyledTextArea(getSecondLine(),
                  extensionText,
                  inputText, Constants.colorForSmallFont, 12);

        } else {
          setContentToStyledTextArea(extensionTextArea, extensionText, Constants.colorForSmallFont, 12);
          if (!getSecondLine().getChildren().contains(extensionTextArea)) {
            getSecondLine().getChildren().add(extensionTextArea);
          }
        }
      } else {
        if (extensionTextArea != null) {
          getSecondLine().getChildren().remove(extensionTextArea);
        }
      }
    }
    // The phone row needs a non-user contact, a matching number, and a non-empty extension that is
    // different from the number. For example, extension "101", number "5551010" and input "10"
    // show both rows.
    if (!contactInfo.isUser() && !ntNumber.isEmpty() && !extension.isEmpty() && !extension.equals(ntNumber)) {
      String phoneText = ClientSingleton.getInstance().getString("Phone") + " : " + ntNumber;
      if (phoneTextArea == null) {
        phoneTextArea = addStyledTextArea(getSecondLine(), phoneText,
                inputText, Constants.colorForSmallFont, 12);
      } else {
        setContentToStyledTextArea(phoneTextArea, phoneText, Constants.colorForSmallFont, 12);
        if (!getSecondLine().getChildren().contains(phoneTextArea)) {
          getSecondLine().getChildren().add(phoneTextArea);
        }
      }
    } else {
      if (phoneTextArea != null) {
        getSecondLine().getChildren().remove(phoneTextArea);
      }
    }
    // The key is the extension and the value is the kept number. Either may be empty.
    // addDetailPane uses them to skip repeated values.
    return new Pair<>(extension, ntNumber);
  }

  private void addDetailPane(ContactInfo contactInfo, List<ContactInfo.Detail> details, String inputText, Pair<String, String> ext) {
    // Earlier detail rows are detached and forgotten on every call, so repeated updates do not
    // pile up rows.
    for (TextFlow textFlow : dataListTextArea) {
      getSecondLine().getChildren().remove(textFlow);
    }
    dataListTextArea.clear();

    List<DetailValue> detailValues = TypeConstantsRT.getDetails(details, contactInfo);
    detailValues.forEach(detailValue -> {
      String value = detailValue.getValue();
      if (value != null && !value.isEmpty()) {
        String lowerValue = value.toLowerCase();
        // Detail values match case-insensitively, unlike the extension and number checks.
        boolean showNumber = lowerValue.contains(inputText.toLowerCase());
        // Only when both the extension and the number are known is a detail equal to either one
        // hidden. For example, with extension "101" and number "5551010", a detail value "101" is
        // not shown again.
        if (!ext.getKey().isEmpty() && !ext.getValue().isEmpty()) {
          if (lowerValue.equals(ext.getKey()) || lowerValue.equals(ext.getValue())) {
            showNumber = false;
          }
        }
        if (showNumber) {
          dataListTextArea.add(addStyledTextArea(getSecondLine(),
                  detailValue.getLabel() + " : " + detailValue.getValue(),
                  inputText, Constants.colorForSmallFont, 12));
        }
      }
    });
  }

  private VBox getSecondLine() {
    if (secondLine == null) {
      secondLine = new VBox();
      secondLine.prefWidthProperty().bind(prefWidthProperty());
      addChild(secondLine);
      // 30 px matches the indent used for the second row in the call cell.
      secondLine.setPadding(new Insets(0, 0, 5, 30));
    }
    return secondLine;
  }

  @Override
  public void setItemStyle(String backGroundColor) {
    final String style = getStyle(backGroundColor);
    setStyle(style);
  }

  private boolean isLatin(String text) {
    // Only the first character counts. It passes if it is an ASCII letter or falls in '!'..'9',
    // which covers digits and many punctuation marks. An empty string makes charAt(0) throw
    // StringIndexOutOfBoundsException.
    char c = text.charAt(0);
    return (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '!' || c > '9') ? false : true;
  }

  @Override
  public int compareTo(SearchObject searchObject2) {
    ContactInfo contactInfo = (ContactInfo) searchObject.getItem();

    ContactInfo contactInfo2 = (ContactInfo) searchObject2.getItem();
    // PRIMARY strength compares base letters only, so case and accent differences are ignored.
    usCollator.setStrength(Collator.PRIMARY);
    // For example, "Anna" against "Борис" returns 1, so the Cyrillic name sorts first.
    if (isLatin(contactInfo.toString()) && !isLatin(contactInfo2.toString())) {

      return 1;
    }
    if (!isLatin(contactInfo.toString()) && isLatin(contactInfo2.toString())) {
      return -1;
    }
    return usCollator.compare(contactInfo.toString(), contactInfo2.toString());
  }

  @Override
  public void dispose() {
    headerLine.prefWidthProperty().unbind();
    if (secondLine != null) {
      secondLine.prefWidthProperty().unbind();
    }
    // Removes the hover handlers and the second row's binding before the base class disposes of
    // the rest.
    removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEnteredEvent);
    removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExitedEvent);
    super.dispose();
  }

  @Override
  public void update(SearchObject searchObject) {
    // The field is set first, because the hover, press and call-button handlers all read
    // this.searchObject.
    this.searchObject = searchObject;
    statesPane.setState(((ContactInfo) searchObject.getItem()).getState());
    setContentToStyledTextArea(titleTextArea, searchObject.getItem().toString(), 14);
    checkDetails((ContactInfo) searchObject.getItem());
    setItemStyle("transparent");
  }
}
