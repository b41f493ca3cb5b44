/*
 * Shows an image inside a centred HBox on a StackPane and acts as a button that can switch between
 * two images on each click. Properties for background colour, size, corner radius, rounding and
 * the cursor scenario each have a listener, registered in the constructor, that rewrites the
 * inline style or pins the min and max size. Mouse handlers go onto the inner HBox and are
 * recorded in a map so they can be removed together; enter, exit and release handlers change the
 * cursor and the focused style. Each image change builds a new ImageView, loads it through the
 * client image cache and swaps it into the HBox on the GUI thread. onRelease detaches listeners
 * and handlers and nulls the references, so it has to be the last call on an instance.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;

public class ImageButton extends StackPane implements IActionOnRelease {
    /**
     * When true, a mouse release restores the unfocused style, because releasedEvent passes the
     * negation of this flag to doOnFocus.
     */
    private boolean isReleaseFocusAfterClick = false;
    /**
     * Image paths for the click cycle, with the index of the one shown; the index stays -1 until
     * an image is set, and makeClick only toggles it between 0 and 1.
     */
    private String[] clickImages = null;
    private int currentClickImage = -1;
    /**
     * The HBox holds the current ImageView and receives every handler added through
     * addMouseEventHandler, plus the cursor and focus handlers.
     */
    private final HBox imageBackground = new HBox();
    /**
     * Makes setMouseCursor(true) install the enter, exit and release handlers only once.
     */
    private boolean isMouseCursorAvalible;
    /**
     * -1 means no fixed image size; otherwise the fit listeners push the ImageView back to this
     * size.
     */
    private int fixImageWidth = -1;
    private int fixImageHeight = -1;
    protected ImageView imageViewButton = new ImageView();
    /**
     * Every handler added through addMouseEventHandler, keyed by event type, so
     * removeAllMouseClickEvents and onRelease can take them all off the HBox; adding the same
     * handler twice stores it twice.
     */
    private final Map<EventType<MouseEvent>, List<EventHandler<MouseEvent>>> events = new HashMap<>();

    private final SimpleBooleanProperty isRounded = new
            SimpleBooleanProperty(false, "isRounded");

    private final SimpleBooleanProperty isClickScenario = new
            SimpleBooleanProperty(true, "isClickScenario");

    private final SimpleBooleanProperty isCursorDefaultScenario = new
            SimpleBooleanProperty(true, "isCursorDefaultScenario");

    /**
     * Applied through radiusListener and setRadius; 0 or less strips the radius declarations from
     * baseStyle.
     */
    private final SimpleIntegerProperty borderRadius = new
            SimpleIntegerProperty(0, "setBorderRadius");
    /**
     * Change listeners fire only when the value changes, so setting the default value 10 again
     * leaves the pane's min and max size untouched.
     */
    private final SimpleIntegerProperty buttonWidth = new
            SimpleIntegerProperty(10, "buttonWidth");

    private final SimpleIntegerProperty buttonHeight = new
            SimpleIntegerProperty(10, "buttonHeight");

    private final Image focusedImage = null;
    private final SimpleStringProperty imagePath = new
            SimpleStringProperty("transparent", "setImagePath");

    private final SimpleStringProperty backgroundColor = new
            SimpleStringProperty("transparent", "backgroundColor");
    private final SimpleStringProperty focusedBackgroundColor = new
            SimpleStringProperty("transparent", "focusedBackgroundColor");
    /**
     * Rebuilt by colorListener and extended by setRadius; it serves as the pane's own style and as
     * the HBox's unfocused style in doOnFocus.
     */
    private String baseStyle = "-fx-background-color: " + backgroundColor.get() +  ";-fx-background-insets: 0 0 0 0;";
    /**
     * Stays null until a non-empty focused colour is set; focusedCustomStyle takes precedence over
     * it in doOnFocus.
     */
    private String focusedBaseStyle;
    private String focusedCustomStyle;
    private boolean isEnableDelay = false;
    /**
     * Translucent overlay stacked above the image while a click delay runs; canPress reports false
     * while it is a child.
     */
    private final HBox coverPane = new HBox();

    /**
     * Holds the fit width at the fixed value: with fixImageWidth 24, setImageSize(32, 32) changes
     * fit width to 32, the listener sets it back to 24 and pins the HBox at 24. That reset fires
     * again with 24, which matches, so it does not loop.
     */
    private final ChangeListener<Number> imageFixWidthListener = (observable, oldValue, newValue) -> {
        if (fixImageWidth != -1) {
            if (newValue.intValue() != fixImageWidth) {
                imageViewButton.setFitWidth(fixImageWidth);
                setImageBackgroundWidth(fixImageWidth);
            }
        }
    };
    /**
     * Same as the width listener, for the fit height and the HBox height.
     */
    private final ChangeListener<Number> imageFixHeightListener = (observable, oldValue, newValue) -> {
        if (fixImageHeight != -1) {
            if (newValue.intValue() != fixImageHeight) {
                imageViewButton.setFitHeight(fixImageHeight);
                setImageBackgroundHeight(fixImageHeight);
            }
        }
    };
    /**
     * A non-empty colour rebuilds baseStyle from scratch, which drops any radius, and applies it
     * to the pane. A rounded button then gets its radius back from the max size: 40 by 40 gives
     * (40 + 40) / 4 = 20.
     */
    private ChangeListener<String> colorListener = (observable, oldValue, newValue) -> {
        if (null != newValue && !newValue.isEmpty()) {
            baseStyle = "-fx-background-color: " + newValue + ";-fx-background-insets: 0 0 0 0;";
            setStyle(baseStyle);
        }
        if (isIsRounded()) {
            double radius = (getMaxHeight() + getMaxWidth()) / 4;
            setRadius((int) radius);
        }

    };

    /**
     * Takes effect on the next setCurrentImage(String), which attaches the fit listeners and
     * applies the size only when both fixed dimensions are set.
     */
    public void setFixImageWidth(int fixImageWidth) {
        this.fixImageWidth = fixImageWidth;
    }

    public void setFixImageHeight(int fixImageHeight) {
        this.fixImageHeight = fixImageHeight;
    }

    public String getImagePath() {
        return imagePath.get();
    }

    public ImageView getImageViewButton() {
        return imageViewButton;
    }

    /**
     * Min, max and pref are set together so the HBox layout size is exactly this width.
     */
    private void setImageBackgroundWidth(int width) {
        imageBackground.setMaxWidth(width);
        imageBackground.setMinWidth(width);
        imageBackground.setPrefWidth(width);
    }

    private void setImageBackgroundHeight(int height) {
        imageBackground.setMaxHeight(height);
        imageBackground.setMinHeight(height);
        imageBackground.setPrefHeight(height);
    }

    /**
     * Only stores the style; doOnFocus applies it to the HBox on hover. Null or empty values keep
     * the previous focused style.
     */
    private final ChangeListener<String> focusedColorListener = (observable, oldValue, newValue) -> {
        if (null != newValue && !newValue.isEmpty()) {
            focusedBaseStyle = "-fx-background-color: " + newValue + ";-fx-background-insets: 0 0 0 0;";
        }
    };
    /**
     * Values of zero or less are ignored; min and max are set to the same value so the pane keeps
     * exactly this width.
     */
    private ChangeListener<Number> widthListener = (observable, oldValue, newValue) -> {
        if (newValue.doubleValue() > 0) {
            setMinWidth(newValue.doubleValue());
            setMaxWidth(newValue.doubleValue());
        }
    };
    private ChangeListener<Number> heightListener = (observable, oldValue, newValue) -> {
        if (newValue.doubleValue() > 0) {
            setMinHeight(newValue.doubleValue());
            setMaxHeight(newValue.doubleValue());
        }
    };
    private ChangeListener<Number> radiusListener = (observable, oldValue, newValue) -> {
        setRadius(newValue.intValue());
    };
    /**
     * Turning rounding on sets the radius to a quarter of max width plus max height, e.g. 30 and
     * 50 give 20. Turning it off leaves the current radius in place. If the computed value equals
     * borderRadius, no change fires and the style stays as it was.
     */
    private ChangeListener<Boolean> roundedListener = (observable, oldValue, newValue) -> {
        if (newValue) {
            double radius = (getMaxHeight() + getMaxWidth()) / 4;
            setBorderRadius((int) radius);
        }
    };
    /**
     * Installs or removes the cursor and focus handlers when the cursor scenario flag changes.
     */
    private ChangeListener<Boolean> scenarioListener = (observable, oldValue, newValue) -> {
        setMouseCursor(newValue);
    };

    public void setFocusedBackgroundColor(String focusedBackgroundColor) {
        this.focusedBackgroundColor.set(focusedBackgroundColor);
    }

    public void setFocusedCustomStyle(String focusedCustomStyle) {
        this.focusedCustomStyle = focusedCustomStyle;
    }

    /**
     * Shared handler that advances the image cycle; it is registered on the HBox for click or
     * press by setClickImages and setImagePath.
     */
    private final EventHandler<MouseEvent> clickedEvent = event -> {
        makeClick();
    };

    /**
     * Defaults to a white background.
     */
    public ImageButton() {
        this(true);
    }

    /**
     * @param withBackground флаг установки белого фона
     */
    public ImageButton(boolean withBackground) {
        // Listeners are registered first so that the setters below run through them;
        // setBackgroundColor("white") fires colorListener, which applies the style.
        initPropertiesControls();
        setAlignment(Pos.CENTER);
        // Called directly because setIsCursorDefaultScenario(true) matches the property default
        // and fires no change.
        setMouseCursor(true);
        setIsCursorDefaultScenario(true);
        setIsClickScenario(true);
        if (withBackground) {
            setBackgroundColor("white");
        }
        getChildren().add(imageBackground);
        imageBackground.setAlignment(Pos.CENTER);
        setMouseTransparent(false);
        // Picking on bounds lets clicks on transparent pixels of the image still hit the view.
        imageViewButton.setPickOnBounds(true);
        this.setPickOnBounds(true);
    }

    /**
     * @param event EventHandler<MouseEvent>
     */
    public void addMouseFilter(EventHandler<MouseEvent> event) {
        // Making the HBox mouse-transparent also covers its children, so events target the pane
        // itself and the filter sees every mouse event. Handlers on the HBox, including the
        // cursor, focus and click-cycle handlers, then stop receiving events.
        imageBackground.setMouseTransparent(true);
        imageViewButton.setMouseTransparent(true);
        addEventFilter(MouseEvent.ANY, event);

    }

    /**
     * @param clkImages пути к картинкам
     */
    public void setClickImages(String[] clkImages) {
        setClickImages(clkImages, false);
    }

    /**
     * @param clkImages пути к картинкам
     */
    public void setClickImages(String[] clkImages, boolean isOnPressedEventNeed) {
        // The array is used as given and must hold at least one path; an empty array makes the
        // index-0 lookup throw. A pressed handler reacts on press instead of after a full click.
        this.clickImages = clkImages;
        currentClickImage = 0;
        if (isOnPressedEventNeed) {
            addMouseEventHandler(MouseEvent.MOUSE_PRESSED, clickedEvent);
        } else {
            addMouseEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
        }
        setCurrentImage(clickImages[currentClickImage]);
    }

    public void setSize(int buttonSX, int buttonSY) {
        setButtonWidth(buttonSX);
        setButtonHeight(buttonSY);
    }

    public void setImagePath(String imagePath) {
        setImagePath(imagePath, false);

    }

    /**
     * Null or empty paths are ignored and the current image stays. Otherwise the cycle becomes a
     * single image, so makeClick no longer switches images, since it needs at least two.
     */
    public void setImagePath(String imagePath, boolean withSize) {
        if (imagePath == null || imagePath.isEmpty()) {
            return;
        }
        currentClickImage = 0;
        clickImages = new String[1];
        clickImages[currentClickImage] = imagePath;
        addMouseEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
        setCurrentImage(clickImages[currentClickImage]);
    }

    /**
     * The single-argument form listens for MOUSE_PRESSED, not MOUSE_CLICKED.
     */
    public void addMouseEventHandler(EventHandler<MouseEvent> handler) {
        addMouseEventHandler(MouseEvent.MOUSE_PRESSED, handler);
    }

    /**
     * The handler goes onto the HBox, not the pane, and is recorded so it can be removed in bulk
     * later.
     */
    public void addMouseEventHandler(EventType<MouseEvent> eventType, EventHandler<MouseEvent> handler) {
        List<EventHandler<MouseEvent>> list;
        list = events.computeIfAbsent(eventType, k -> new ArrayList<>());
        list.add(handler);
        imageBackground.addEventHandler(eventType, handler);

    }

    /**
     * A custom focused style wins over the focused colour; if neither is set, the HBox style is
     * left alone. The unfocused state always goes back to baseStyle.
     */
    public void doOnFocus(boolean isFocused) {
        if (focusedImage != null) {
            if (isFocused) {
                setCurrentImage(focusedImage);
            } else {
                setCurrentImage(clickImages[currentClickImage]);
            }
        }
        if (focusedCustomStyle != null) {
            if (isFocused) {
                imageBackground.setStyle(focusedCustomStyle);
            } else {
                imageBackground.setStyle(baseStyle);
            }
        } else if (focusedBaseStyle != null) {
            if (isFocused) {
                imageBackground.setStyle(focusedBaseStyle);
            } else {
                imageBackground.setStyle(baseStyle);
            }
        }

    }

    public void setReleaseFocusAfterClick(boolean releaseFocusAfterClick) {
        isReleaseFocusAfterClick = releaseFocusAfterClick;
    }

    /**
     * Resets the cursor on the event source, which is the HBox these handlers are set on.
     */
    private EventHandler<MouseEvent> exitEvent = event -> {
        ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
        doOnFocus(false);

    };

    private EventHandler<MouseEvent> enteredEvent = event -> {
        ((Node) event.getSource()).setCursor(Cursor.HAND);
        doOnFocus(true);
    };

    private EventHandler<MouseEvent> releasedEvent = event -> {
        doOnFocus(!isReleaseFocusAfterClick);
    };


    /**
     * Uses the single-handler setOnMouse properties, so it replaces only other handlers set the
     * same way; handlers added through addMouseEventHandler stay. Passing false clears all three
     * properties.
     */
    public void setMouseCursor(boolean mode) {
        if (mode) {
            if (!isMouseCursorAvalible) {
                imageBackground.setOnMouseExited(exitEvent);
                imageBackground.setOnMouseEntered(enteredEvent);
                imageBackground.setOnMouseReleased(releasedEvent);

                isMouseCursorAvalible = true;
            }
        } else {
            imageBackground.setOnMouseReleased(null);
            imageBackground.setOnMouseExited(null);
            imageBackground.setOnMouseEntered(null);
            isMouseCursorAvalible = false;
        }

    }

    private Background getBackgroundImage(Image image) {
        BackgroundImage backgroundImage = new BackgroundImage(image,
                BackgroundRepeat.NO_REPEAT,
                BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER,
                BackgroundSize.DEFAULT);

        return new Background(backgroundImage);
    }

    /**
     * These add handlers rather than replace them, so calling one twice leaves two handlers
     * active.
     */
    public void setOnMouseExitedEvent(EventHandler<MouseEvent> mouseExitedEvent) {
        addMouseEventHandler(MouseEvent.MOUSE_EXITED, mouseExitedEvent);
    }

    public void setOnMouseClickedEvent(EventHandler<MouseEvent> mouseClickedEvent) {
        addMouseEventHandler(MouseEvent.MOUSE_CLICKED, mouseClickedEvent);
    }

    public void setOnMouseReleasedEvent(EventHandler<MouseEvent> mouseReleasedEvent) {
        addMouseEventHandler(MouseEvent.MOUSE_RELEASED, mouseReleasedEvent);
    }

    public String getBackgroundColor() {
        return backgroundColor.get();
    }

    public SimpleStringProperty backgroundColorProperty() {
        return backgroundColor;
    }

    /**
     * "transparent" becomes a fully transparent rgba value; any other string goes into the CSS
     * unchanged.
     */
    public void setBackgroundColor(String backgroundColor) {
        if ("transparent".equals(backgroundColor)) {
            backgroundColor = "rgba(0, 0, 0, 0)";
        }
        this.backgroundColor.set(backgroundColor);
    }

    /**
     * Must run before any property setter, or the first values set would not reach the style or
     * size.
     */
    private void initPropertiesControls() {
        backgroundColor.addListener(colorListener);
        focusedBackgroundColor.addListener(focusedColorListener);
        isCursorDefaultScenario.addListener(scenarioListener);
        buttonWidth.addListener(widthListener);
        buttonHeight.addListener(heightListener);
        borderRadius.addListener(radiusListener);
        isRounded.addListener(roundedListener);
    }

    /**
     * Toggles only between indices 0 and 1, so images past the second are reached only through
     * makeClick(int); nothing happens while the click scenario is off.
     */
    protected void makeClick() {
        if (isClickScenario.get() && clickImages != null && clickImages.length > 1) {
            currentClickImage = currentClickImage == 0 ? 1 : 0;
            setCurrentImage(clickImages[currentClickImage]);
        }
    }

    /**
     * The index is used without a range check, so a value outside the array throws.
     */
    protected void makeClick(int imageNumber) {
        if (isClickScenario.get() && clickImages != null && clickImages.length > 1) {
            currentClickImage = imageNumber;
            setCurrentImage(clickImages[currentClickImage]);
        }
    }

    /**
     * Goes back to the first image of the cycle, if any has been set.
     */
    public void setSelectedImage() {
        if (clickImages != null) {
            currentClickImage = 0;
            setCurrentImage(clickImages[currentClickImage]);
        }
    }

    /**
     * A positive radius appends border and background radius declarations to the current
     * baseStyle; radius 20 adds "-fx-border-radius: 20 20 20 20;". A value of zero or less cuts
     * baseStyle at the first border-radius declaration.
     */
    private void setRadius(int radius) {
        if (radius > 0) {
            baseStyle = baseStyle +
                    "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + ";" +
                    "    -fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + ";";

        } else {//Убрать
            int index = baseStyle.indexOf("-fx-border-radius:");
            if (index != -1) {
                baseStyle = baseStyle.substring(0, index);
            }
        }
        setStyle(baseStyle);
    }

    /**
     * Visibility is changed only when it differs, so no property change fires needlessly.
     */
    public void hideButton() {
        if (isVisible()) {
            setVisible(false);
        }
    }

    public void showButton() {
        if (!isVisible()) {
            setVisible(true);
        }
    }

    public void setIsClickScenario(boolean isClickScenario) {
        this.isClickScenario.set(isClickScenario);
    }

    public boolean isIsRounded() {
        return isRounded.get();
    }

    public SimpleBooleanProperty isRoundedProperty() {
        return isRounded;
    }

    public void setIsRounded(boolean isRounded) {
        this.isRounded.set(isRounded);
    }

    public SimpleIntegerProperty getBorderRadiusProperty() {
        return borderRadius;
    }

    public void setBorderRadius(int borderRadius) {
        this.borderRadius.set(borderRadius);
    }

    public int getButtonWidth() {
        return buttonWidth.get();
    }

    public SimpleIntegerProperty buttonWidthProperty() {
        return buttonWidth;
    }

    public void setButtonWidth(int buttonWidth) {
        this.buttonWidth.set(buttonWidth);
    }

    public int getButtonHeight() {
        return buttonHeight.get();
    }

    public SimpleIntegerProperty buttonHeightProperty() {
        return buttonHeight;
    }

    public void setButtonHeight(int buttonHeight) {
        this.buttonHeight.set(buttonHeight);
    }

    public boolean isIsCursorDefaultScenario() {
        return isCursorDefaultScenario.get();
    }

    public SimpleBooleanProperty isCursorDefaultScenarioProperty() {
        return isCursorDefaultScenario;
    }

    public void setIsCursorDefaultScenario(boolean isCursorDefaultScenario) {
        this.isCursorDefaultScenario.set(isCursorDefaultScenario);
    }

    public int getSelectedImage() {
        return currentClickImage;
    }

    /**
     * Removes every recorded handler of any event type from the HBox, not only click handlers, but
     * keeps the map entries. The cursor handlers set through setOnMouse properties stay.
     */
    public void removeAllMouseClickEvents() {
        events.forEach((eventType, eventList) -> eventList.forEach(event -> imageBackground.removeEventHandler(eventType, event)));
        try {
            removeEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
        } catch (Exception e) {
        }
    }

    /**
     * After this, imageViewButton and the listeners are null; for example, setImageSize would then
     * throw a NullPointerException.
     */
    @Override
    public void onRelease() {
        events.forEach((eventType, eventList) -> eventList.forEach(event -> imageBackground.removeEventHandler(eventType, event)));
        if (imageViewButton != null) {
            imageViewButton.fitWidthProperty().removeListener(imageFixWidthListener);
            imageViewButton.fitHeightProperty().removeListener(imageFixHeightListener);
        }
        try {
            backgroundColor.removeListener(colorListener);
        } catch (Exception e) {
        }
        try {
            isCursorDefaultScenario.removeListener(scenarioListener);
        } catch (Exception e) {
        }

        try {
            focusedBackgroundColor.removeListener(focusedColorListener);
        } catch (Exception e) {
        }
        try {
            buttonWidth.removeListener(widthListener);
        } catch (Exception e) {
        }
        try {
            buttonHeight.removeListener(heightListener);
        } catch (Exception e) {
        }

        try {
            borderRadius.removeListener(radiusListener);
        } catch (Exception e) {
        }
        try {
            isRounded.removeListener(roundedListener);
        } catch (Exception e) {
        }

        try {
            removeEventHandler(MouseEvent.MOUSE_CLICKED, clickedEvent);
        } catch (Exception e) {
        }
        exitEvent = null;
        releasedEvent = null;
        enteredEvent = null;
        colorListener = null;
        scenarioListener = null;
        widthListener = null;
        heightListener = null;
        radiusListener = null;
        roundedListener = null;
        imageViewButton = null;
    }

    /**
     * Created on first use and installed once; later calls only replace its text.
     */
    private Tooltip tooltip;

    /**
     * The argument is a key, resolved to display text through ClientSingleton.getString.
     */
    public void setTooltip(String s) {
        if (tooltip == null) {
            tooltip = new Tooltip(ClientSingleton.getInstance().getString(s));
            Tooltip.install(this, tooltip);
        } else
            tooltip.setText(ClientSingleton.getInstance().getString(s));
    }

    /**
     * Detaches the fit listeners from the old view so that only the current view is held at the
     * fixed size. The field points to the new view at once, while the HBox swap runs later on the
     * GUI thread. Any failure is printed and swallowed.
     */
    private void setCurrentImage(String imagePath) {
        try {
            if (imageViewButton != null) {
                imageViewButton.setOnMouseEntered(null);
                imageViewButton.fitWidthProperty().removeListener(imageFixWidthListener);
                imageViewButton.fitHeightProperty().removeListener(imageFixHeightListener);
                imageViewButton = null;
            }
            imageViewButton = new ImageView();
            imageViewButton.fitWidthProperty().addListener(imageFixWidthListener);
            imageViewButton.fitHeightProperty().addListener(imageFixHeightListener);
            imageViewButton.setPickOnBounds(true);

            ClientSingleton.getInstance().setCachedImage(imageViewButton, imagePath);
            if (fixImageHeight != -1 && fixImageWidth != -1) {
                imageViewButton.setFitWidth(fixImageWidth);
                imageViewButton.setFitHeight(fixImageHeight);
            }
            TimerExecutor.getInstance().startInGUI(() -> {
                imageBackground.getChildren().clear();
                imageBackground.getChildren().add(imageViewButton);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Sizes the new view to the image's natural width and height and swaps it in at once on the
     * calling thread, without the fit listeners.
     */
    private void setCurrentImage(Image background) {
        try {
            if (imageViewButton != null) {
                imageViewButton.setOnMouseEntered(null);
                imageViewButton = null;
            }
            imageViewButton = new ImageView();

            imageViewButton.setImage(background);
            imageViewButton.setFitWidth(background.getWidth());
            imageViewButton.setFitHeight(background.getHeight());
            imageViewButton.setPickOnBounds(true);
            imageBackground.getChildren().clear();
            imageBackground.getChildren().add(imageViewButton);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Affects only the current view; the next image change replaces it, and the fit listeners
     * override a size that differs from the fixed one.
     */
    public void setImageSize(int width, int height) {
        imageViewButton.setFitWidth(width);
        imageViewButton.setFitHeight(height);
    }

    /**
     * Установить дебаунсинг обработки нажатия на кнопку
     */
    public void setEnableDelay() {
        isEnableDelay = true;
        addMouseEventHandler(MouseEvent.MOUSE_CLICKED, event -> addCoverPane(5));
    }

    /**
     * Перекрыть панель цветом
     */
    public void addCoverPane() {
        addCoverPane(3);
    }

    /**
     * The overlay is added once and its max height set to the pane width; radius is half the
     * width, so a 40-wide square pane gets radius 20 and a round overlay. Removal is scheduled
     * after delaySecond times 1000 ms on the GUI thread, and each call schedules its own removal.
     */
    private void addCoverPane(long delaySecond) {
        if (!getChildren().contains(coverPane)) {
            getChildren().add(coverPane);
        }
        if (coverPane.getMaxHeight() != getWidth()) {
            coverPane.setMaxHeight(getWidth());
        }
        double radius = getWidth() / 2;
        coverPane.setStyle("    -fx-background-color: rgba(255,255,255,0.5);\n" +
                "    -fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + ";\n" +
                "    -fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + ";\n");
        TimerExecutor.getInstance()
                .setMyAction(() -> getChildren().remove(coverPane))
                .startWithDelayInGUIThread(delaySecond * 1000);
    }

    /**
     * Проверить возможность нажатия на кнопку
     *
     * @return если false то происходит наложение прозрачности
     */
    public boolean canPress() {
        // True when no overlay is present, i.e. no click delay is running.
        return coverPane == null || !getChildren().contains(coverPane);
    }

    /**
     * Writes the current baseStyle, including any appended radius declarations, to the client log.
     */
    public void printStyle() {
        ClientSingleton.toLog(getClass().getSimpleName(), "baseStyle = " + baseStyle);

    }
}
