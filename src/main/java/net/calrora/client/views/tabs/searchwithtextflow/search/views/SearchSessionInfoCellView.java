/*
 * Shows one matching session in the search results as a row with the session text, taken from
 * SearchObject.toString, and a right-chevron image. Pressing the cell re-fetches the SessionInfo
 * from the client connector by the item's session id. It then posts OPEN_SESSION carrying that
 * SessionInfo under the "sessionInfo" key. Row styling is applied to the inner pane, not to the
 * cell itself, and update rewrites the text in place from a new SearchObject.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.views;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.tabs.searchwithtextflow.search.ISearchSelectionItem;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchBaseViewWithTextFlow;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchObject;

import smile.cti.client.SessionInfo;

public class SearchSessionInfoCellView extends SearchBaseViewWithTextFlow
{
  private HBox sessionInfoPane;
  private TextFlow myStyledTextArea;
  
  public SearchSessionInfoCellView(ISearchSelectionItem iSearchSelectionItem, SearchObject searchObject)
  {
    super(searchObject, iSearchSelectionItem, "transparent");
    setStyle("-fx-background-color: transparent;");
    setPadding(new Insets(0, 0, 5, 0));

    initComponents();
  }
  public SearchObject.ITEM_MODE getType()
  {
    return searchObject.getType();
  }
  @Override
  public String toString()
  {
    return getSessionId();
  }
  /**
   * Returns the item type's enum name, so every cell of the same type gives the same string.
   */
  public String getSessionId()
  {
    return getType().toString();
  }
  
  
  private void initComponents()
  {
    sessionInfoPane = new HBox();
    sessionInfoPane.setAlignment(Pos.CENTER_LEFT);
    sessionInfoPane.setAlignment(Pos.CENTER_LEFT);
    ImageButton fx_ivArrow = new ImageButton();
    fx_ivArrow.setBackgroundColor("transparent");
    fx_ivArrow.setSize(12, 12);
    fx_ivArrow.setImagePath("other/dark_chevron_right.png");
    HBox.setMargin(fx_ivArrow, new Insets(0, 5, 0, 0));
    
    ClientSingleton.getInstance().setMouseCursor(fx_ivArrow);
    

    addMousePressedEvent(mouseEvent ->
    {
      // The item must be a SessionInfo; only its session id is used, and the current record is
      // read from the connector.
      SessionInfo tmpSession = (SessionInfo)searchObject.getItem();
      SessionInfo sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSessionInfo(tmpSession.getSessionId());
      Map<String, Object> arg = new HashMap<>();
      arg.put("sessionInfo", sessionInfo);
      ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, arg);
    });
    // Called only after sessionInfoPane exists, because this class's setItemStyle styles that
    // pane.
    setItemStyle("transparent");
    
    myStyledTextArea = addStyledTextArea(sessionInfoPane, searchObject.toString(), iSearchSelectionItem.getInputText(), 14);
    // The text grows to fill the row, which leaves the chevron at the right end.
    HBox.setHgrow(myStyledTextArea, Priority.ALWAYS);
    
    sessionInfoPane.getChildren().add(fx_ivArrow);
    
    sessionInfoPane.prefWidthProperty().bind(prefWidthProperty());
    sessionInfoPane.setPadding(new Insets(10, 5, 10, 30));
    addChild(sessionInfoPane);
  }
  @Override
  public void setItemStyle(String color)
  {
    final String styles = getStyle(color);
    sessionInfoPane.setStyle(styles);
  }
  @Override
  public void update(SearchObject searchObject)
  {
    this.searchObject = searchObject;
    // Only the text is refreshed; the press handler reads the searchObject field, so it picks up
    // the new item.
    setContentToStyledTextArea(myStyledTextArea, searchObject.toString(), 14);
    setItemStyle("transparent");
  }
}
