/*
 * Shows one matching chat message in the search results. A header line holds the session name and
 * the message time, and a lazily created second line holds a message excerpt prefixed by the
 * sender's name; the search text is passed to the base class's styled text helper for both.
 * Pressing the cell looks up the message's session through the client connector and posts
 * OPEN_SESSION carrying both the session and the message. compareTo orders cells by message
 * timestamp, and update rewrites the existing nodes from a new SearchObject instead of rebuilding
 * them.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.views;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.tabs.searchwithtextflow.search.ISearchSelectionItem;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchBaseViewWithTextFlow;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchObject;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SearchMessageInfoCellView extends SearchBaseViewWithTextFlow implements Comparable<SearchObject>
{
  private final HBox headerLine;
  private final TextFlow titleTextArea;
  private VBox secondLine;
  private final int LEFT_PADDING = 15;
  private TextFlow messageTextArea;
  private Label fx_lbMessageTime;
  
  public SearchMessageInfoCellView(ISearchSelectionItem iSearchSelectionItem, SearchObject searchObject)
  {
    super(searchObject, iSearchSelectionItem, "transparent");
    addMousePressedEvent(mouseEvent ->
    {
      // Consumes the press so it does not reach parent handlers. The handler reads
      // this.searchObject, so after update it uses the new item, which must be a MessageInfo or
      // the cast throws.
      mouseEvent.consume();
      MessageInfo m = (MessageInfo)this.searchObject.getItem();
      SessionInfo sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSessionInfo(m.getSessionId());
      ClientSingleton.toLog(this.getClass().getSimpleName(), "searchInSessions messageInfo=" + m + " date=" + ClientSingleton.getInstance().getDateTimeString(m.getTime()) + " messageInfo.getSessionId()=" + m.getSessionId() + " sessionInfo=" + sessionInfo);
      // The payload is keyed by the strings "sessionInfo" and "messageInfo", and receivers of
      // OPEN_SESSION must read the same keys.
      Map<String, Object> arg = new HashMap<>();
      arg.put("sessionInfo", sessionInfo);
      arg.put("messageInfo", m);
      ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, arg);
    });
    setItemStyle("transparent");
    
    headerLine = new HBox();
    headerLine.prefWidthProperty().bind(widthProperty());
    addChild(headerLine);
        
    HBox hBox = new HBox();
    hBox.setAlignment(Pos.CENTER_LEFT);
    // The inner box tracks the header line's width, so Hgrow on the title can push the time label
    // to the right edge.
    hBox.prefWidthProperty().bind(headerLine.widthProperty());
    
    headerLine.setAlignment(Pos.CENTER_LEFT);
    // The returned TextFlow is kept in a field so update can replace its content later.
    titleTextArea = addStyledTextArea(hBox, searchObject.getSessionName(), iSearchSelectionItem.getInputText(), 14);
    HBox.setHgrow(titleTextArea, Priority.ALWAYS);
    hBox.getChildren().add(getMessageTimeLabel());
    headerLine.getChildren().add(hBox);
    setPadding(new Insets(5, 0, 5, 0));
    headerLine.setPadding(new Insets(5, 0, 5, 30));
    addMessageTextArea();
  }
  
  private Label getMessageTimeLabel()
  {
    // Builds a new label on each call and stores it in the field that update writes to, so it is
    // called once, from the constructor.
    fx_lbMessageTime = new Label(searchObject.getMessageTime());
    fx_lbMessageTime.setStyle("-fx-font-size: 12" +
    Theme.getFontResolution() + 
        ";-fx-line-height: 1.19;" +
        "-fx-text-fill: " + MyStyledTextArea.getFontColor() + ";" +            
        "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");
    fx_lbMessageTime.setAlignment(Pos.CENTER_LEFT);
    HBox.setMargin(fx_lbMessageTime, new Insets(0, 5, 0, 0));
    
    return fx_lbMessageTime;
  }
  private void addMessageTextArea()
  {
    
    messageTextArea = addStyledTextArea(getSecondLine(), getMessageContent(), iSearchSelectionItem.getInputText(), Constants.colorForSmallFont, 12);
    addSenderName();
  }
  
  private void addSenderName()
  {
    // The sender name must not be null because isEmpty is called on it; an empty name adds
    // nothing.
    final String senderName = searchObject.getSenderName();
    if(!senderName.isEmpty())
    {
      Text text = new Text(senderName + ":");
      ClientSingleton.getInstance().setStyledTextControl(text, false, MyStyledTextArea.getFontColor(), 12, false);
      // Index 0 places "Name:" ahead of the message text in the same flow.
      messageTextArea.getChildren().add(0, text);
    }
  }
  private String getMessageContent()
  {
    final String searchString = iSearchSelectionItem.getInputText();
    String messageText = searchObject.getMessageContent();
    // Messages of up to 120 characters are shown whole; longer ones are cut around the first
    // case-insensitive match of the search text.
    int maxMessageSize = 120;
    if(messageText.length() > maxMessageSize)
    {
      int foundIndex = messageText.toLowerCase().indexOf(searchString.toLowerCase());
      // With a 300-character message and a 3-character query, a match at 10 (or no match, index
      // -1) is below 117, so the first 120 characters plus "..." are shown.
      if(foundIndex < maxMessageSize - searchString.length()) // match is near the beginning
      {
        messageText = messageText.substring(0, maxMessageSize) + "...";
      }
      else
      {
        // Otherwise the window starts 50 characters before the match, so a match at 200 gives
        // 150..270. A match at 280 gives an end of 350, past the text, so the window moves to the
        // last 120 characters, 180..300.
        int startIndex = foundIndex - 50;
        int endIndex = startIndex + maxMessageSize;
        if(endIndex > messageText.length() - 1)
        {
          startIndex = messageText.length() - maxMessageSize;
          endIndex = messageText.length();
        }
        messageText = "..." + messageText.substring(startIndex, endIndex) + "...";
      }
    }
    return messageText;
  }
  
  private VBox getSecondLine()
  {
    // Created on first use and bound to this cell's preferred width; dispose unbinds it only if it
    // exists.
    if(secondLine == null)
    {
      secondLine = new VBox();
      secondLine.prefWidthProperty().bind(prefWidthProperty());
      addChild(secondLine);
      secondLine.setPadding(new Insets(0, 0, 0, 30));
    }
    return secondLine;
  }
  @Override
  public void setItemStyle(String color)
  {
    setStyle(getStyle(color));
  }
  @Override
  public int compareTo(SearchObject o)
  {
    // Both items must be MessageInfo; the result is ascending by getTime, so earlier messages sort
    // first.
    MessageInfo o1 = (MessageInfo)searchObject.getItem();
    MessageInfo o2 = (MessageInfo)o.getItem();
    return Long.compare(o1.getTime(), o2.getTime());
  };
  @Override
  public void dispose()
  {
    // Removes the width bindings made in the constructor and in getSecondLine before the base
    // class disposes.
    headerLine.prefWidthProperty().unbind();
    if(secondLine != null) secondLine.prefWidthProperty().unbind();
    super.dispose();
  }
  @Override
  public void update(SearchObject searchObject)
  {
    this.searchObject = searchObject;
    setContentToStyledTextArea(titleTextArea, searchObject.getSessionName(), 14);
    fx_lbMessageTime.setText(searchObject.getMessageTime());
    // The excerpt is recomputed against the current search text, so a changed query can move the
    // window.
    setContentToStyledTextArea(messageTextArea, getMessageContent(), Constants.colorForSmallFont, 12);
    addSenderName();
    // setManaged(false) takes the cell out of its parent's layout management, and requestLayout
    // then asks for a new layout pass.
    setManaged(false);
    requestLayout();
    setItemStyle("transparent");
  }
}
