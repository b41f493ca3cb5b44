/*
 * Renders a "show more" row of colored text in the search results. Pressing it posts
 * SEARCH_CALLS_EXT for a SHOW_MORE_CALLS_ITEM and SEARCH_SESSIONS_EXT for any other type, so the
 * extended search is requested by notification rather than run here. As in the other search cells,
 * styling goes to the inner pane rather than to the cell.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.views;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.tabs.searchwithtextflow.search.ISearchSelectionItem;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchBaseViewWithTextFlow;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchObject;

public class SearchShowMoreCellView extends SearchBaseViewWithTextFlow
{
  private HBox sessionInfoPane;
  private Text myStyledTextArea;
  
  public SearchShowMoreCellView(ISearchSelectionItem iSearchSelectionItem, SearchObject searchObject)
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
  public String getSessionId()
  {
    return getType().toString();
  }
  
  
  private void initComponents()
  {
    sessionInfoPane = new HBox();
    sessionInfoPane.setAlignment(Pos.CENTER_LEFT);

    addMousePressedEvent(mouseEvent ->
    {
      // Only SHOW_MORE_CALLS_ITEM selects the calls search; every other type, not just the
      // sessions item, falls through to the sessions search.
      ClientSingleton.getInstance().doNotify(getType() == SearchObject.ITEM_MODE.SHOW_MORE_CALLS_ITEM ? 
          Constants.SEARCH_CALLS_EXT : Constants.SEARCH_SESSIONS_EXT);
    });
    setItemStyle("transparent");
    myStyledTextArea = new Text(searchObject.toString());
    // Any failure from setStyledTextFont is rethrown as an unchecked exception, so construction
    // fails instead of showing unstyled text.
    try
    {
      ClientSingleton.getInstance().setStyledTextFont(myStyledTextArea, true, "#0a5ca1", 12);
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
    HBox.setHgrow(myStyledTextArea, Priority.ALWAYS);
    
    sessionInfoPane.getChildren().add(myStyledTextArea);
    
    sessionInfoPane.prefWidthProperty().bind(prefWidthProperty());
    // This margin takes effect only when the pane's parent is a VBox.
    VBox.setMargin(sessionInfoPane, new Insets(5, 0, 0, 0));
    sessionInfoPane.setPadding(new Insets(10, 5, 10, 15));
    addChild(sessionInfoPane);
  }
  @Override
  public void setItemStyle(String color)
  {
    final String styles = getStyle(color);
    sessionInfoPane.setStyle(styles);
  }
}
