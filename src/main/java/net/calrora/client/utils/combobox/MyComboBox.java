/*
 * Builds a compact drop-down control from a horizontal box that holds an arrow image and a text
 * label. The item list itself lives in a MyContextMenu obtained from getInstance(true). Pressing
 * either child toggles the menu and swaps the box between a flat style and a shadowed style, and
 * entering or leaving the children switches the cursor and style. Selections come back through the
 * IMenuActionListener callbacks: actionPerformed copies the menu's selected item into the label
 * and hides the menu, and dropDownHided restores the flat style.
 */
package net.calrora.client.utils.combobox;

import java.util.List;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.contextmenu.IMenuActionListener;
import net.calrora.client.utils.contextmenu.MyContextMenu;

public class MyComboBox extends HBox implements IMenuActionListener {

	/**
	 * Holds the items, the selection and the show/hide state; every selection getter and setter
	 * here delegates to it.
	 */
	private final MyContextMenu myContextMenu;
	/**
	 * Shows the current selection's text; it is created in initComponents, so it exists once the
	 * constructor returns.
	 */
	private Label checkMenuLabel;

	/**
	 * Differs from FOCUSED_STYLE only by the drop shadow, so switching between the two changes
	 * nothing but the highlight.
	 */
	private final String NOT_FOCUSED_STYLE = "-fx-border-radius: 10 10 10 10;-fx-background-radius: 10 10 10 10;" +
			"-fx-background-insets: 0 0 0 0;-fx-background-color:#f3f4f7;";
	private final String FOCUSED_STYLE = "-fx-border-radius: 10 10 10 10;-fx-background-radius: 10 10 10 10;" +
			"-fx-background-insets: 0 0 0 0;-fx-background-color:#f3f4f7;-fx-effect: dropshadow(three-pass-box, #656a7c, 4, 0, 0, 0);";

	//----------------------------------------------------------------------------------------------------------

	public MyComboBox() {
		// Height is both preferred and capped at 20 to keep the box one line tall, and children
		// are left-aligned with 5 px of side padding.
		setPrefWidth(90);
		setPrefHeight(20);
		setMaxHeight(20);
		setAlignment(Pos.CENTER_LEFT);
		setPadding( new Insets( 0, 5, 0, 5 ) );
		// Runs before myContextMenu is assigned; this works because the handlers built there read
		// the field only when a mouse event fires, which is after construction.
		initComponents();

		myContextMenu = MyContextMenu.getInstance(true);

		setStyle( NOT_FOCUSED_STYLE );
	}

	//----------------------------------------------------------------------------------------------------------

	public void setCheckMenuLabel( String text ){
		// Does nothing if the label is missing; otherwise it updates the label text and the menu
		// selection together.
		if( checkMenuLabel != null ){
			checkMenuLabel.setText( text );
			if( myContextMenu != null ){
				myContextMenu.setSelectedItem( text );
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------

	public void setComboBoxStyle( String style ){
		// Replaces the whole inline style; the next hover, press or dropDownHided call overwrites
		// it with one of the two built-in styles.
		setStyle( style );
	}

	//----------------------------------------------------------------------------------------------------------

	public int getSelectedIndex(){
		return myContextMenu.getSelectedIndex();
	}

	//----------------------------------------------------------------------------------------------------------

	public Object getSelectedItem(){
		return myContextMenu.getSelectedItem();
	}

	//----------------------------------------------------------------------------------------------------------

	public void setSelectedItem( Object title ){
		// The menu is updated first, so a null title has already reached the menu when toString
		// throws a NullPointerException on the next line.
		myContextMenu.setSelectedItem( title );
		checkMenuLabel.setText( title.toString() );
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * add menu item such as JMenuItem
	 * @param title
	 * @param eventHandler
	 */
	public void addMenuItem( Object title, EventHandler eventHandler ){
		addMenuItem( title, eventHandler, null );
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * add menu item such as JMenuItem
	 * @param title
	 * @param actionListener
	 */
	public void addMenuItem( Object title, IMenuActionListener actionListener ){
		addMenuItem( title, null, actionListener );
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * add menu item such as JCheckBoxMenu Item
	 * @param title
	 * @param eventHandler
	 * @param actionListener
	 */
	public void addMenuItem( Object title, EventHandler eventHandler, IMenuActionListener actionListener ){
		// Both convenience overloads end here, passing null for the handler or listener they omit.
		myContextMenu.addMenuItem( title, eventHandler, actionListener );
	}

	//----------------------------------------------------------------------------------------------------------

	public void addItemsList( List<?> items ){
		// Passes this box as the listener, so picking one of these items reaches actionPerformed
		// and updates the label.
		myContextMenu.addItemsList( items, this );
	}

	//----------------------------------------------------------------------------------------------------------

	private void initComponents(){

		// Shared by the arrow and the label: a press while the menu is open hides it and drops the
		// shadow; otherwise the shadow is applied and the menu is shown anchored to this box.
		EventHandler<MouseEvent> mouseEventHandler = event -> {
			if( myContextMenu.isShowing() ){
				myContextMenu.hide();
				setStyle( NOT_FOCUSED_STYLE );
			} else {
				setStyle( FOCUSED_STYLE );
				myContextMenu.show( this );
			}
		};

		EventHandler<MouseEvent> mouseEntered = event -> {
			((Node)event.getSource()).setCursor( Cursor.HAND );
			setStyle( FOCUSED_STYLE );
		};

		// While the menu is showing, leaving the control keeps the hand cursor and the shadow;
		// dropDownHided clears the shadow later.
		EventHandler<MouseEvent> mouseExited = event -> {
			if( !myContextMenu.isShowing() ){
				((Node)event.getSource()).setCursor( Cursor.DEFAULT );
				setStyle( NOT_FOCUSED_STYLE );
			}
		};

		HBox imageHBox = new HBox();
		imageHBox.setMaxHeight(20);
		imageHBox.setMaxWidth(20);
		imageHBox.setAlignment( Pos.CENTER );

		ImageView imageView = new ImageView();
		imageView.setStyle( "-fx-background-color: white" );
		// The arrow is scaled to 10 by 6 px; if the PNG cannot be loaded, the Optional is empty
		// and the view stays without an image.
		imageView.setFitWidth( 10);
		imageView.setFitHeight( 6);

		final Optional<Image> optionalImage = ClientSingleton.getInstance()
				.getPngImage( "buttons/arrow_down.png" );
		optionalImage.ifPresent( imageView::setImage );

		imageView.addEventHandler( MouseEvent.MOUSE_PRESSED, mouseEventHandler );
		imageView.addEventHandler( MouseEvent.MOUSE_ENTERED, mouseEntered );
		imageView.addEventHandler( MouseEvent.MOUSE_EXITED, mouseExited );

		checkMenuLabel = new Label();
		HBox.setHgrow( checkMenuLabel, Priority.ALWAYS );
		checkMenuLabel.setPadding( new Insets( 0, 0, 0, 5) );
		checkMenuLabel.addEventHandler( MouseEvent.MOUSE_PRESSED, mouseEventHandler );
		checkMenuLabel.addEventHandler( MouseEvent.MOUSE_ENTERED, mouseEntered );
		checkMenuLabel.addEventHandler( MouseEvent.MOUSE_EXITED, mouseExited );
		checkMenuLabel.setMaxHeight( 20 );
		// The 65 px label, its 5 px left padding, the 10 px arrow and the box's 5 px padding on
		// each side add up to the preferred width of 90.
		checkMenuLabel.setMinWidth( 65 );
		checkMenuLabel.setStyle( "-fx-text-fill: #969aae;-fx-font-size: 11px;" );

		getChildren().addAll( imageView, checkMenuLabel );
	}

	//----------------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------------

	@Override
	public void actionPerformed() {
		// Reads the selection back from the menu rather than from a parameter, so the menu must
		// already have recorded the chosen item when it calls this.
		checkMenuLabel.setText( myContextMenu.getSelectedItem().toString() );
		myContextMenu.hide();
	}

	//----------------------------------------------------------------------------------------------------------

	@Override
	public void dropDownHided() {
		// Restores the flat look however the menu was closed, since the press handler resets the
		// style only when it does the hiding itself.
		setStyle( NOT_FOCUSED_STYLE );
	}

	//----------------------------------------------------------------------------------------------------------

}
