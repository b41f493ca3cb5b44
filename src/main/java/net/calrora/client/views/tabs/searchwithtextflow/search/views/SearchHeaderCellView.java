/*
 * Renders a fixed-size section header row in the search results, with a title chosen by its
 * SearchObject's type and an arrow button. A click on the label or on the box around the arrow
 * goes through ClientSingleton.runLater to click. click flips the collapse flag stored on the
 * SearchObject, asks the ISearchSelectionItem to remove or re-add that section's cells, and then
 * toggles the arrow. update swaps in a new SearchObject and refreshes only the title.
 */
package net.calrora.client.views.tabs.searchwithtextflow.search.views;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.views.tabs.searchwithtextflow.search.ISearchSelectionItem;
import net.calrora.client.views.tabs.searchwithtextflow.search.base.SearchObject;

public class SearchHeaderCellView extends HBox
{
  private Label fx_lbTitle;
  private final ISearchSelectionItem iSearchSelectionItem;
  /**
   * Not final because update replaces it; the collapse state and child items live on this object,
   * not on the view.
   */
  private SearchObject searchObject;
  private ArrowImageButton fx_ivArrow;
  
  /**
   * The width and height overrides ignore their argument and return constants, so the header is
   * always measured at 280 by 32.
   */
  public double computeMinWidth(double height) 
  {
      return 280;
  }

  public double computePrefWidth(double height) 
  {
      return 280;
  }

  @Override
  public double computePrefHeight(double width) {
      return  32;
  }


  public SearchHeaderCellView(ISearchSelectionItem iSearchSelectionItem, SearchObject arg_item)
  {
    super();
    this.iSearchSelectionItem = iSearchSelectionItem;    
    searchObject = arg_item;
    setStyle("-fx-background-color: transparent;");
    setPadding(new Insets(5, 0, 0, 12));

    initComponents();
    setTitle();
  }
  public SearchObject.ITEM_MODE getType()
  {
    return searchObject.getType();
  }
  
  private void setTitle()
  {
    String title = "";
    // Each header type maps to a localized string key; any other type, including non-header types,
    // falls through to the calls title.
    if(getType() == SearchObject.ITEM_MODE.CONTACTS_HEADER) title = ClientSingleton.getInstance().getString("contacts_users");
    else if(getType() == SearchObject.ITEM_MODE.EXT_CONTACTS_HEADER) title = ClientSingleton.getInstance().getString("contacts_contacts");
    else if(getType() == SearchObject.ITEM_MODE.SESSIONS_HEADER) title = ClientSingleton.getInstance().getString("tab_sessions");
    else title = ClientSingleton.getInstance().getString("tab_calls");
    fx_lbTitle.setText(title);
  }
  /**
   * The identity hash prefix makes two headers with the same label text still yield different
   * strings.
   */
  public String getTitle() {
    return this.hashCode() + " " + fx_lbTitle.getText();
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
  /**
   * Stores the list as the section's children on the SearchObject; the view keeps no reference to
   * it.
   */
  public void setMemberViewers(List<Object> items)
  {
    searchObject.setChildItems(items);
  }
  
  private void initComponents()
  {
    prefHeight(40);
    minHeight(40);
    maxHeight(40);
    setAlignment(Pos.CENTER_LEFT);
    fx_lbTitle = new Label();
    fx_lbTitle.prefHeight(40);
    Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbTitle);
    fx_lbTitle.setStyle("-fx-font-size: 14" + Theme.getFontResolution());
    getChildren().add(fx_lbTitle);
    
    HBox hBox = new HBox();
    hBox.setAlignment(Pos.CENTER);
    hBox.setPrefWidth(30);
    hBox.setMinWidth(30);
    
    // The arrow's starting state is the negation of the collapse flag, so expanded and collapsed
    // sections start with opposite arrow states.
    fx_ivArrow = new ArrowImageButton(!searchObject.isCollapse());
    HBox.setMargin(fx_ivArrow, new Insets(0, 10, 0, 10));
    fx_ivArrow.setSize(14, 14);
    fx_ivArrow.setBackgroundColor("transparent");

    fx_ivArrow.addMouseEventHandler(event -> {
      fx_ivArrow.makeClick();

    });
    hBox.getChildren().add(fx_ivArrow);
    getChildren().add(hBox);
        
    ClientSingleton.getInstance().setMouseCursor(hBox);
    ClientSingleton.getInstance().setMouseCursor(fx_lbTitle);
    
    // Both the arrow box and the label call makeClick, so either one toggles the section.
    hBox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
      makeClick();
    });
    fx_lbTitle.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
      makeClick();
    });
  }
  
  private void collapse()
  {
    // Reads the current flag and inverts it before storing it; an expanded section (false) becomes
    // true and its cells are removed, and a second click sets false and re-adds them.
    boolean isCollapse = !searchObject.isCollapse();
    ClientSingleton.toLog(this.getClass().getSimpleName(), "collapse isCollapse=" + isCollapse);
    searchObject.setCollapse(isCollapse);
    if(isCollapse) iSearchSelectionItem.removeCells(searchObject);
    else iSearchSelectionItem.addCells(searchObject);
  }
  public void makeClick()
  {
    // Passes click to ClientSingleton.runLater rather than calling it directly from the mouse
    // handler.
    ClientSingleton.getInstance().runLater(this::click);
  }
  public void click()
  {
    // collapse runs first so the SearchObject flag and cell list are updated before the arrow is
    // toggled.
    collapse();
    fx_ivArrow.makeClick();
  }
  public void update(SearchObject searchObject)
  {
    // Only the title is refreshed; the arrow keeps the state it was built with.
    this.searchObject = searchObject;
    setTitle();
  }
}
