/*
 * A JavaFX on/off switch: a white circle slides over a rounded pane whose background colour shows
 * the state. Clicks on either node go through setSelectedWithAction. The resulting change to
 * selectedThumb starts a 200 ms slide and restyles the track. It also calls the registered
 * IMyToggleSwitcher, unless setSelected cleared withAction first. disableThumb blocks both setters
 * and forces the unselected colour. setSelectedView updates the look while the selection listener
 * is detached. onRelease undoes the bindings, handlers, listeners and cursor registrations, then
 * drops the child nodes.
 */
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

/** * A switch button */
public class MyToggleSwitch extends Pane implements IActionOnRelease {

    private final TranslateTransition transition;
    /**
     * Selection state; each real change slides the thumb, restyles the track and may notify
     * iMyToggleSwitcher.
     */
    private final SimpleBooleanProperty selectedThumb = new SimpleBooleanProperty(false,"selectedThumb");
    /**
     * When true, both setters ignore calls and the track takes the unselected colour whatever the
     * selection.
     */
    private final SimpleBooleanProperty disableThumb = new SimpleBooleanProperty(false,"disableThumb");
    private final int PADDING=2;
    /**
     * Single callback target, replaced by addSelectedListener; while null, changes are not
     * reported.
     */
    private IMyToggleSwitcher iMyToggleSwitcher;
    private Pane thumbArea = new Pane();
    private Circle thumb = new Circle();
    private StackPane basePane = new StackPane();
    // when false, the next selection change does not notify the listener
    private boolean withAction=true;
    /**
     * Runs on each height change but sizes from the preferred height: with the default 18 and
     * PADDING 2 the thumb radius is (18 - 4) / 2 = 7, so it fits inside the padding.
     */
    private final ChangeListener<Number> changeListener = (event, oldValue, newValue) -> {
                    thumb.setCenterX(PADDING);
                    // set the thumb radius according to the row height
                    double newThumbRadius = (getPrefHeight() - (PADDING * 2d))/2;
                    thumb.setRadius(newThumbRadius);
                    setStyle(getThumbAreaStyle());
    };
    private final ChangeListener<Boolean> selectedThumbListener = (event, oldValue, newValue) -> {
                    // transit only if there is a state change
                    if(newValue != oldValue){
                        selectedStateChanged();
                        setStyle(getThumbAreaStyle());
                        // withAction false means the change came from setSelected, so the callback
                        // is skipped and the flag is set back to true, silencing only this one
                        // change.
                        if(withAction) {
                            if(iMyToggleSwitcher!=null){
                                iMyToggleSwitcher.setToggleSwitcherSelected(newValue);
                            }
                        }else{
                            withAction=true;
                        }
                    }
    };
    /**
     * Toggling disable re-runs the slide toward the current selection's end point, which leaves
     * the thumb where it is, and swaps the track colour.
     */
    private final ChangeListener<Boolean> disableThumbListener = (event, oldValue, newValue) -> {
        if(newValue != oldValue){
            selectedStateChanged();
            setStyle(getThumbAreaStyle());
        }
    };

    public MyToggleSwitch() {

        // set the default for the thumb
        thumb.setFill(Color.WHITE);
        setPrefHeight(18);
        setMaxHeight(18);
        basePane.setAlignment(Pos.CENTER_LEFT);
        basePane.getChildren().addAll(thumbArea,thumb);
        basePane.setPadding(new Insets(PADDING,PADDING,PADDING,PADDING));
        // The inner stack follows this pane's preferred size until onRelease unbinds it.
        basePane.prefWidthProperty().bind(prefWidthProperty());
        basePane.prefHeightProperty().bind(prefHeightProperty());
        basePane.setStyle("-fx-background-color:transparent;");
        getChildren().add(basePane);
        transition = new TranslateTransition(Duration.millis(200), thumb);
        // Each slide starts from the thumb's current offset.
        transition.setFromX(Double.NaN);
        heightProperty().addListener(changeListener);
        // add the listener & the handler to the selected state change
        selectedThumb.addListener(selectedThumbListener);
        disableThumb.addListener(disableThumbListener);
        // Each registration here is undone by removeMouseCursor in onRelease.
        ClientSingleton.getInstance().setMouseCursor(thumb);
        ClientSingleton.getInstance().setMouseCursor(thumbArea);
        // set the handlers
        thumbArea.setOnMouseClicked((ee)->{

            // Clicks toggle with notification; while disabled, setSelectedWithAction ignores them.
            setSelectedWithAction(!isSelected());
        });
        thumb.setOnMouseClicked((ee)->{

            setSelectedWithAction(!isSelected());

        });
    }

    /**
     * Keeps only the last target given; earlier ones are no longer called.
     */
    public void addSelectedListener(final IMyToggleSwitcher iMyToggleSwitcher) {
        this.iMyToggleSwitcher=iMyToggleSwitcher;
    }


    // sliding the thumb in an animation
    private void selectedStateChanged(){
        // Stopping first lets a quick second click reverse a slide still in progress, starting
        // from wherever the thumb currently is.
        transition.stop();
        transition.setToX(getToX());
        transition.play();
    }
    // get the end x value of the thumb according to the selected state
    private double getToX(){
        // in case not selected
        double toX = 0;
        // in case selected
        if (isSelected()) toX = getPrefWidth() - getPrefHeight();
        // Example: preferred width 40 and height 18 give 40 - 18 = 22 when selected, so the thumb
        // travels the width less the height; unselected it returns to 0.
        return toX;
    }
    // style the thumb area according to the selected state
    private String getThumbAreaStyle(){
        // The cast applies before the division, so this is integer halving: height 18 gives 9 and
        // 19 would also give 9, rounding the ends into half circles.
        int radius= (int) getPrefHeight()/2;
        String selectedBackgroundColor=ClientSingleton.getInstance().getStyle(Constants.BUTTON_INNER_BACKGROUND_STYLE).get();
        String unselectedBackgroundColor="-fx-control-inner-background:#a1accc;";
        // The chosen string defines the looked-up colour -fx-control-inner-background, which the
        // last part of the style uses as the track fill; disabling forces the fixed unselected
        // value.
        String backgroundColor= isDisableThumb()
                ?unselectedBackgroundColor
                :(isSelected()
                ?selectedBackgroundColor
                :unselectedBackgroundColor
        );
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
    public void setSelectedWithAction(boolean selectedThumb) {
        // Disabled switches ignore the call; setting the current value again fires no change, so
        // nothing is reported.
        if(isDisableThumb()) return;
        this.withAction=true;
        this.selectedThumb.set(selectedThumb);

    }

    /**
     * Same as setSelectedWithAction, but the resulting change is not passed to iMyToggleSwitcher.
     */
    public void setSelected(boolean selectedThumb) {
        if(isDisableThumb()) return;
        this.withAction=false;
        this.selectedThumb.set(selectedThumb);
    }

    public boolean isDisableThumb() {
        return disableThumb.get();
    }

    public SimpleBooleanProperty disableThumbProperty() {
        return disableThumb;
    }

    public void setDisableThumb(final boolean disable) {
        this.disableThumb.set(disable);
    }

    @Override
    public void onRelease() {
            // Unbinds and clears handlers, listeners and cursor registrations before dropping the
            // nodes, so nothing keeps calling into the emptied switch; afterwards the child fields
            // are null.
            basePane.prefHeightProperty().unbind();
            basePane.prefWidthProperty().unbind();
            thumbArea.setOnMouseClicked(null);
            thumb.setOnMouseClicked(null);
            heightProperty().removeListener(changeListener);
            selectedThumb.removeListener(selectedThumbListener);
            disableThumb.removeListener(disableThumbListener);
            ClientSingleton.getInstance().removeMouseCursor(thumb);
            ClientSingleton.getInstance().removeMouseCursor(thumbArea);
            basePane.getChildren().clear();
            getChildren().clear();
            basePane=null;
            thumbArea=null;
            thumb=null;
            iMyToggleSwitcher=null;
    }

    /**
     * Pairs with addListener; while detached, selection changes neither slide, restyle nor notify.
     */
    public void removeListener(){
        selectedThumb.removeListener(selectedThumbListener);
    }

    public void addListener(){
        selectedThumb.addListener(selectedThumbListener);
    }

    public void setSelectedView(final boolean mode) {
        // True only when mode differs from the current selection.
        if((mode&&!isSelected())||(!mode&&isSelected())) {
            // With selectedThumbListener detached the change is silent and slides only once, since the slide and
            // style are applied directly below.
            removeListener();
            setSelected(mode);
            selectedStateChanged();
            setStyle(getThumbAreaStyle());
            // Reattached so later changes slide, restyle and notify again.
            addListener();
        }
    }
}
