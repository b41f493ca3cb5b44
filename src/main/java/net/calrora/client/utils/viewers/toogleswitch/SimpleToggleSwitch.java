package net.calrora.client.utils.viewers.toogleswitch;

import javafx.animation.TranslateTransition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;

/** * A simple switch button */
public class SimpleToggleSwitch extends Pane implements IActionOnRelease{
    private final TranslateTransition transition;
    private final SimpleBooleanProperty selectedThumb = new SimpleBooleanProperty(false,"selectedThumb");
    private final int PADDING=2;
    private Pane thumbArea = new Pane();
    private Circle thumb = new Circle();
    private StackPane basePane = new StackPane();
    /**
     * Every real change of the selected property slides the thumb and restyles the track; there is
     * no callback.
     */
    private final ChangeListener<Boolean> selectedThumbListener = (event, oldValue, newValue) -> {
                // transit only if there is a state change
                if(newValue != oldValue){
                    selectedStateChanged();
                    setStyle(getThumbAreaStyle());
                }
    };
    /**
     * Uses the preferred height, not the new one: (18 - 4) / 2 gives radius 7 at the default
     * height.
     */
    private final ChangeListener<Number> changeListener = (event, oldValue, newValue) -> {
                    thumb.setCenterX(PADDING);
                    // set the thumb radius according to the row height
                    double newThumbRadius = (getPrefHeight() - (PADDING * 2d))/2;
                    thumb.setRadius(newThumbRadius);
                    setStyle(getThumbAreaStyle());
    };

    /**
     * Height is fixed at 18; the caller must set a preferred width for the selected end position
     * to be right.
     */
    public SimpleToggleSwitch() {

        // set the default for the thumb
        thumb.setFill(Color.WHITE);
        setPrefHeight(18);
        setMaxHeight(18);
        basePane.setAlignment(Pos.CENTER_LEFT);
        basePane.getChildren().addAll(thumbArea,thumb);
        basePane.setPadding(new Insets(PADDING,PADDING,PADDING,PADDING));
        basePane.prefWidthProperty().bind(prefWidthProperty());
        basePane.prefHeightProperty().bind(prefHeightProperty());
        basePane.setStyle("-fx-background-color:transparent;");
        getChildren().add(basePane);
        transition = new TranslateTransition(Duration.millis(200), thumb);
        // The start is reset to the thumb's current offset before each slide.
        transition.setFromX(PADDING);
        heightProperty().addListener(changeListener);
        // add the listener & the handler to the selected state change
        selectedThumb.addListener(selectedThumbListener);
        ClientSingleton.getInstance().setMouseCursor(thumb);
        ClientSingleton.getInstance().setMouseCursor(thumbArea);
        // set the handlers
        thumbArea.setOnMouseClicked((ee)->{

            // A click always toggles; this switch has no disabled state.
            setSelected(!isSelected());
        });
        thumb.setOnMouseClicked((ee)->{

            setSelected(!isSelected());

        });
    }
    // sliding the thumb in an animation
    private void selectedStateChanged(){
        // Stopping first lets a rapid second click restart the slide toward the new end.
        transition.stop();
        transition.setFromX(thumb.getTranslateX());
        transition.setToX(getToX());
        transition.play();
    }
    // get the end x value of the thumb according to the selected state
    private double getToX(){
        // in case not selected
        double toX = 0;
        // in case selected
        if (isSelected()) toX = getPrefWidth() - getPrefHeight();
        // The selected end is preferred width minus preferred height: 40 wide gives 22.
        return toX;
    }
    // style the thumb area according to the selected state
    private String getThumbAreaStyle(){
        // The cast happens before dividing, so a height of 19 gives radius 9.
        int radius= (int) getPrefHeight()/2;
        String selectedBackgroundColor=ClientSingleton.getInstance().getStyle(Constants.BUTTON_INNER_BACKGROUND_STYLE).get();
        String unselectedBackgroundColor="-fx-control-inner-background:#a1accc;";
        String backgroundColor= isSelected()
                ?selectedBackgroundColor
                :unselectedBackgroundColor;
        // The colour rule must precede the background rule that reads
        // -fx-control-inner-background.
        String style=backgroundColor
                +"-fx-border-radius: "+radius+" "+radius+" "+radius+" "+radius+";"
                +"-fx-background-radius: "+radius+" "+radius+" "+radius+" "+radius+";"
                +"-fx-background-color: -fx-control-inner-background;";

        return style;
    }
    /** * get whether selected or not * @return selected or not */
    public boolean isSelected() {
        return selectedThumb.get();
    }
    /** * get the selected property * @return selected property */
    public SimpleBooleanProperty selectedThumbProperty() {
        return selectedThumb;
    }
    /** * set whether selected or not * @param selectedThumb * the value to set */
    public void setSelected(boolean selectedThumb) {
        // Setting the current value again fires no change, so nothing animates.
        this.selectedThumb.set(selectedThumb);
    }

    @Override
    public void onRelease() {
        // Undoes the constructor's bindings, handlers, listeners and cursors; afterwards the panes
        // and thumb are null and must not be used.
        basePane.prefHeightProperty().unbind();
        basePane.prefWidthProperty().unbind();
        thumbArea.setOnMouseClicked(null);
        thumb.setOnMouseClicked(null);
        selectedThumb.removeListener(selectedThumbListener);
        heightProperty().removeListener(changeListener);
        ClientSingleton.getInstance().removeMouseCursor(thumb);
        ClientSingleton.getInstance().removeMouseCursor(thumbArea);
        basePane.getChildren().clear();
        getChildren().clear();
        basePane=null;
        thumbArea=null;
        thumb=null;
    }

}
