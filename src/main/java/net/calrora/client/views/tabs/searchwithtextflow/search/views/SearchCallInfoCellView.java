/*
 * Renders one message or call search result as a stacked cell with three parts: an optional
 * session-name row holding a direction arrow and a time label, a header row with the highlighted
 * title, and an optional row below with the call activity's subject and comment. The constructor
 * builds each part once. update() swaps in a new SearchObject, reuses the same TextFlow nodes, and
 * adds or detaches rows depending on which fields are present. Pressing the cell looks up the
 * message's session and broadcasts OPEN_SESSION with both objects. Items are cast to MessageInfo,
 * so every SearchObject given here must wrap one.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.views;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.tabs.searchwithtextflow.search.ISearchSelectionItem;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchBaseViewWithTextFlow;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchObject;

import smile.cti.client.Activity;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SearchCallInfoCellView extends SearchBaseViewWithTextFlow implements Comparable<SearchObject> {

  private Label fx_lbMessageTime;
  private final HBox headerLine;
  private HBox zeroBox;
  private VBox secondLine;
  private final int LEFT_PADDING = 15;
  private TextFlow activityTextArea;
  private TextFlow titleTextArea;
  private TextFlow sessionNameTextArea;

  public SearchCallInfoCellView(ISearchSelectionItem iSearchSelectionItem, final SearchObject searchObject) {
    super(searchObject, iSearchSelectionItem, "transparent");
    // The handler reads this.searchObject when the press happens, not the constructor argument, so
    // after update() it opens the current item's session.
    addMousePressedEvent(mouseEvent -> {
      MessageInfo messageInfo = (MessageInfo) this.searchObject.getItem();
      final SessionInfo sessionInfo = ClientSingleton.getInstance().getClientConnector().get()
              .getSessionInfo(messageInfo.getSessionId());
      final Map<String, Object> data = new HashMap<>();
      data.put("sessionInfo", sessionInfo);
      data.put("messageInfo", messageInfo);
      ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
    });

    setItemStyle("transparent");
    // The session-name row also carries the time label, so without a session name fx_lbMessageTime
    // stays null.
    if (searchObject.getSessionName() != null) {
      addSessionNameLine(iSearchSelectionItem.getInputText());
    }

    headerLine = new HBox();
    headerLine.prefWidthProperty().bind(widthProperty());
    addChild(headerLine);

    setPadding(new Insets(10, 0, 5, 0));
    // 2 * LEFT_PADDING is 30 px, the same indent as the session row and the activity row, so the
    // text columns line up.
    headerLine.setPadding(new Insets(5, 0, 5, 2 * LEFT_PADDING));
    headerLine.setAlignment(Pos.CENTER_LEFT);
    // getTitleBox binds to headerLine's width, so headerLine must already exist at this point.
    getTitleBox(iSearchSelectionItem);
    setCallActivityData();
  }

  private void addSessionNameLine(String inputText) {
    zeroBox = new HBox();
    zeroBox.prefWidthProperty().bind(widthProperty());
    zeroBox.setAlignment(Pos.CENTER_LEFT);
    zeroBox.setPadding(new Insets(0, 0, 0, 2 * LEFT_PADDING));
    final ImageView arrowPane = getArrowPane();

    HBox.setMargin(arrowPane, new Insets(0, 10, 0, 0));
    // The arrow goes in at index 0. update() relies on that index when it casts child 0 back to an
    // ImageView.
    zeroBox.getChildren().add(0, arrowPane);
    sessionNameTextArea = addStyledTextArea(zeroBox, searchObject.getSessionName(), inputText, 14);
    HBox.setHgrow(sessionNameTextArea, Priority.ALWAYS);
    zeroBox.getChildren().add(getMessageTimeLabel());
    // Inserting at index 0 puts the session row above the header row, even though it is built
    // first.
    addChild(0, zeroBox);
  }

  private void getTitleBox(ISearchSelectionItem iSearchSelectionItem) {
    final HBox hBox = new HBox();
    hBox.setAlignment(Pos.CENTER_LEFT);
    hBox.prefWidthProperty().bind(headerLine.widthProperty());
    StackPane.setAlignment(hBox, Pos.CENTER_LEFT);
    titleTextArea = addStyledTextArea(hBox, searchObject.getTitle(), iSearchSelectionItem.getInputText(), Constants.colorForSmallFont, 12);
    HBox.setHgrow(titleTextArea, Priority.ALWAYS);
    headerLine.getChildren().add(hBox);
  }

  private Label getMessageTimeLabel() {
    fx_lbMessageTime = new Label(searchObject.getMessageTime());
    fx_lbMessageTime.setStyle("-fx-font-size: " + 12 + Theme.getFontResolution() + ";"
            + "-fx-line-height: 1.19;"
            + "-fx-text-fill: " + MyStyledTextArea.getFontColor() + ";"
            + "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");
    // The minimum width is about 5 px per character. For example, "12:34" gives 25 px, which keeps
    // the label from being squeezed out by the session-name area that grows to fill the row.
    fx_lbMessageTime.setMinWidth(searchObject.getMessageTime().length() * 5);
    fx_lbMessageTime.setAlignment(Pos.CENTER_RIGHT);
    HBox.setMargin(fx_lbMessageTime, new Insets(0, 10, 0, 0));
    return fx_lbMessageTime;
  }

  private ImageView getArrowPane() {
    ImageView imageView = new ImageView();
    imageView.setFitWidth(13);
    imageView.setFitHeight(10);
    imageView.setPickOnBounds(true);
    imageView.setPreserveRatio(true);
    // ClientSingleton picks the arrow image from the MessageInfo.
    ClientSingleton.getInstance().setArrowPngName(imageView, (MessageInfo) searchObject.getItem());
    return imageView;
  }

  private void setCallActivityData() {
    final MessageInfo messageInfo = (MessageInfo) searchObject.getItem();
    final String inputText = iSearchSelectionItem.getInputText();
    Activity activity = messageInfo.getActivity();
    if (activity != null) {
      // Missing values count as empty strings. Both values are lowercased before they are shown.
      String subject = activity.getSubject() == null ? "" : activity.getSubject().toLowerCase();
      String comment = activity.getComment() == null ? "" : activity.getComment().toLowerCase();

      // The activity row is shown only when the subject or the comment has text.
      if (!subject.isEmpty() || !comment.isEmpty()) {
        // The format is label1, a space, the subject, then a newline, then label2 and the comment.
        // The newline is always added. For example, a subject of "follow up" with no comment gives
        // "<label1> follow up\n".
        String actContent = subject.isEmpty() ? "" : ClientSingleton.getInstance().getString("call_subject_label1") + " " + subject;
        actContent += '\n';
        actContent += comment.isEmpty() ? "" : ClientSingleton.getInstance().getString("call_subject_label2") + " " + comment;
        // The first time, the area is created, which also creates the second row. Later calls
        // refill the same area and attach it again if an earlier update removed it.
        if (activityTextArea == null) {
          activityTextArea = addStyledTextArea(getSecondLine(), actContent, inputText, Constants.colorForSmallFont, 12);
        } else {
          setContentToStyledTextArea(activityTextArea, actContent, Constants.colorForSmallFont, 12);
          if (!getSecondLine().getChildren().contains(activityTextArea)) {
            getSecondLine().getChildren().add(activityTextArea);
          }
        }
      } else if (activityTextArea != null) {
        // Only the text area is detached. The secondLine VBox stays in the cell.
        getSecondLine().getChildren().remove(activityTextArea);
      }
    } else if (activityTextArea != null) {
      getSecondLine().getChildren().remove(activityTextArea);
    }
  }

  /**
   * Created lazily and appended on first use, so a cell whose message has no activity never gets
   * this row.
   */
  private VBox getSecondLine() {
    if (secondLine == null) {
      secondLine = new VBox();
      secondLine.prefWidthProperty().bind(prefWidthProperty());
      addChild(secondLine);
      secondLine.setPadding(new Insets(0, 0, 5, 2 * LEFT_PADDING));
    }
    return secondLine;
  }

  @Override
  public void setItemStyle(String backGroundColor) {
    setStyle(getStyle(backGroundColor));
  }

  @Override
  public int compareTo(SearchObject searchObject2) {
    MessageInfo messageInfo = (MessageInfo) searchObject.getItem();

    MessageInfo messageInfo2 = (MessageInfo) searchObject2.getItem();

    return Long.compare(messageInfo.getTime(), messageInfo2.getTime());
  }

  @Override
  public void dispose() {
    // Removes the width bindings made in this class before the base class disposes of the rest.
    headerLine.prefWidthProperty().unbind();
    if (secondLine != null) {
      secondLine.prefWidthProperty().unbind();
    }
    if (zeroBox != null) {
      zeroBox.prefWidthProperty().unbind();
    }

    super.dispose();
  }

  @Override
  public void update(SearchObject searchObject) {
    // The field must be replaced first, because setCallActivityData and the press handler read it.
    this.searchObject = searchObject;
    setCallActivityData();
    setContentToStyledTextArea(titleTextArea, searchObject.getTitle(), Constants.colorForSmallFont, 12);
    // the time label only exists once the session name line has been built
    if (fx_lbMessageTime != null) {
      fx_lbMessageTime.setText(searchObject.getMessageTime());
      fx_lbMessageTime.setMinWidth(searchObject.getMessageTime().length() * 5);
    }
    if (searchObject.getSessionName() != null) {
      // A cell built without a session name gets its session row here, the first time an update
      // brings one.
      if (zeroBox == null) {
        addSessionNameLine(iSearchSelectionItem.getInputText());
      } else {
        setContentToStyledTextArea(sessionNameTextArea, searchObject.getSessionName(), 14);
        // Child 0 is the arrow ImageView inserted by addSessionNameLine. Its image is refreshed
        // for the new message.
        ClientSingleton.getInstance().setArrowPngName((ImageView) zeroBox.getChildren().get(0), (MessageInfo) searchObject.getItem());
        if (!hasChild(zeroBox)) {
          addChild(0, zeroBox);
        }
      }
    } else if (zeroBox != null) {
      // Detaches the whole row, including the time label. fx_lbMessageTime keeps its reference, so
      // later updates still set its text.
      removeChild(zeroBox);
    }
    setItemStyle("transparent");
  }
}
