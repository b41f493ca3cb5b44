/*
 * Shows a vertical, scrollable list of Pane items: a FlingPane holds a VBox content whose
 * translateY is the scroll offset, and a ScrollBar beside it mirrors that offset as its value
 * (value = -translateY). Sync runs both ways and the shared currentScrollState decides which side
 * leads: a scrollbar drag writes translateY, while wheel or fling scrolling moves translateY and
 * MyTranslateChangeListener copies it back to the scrollbar. MyHeightChangeListener reacts to
 * content height changes by recomputing the scrollbar range, keeping position, or scheduling a
 * jump to the end. setList adds the first 50 items at once and the rest after a 200 ms scheduled
 * delay.
 */
package net.calrora.client.utils.viewers.mylistview;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.calrora.client.utils.scheduledwork.MyScheduledService;
import net.calrora.client.utils.viewers.mylistview.interfaces.IChangeScrollState;
import net.calrora.client.utils.viewers.mylistview.interfaces.IFlingPane;
import net.calrora.client.utils.viewers.mylistview.interfaces.ScrollingState;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;

public class MyListView extends HBox implements IChangeScrollState {

    /**
     * Shared by the scrollbar handlers, the wheel filter and both listeners; FlingPane can also
     * change it through setCurrentScrollingState.
     */
    private ScrollingState currentScrollState = ScrollingState.NOT_SCROLLING;
    private FlingPane flingPane;
    private ScrollBar scrollBar ;
    /**
     * Viewport height last passed to setScrollBarValues; the height listener reuses it when
     * content grows during ADD_CHILD_TO_SCROLL.
     */
    private double currentHeight = 480;
    private MyTranslateChangeListener myTranslateChangeListener ;
    private MyHeightChangeListener myHeightChangeListener;
    private IScrollListener iScrollListener;
    private IOnScrollAction iOnScrollAction;
    private IFlingPane iFlingPane;
    /**
     * Checked by every add loop in setList, including the delayed batch, so setting it true stops
     * further items from being added.
     */
    private boolean forceStop = false;
    /**
     * Every wheel event scrolls by this fixed amount no matter how large its delta is; only the
     * sign of getDeltaY picks the direction.
     */
    public static double SCROLL_SPEED = 450.0;


    public void setForceStop(boolean forceStop) {
        this.forceStop = forceStop;
    }

    /**
     * The field must be set before initComponents, which builds FlingPane(this) only when
     * iFlingPane is non-null.
     */
    public MyListView(IFlingPane iFlingPane) {
        this.iFlingPane =  iFlingPane;
        initComponents();

    }

    public MyListView() {
        initComponents();
    }

    public void clear(){
        flingPane.clear();
    }

    public void setFocus(){
        flingPane.requestFocus();
    }

    public void add(Pane item) {
        add(item, false);
    }

    /**
     * Does nothing while the FlingPane has no content.
     */
    public void add(Pane item, boolean toUp) {
        flingPane.getContent().ifPresent(pane -> {
            if(toUp) {
                flingPane.addItemToUp(item);
            }else {
                flingPane.addItemToBottom(item);
            }

        });
    }

    /**
     * Returns true only for an index below the current child count, so appending at index == size
     * is refused; with 3 children, index 3 gives false. AtomicBoolean lets the lambda report the
     * result.
     */
    public boolean add(int index, Pane item) {
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        flingPane.getContent().ifPresent(pane -> {
            if(index < pane.getChildren().size()){
                flingPane.addItemByIndex(item, index);
                atomicBoolean.set(true);
            }

        });
        return atomicBoolean.get();
    }

    /**
     * Shifts the content up by the sum of the values addItemToUp returns; if those are 40 and 60,
     * translateY becomes -100, keeping the items already shown in place.
     */
    public void addListToTop(List<Pane> list ) {
        flingPane.getContent().ifPresent(pane -> {
            double height = 0.0 ;
            for (Pane item : list) {
                height += flingPane.addItemToUp(item);
            }
            pane.setTranslateY(-height);
        });

    }

    /**
     * Unlike most adders this loop runs without checking for content, then recomputes the
     * scrollbar range for the new height.
     */
    public void addListToBottom(List<Pane> list) {
        for (Pane item : list) {
            flingPane.addItemToBottom(item);
        }

        setScrollBarValues(getHeight());

    }

    public void addItem(Pane item, boolean toTop){
        addItem(item, toTop, false);
    }

    /**
     * toTop puts the scrollbar value at half the value addItemToUp returns; the bottom branch sets
     * FIRST_INIT so the next content height change schedules a jump to the end.
     */
    public void addItem(Pane item, boolean toTop, boolean moveDown){
        flingPane.getContent().ifPresent(pane -> {
            if(toTop){
                double height = flingPane.addItemToUp(item);
                setScrollBarValues(getHeight());
                scrollBar.setValue(height / 2.0);
            }else{
                currentScrollState = ScrollingState.FIRST_INIT;
                flingPane.addItemToBottom(item);
            }
        });
    }

    public void setList(List<Pane> list) {
        setList(list, false, false);
    }

    /**
     * Replaces the content with a fresh VBox; invalidateList records the old content's size and
     * offset so the height listener can restore the offset if the new list is shorter.
     */
    public void setList(List<Pane> list, boolean toUp, boolean withOpaque) {
        VBox vBox = new VBox();
        vBox.setStyle("-fx-background-color:  transparent;");
        vBox.heightProperty().addListener( myHeightChangeListener);
        invalidateList ( vBox );
        if(withOpaque){
            hideOpaquePane();
        }
        int index;
        // Stops at 50 items, the list end or forceStop; index is kept afterwards to mark where the
        // delayed batch starts.
        for ( index = 0; index < 50 && index < list.size()  && !forceStop ; index++) {
            Pane pane = list.get(index);
            add(pane, toUp);
        }

        // The rest of the list is added later so the first items show up quickly
        if(index < list.size()  && !forceStop ){
            // AtomicInteger lets the scheduled lambda advance the position it resumes from.
            AtomicInteger newIndex = new AtomicInteger(index);
            // In the success callback all remaining items are added in one pass, still honouring
            // forceStop, then the scrollbar range is recomputed once.
            MyScheduledService.getInstance(getClass().getSimpleName() + " setList")
                    .setOnSchedulerSucceeded(event -> {
                        flingPane.getContent().ifPresent(pane -> {
                            while (newIndex.get() < list.size()  && !forceStop ){
                                Pane item = list.get(newIndex.get());
                                add(item, toUp);
                                newIndex.getAndIncrement();
                            }

                            setScrollBarValues(getHeight());
                        });
                    })
                    .startWithDelay(Duration.millis(200));
        }

    }

    /**
     * 0 when there is no content.
     */
    public int getContentSize(){
        return flingPane.getContent().map(pane -> pane.getChildren().size()).orElse(0);
    }

    /**
     * FIRST_INIT is set before the list is handed over, so the height listener will schedule
     * moveScrollBarWithDelay and reset the state. If the content is taller than the view it is
     * shifted up by the scrollbar max to show the bottom.
     */
    public synchronized void addListAndScrollDown(List<Pane> list ) {
        currentScrollState = ScrollingState.FIRST_INIT;
        flingPane.setList(list);
        flingPane.getContent().ifPresent(pane -> {
            setScrollBarValues(getHeight());
            if(getHeight() < pane.getHeight()) {
                double nValue = scrollBar.getMax() * -1;
                pane.setTranslateY(nValue);
                // The scrollbar value is 0 while the state is still FIRST_INIT, otherwise max.
                scrollBar.setValue( currentScrollState == ScrollingState.FIRST_INIT ? 0.0 : scrollBar.getMax());
            }
        });
    }

    /**
     * Shown only when the view has a non-zero height and the content is taller than it.
     */
    private void setScrollBarVisibility() {
        flingPane.getContent().ifPresent(pane -> {
            if (!(getHeight() == 0) && pane.getHeight() > getHeight()) {
                if (!scrollBar.isVisible()) {
                    scrollBar.setVisible(true);
                }
            } else
                scrollBar.setVisible(false);
        });
    }

    private void moveScrollBarWithDelay (){
        moveScrollBarWithDelay(50);
    }

    /**
     * Runs moveScrollBarToMaxPosition after delay ms; the private overload uses 50 ms.
     */
    public void moveScrollBarWithDelay(long delay) {
        MyScheduledService.getInstance(getClass().getSimpleName() + " moveScrollBarWithDelay")
                .setOnSchedulerSucceeded(event -> moveScrollBarToMaxPosition())
                .startWithDelay(Duration.millis(delay));
    }

    /**
     * With content 1000 and view 400, max is 600 and translateY becomes -600. The content is made
     * visible again only in this taller branch.
     */
    public void moveScrollBarToMaxPosition(){
        flingPane.getContent().ifPresent(pane -> {
            setScrollBarValues(getHeight());
            if (getHeight() < pane.getHeight()) {
                double nValue = scrollBar.getMax() * -1;
                pane.setTranslateY(nValue);
                scrollBar.setValue(currentScrollState == ScrollingState.FIRST_INIT ? 0 : scrollBar.getMax());
                pane.setVisible(true);
            }
        });
    }

    public void addList(List<Pane> list) {
        flingPane.getContent().ifPresent(pane -> {
            // The unchecked cast assumes every child is a Pane; a child that is not fails with
            // ClassCastException when read. The combined list is rebuilt through setList.
            List<Pane> items = new ArrayList<>((List<Pane>) (List<?>) pane.getChildren());
            items.addAll(list);
            setList(items);
        });
    }

    /**
     * Inserts list right after item; with [a,b,c], item b and list [x,y], the result is
     * [a,b,x,y,c]. If item is missing, index falls back to the last position, so the list is
     * appended; with no children it goes to position 0.
     */
    public void addList(Pane item, List<Pane> list) {
        flingPane.getContent().ifPresent(pane -> {
            List<Pane> items = new ArrayList<>((List<Pane>) (List<?>) pane.getChildren());
            int index;
            for(index = 0; index < items.size(); index++ ) {
                Pane cell = items.get(index);
                if (cell.equals(item)) break;
            }

            if (index == items.size()) index--;
            int i = 0;
            for (Pane cell : list)
                items.add(index + ++i, cell);

            setList(items);
        });
    }

    public void removeItem(String id ) {
        flingPane.getContent().ifPresent(pane -> {
            flingPane.removePane(id);
            setScrollBarValues(getHeight());
        });
    }

    public void removeItemByHash(int hash ) {
        flingPane.getContent().ifPresent(pane -> {
            flingPane.removePaneByHash(hash);
            setScrollBarValues(getHeight());
        });
    }

    /**
     * Removes the first equal element for each entry, then rebuilds the content through setList.
     */
    public void removeList(List<Pane> list ) {
        flingPane.getContent().ifPresent(pane -> {
            List<Pane> items = new ArrayList<>((List<Pane>) (List<?>) pane.getChildren());
            for (Pane cell : list)
                items.remove(cell);
            setList(items);
        });
    }

    /**
     * The height listener is attached to the new pane before invalidateList swaps it in.
     */
    public void setContent(VBox pane, IOnScrollAction iOnScrollAction) {
        this.iOnScrollAction = iOnScrollAction;
        pane.setAlignment(Pos.BOTTOM_LEFT);
        pane.heightProperty().addListener(myHeightChangeListener);
        invalidateList(pane);
    }

    /**
     * Detaches the listeners from the current content, saves its size and translateY in a detached
     * Pane for the height listener, then collapses it to height 0 and offset 0 before the new list
     * takes its place.
     */
    private void invalidateList(VBox viewList) {
        if (myTranslateChangeListener == null)
            myTranslateChangeListener = new MyTranslateChangeListener();

        flingPane.getContent().ifPresent(pane -> {
            pane.translateYProperty().removeListener(myTranslateChangeListener);
            pane.heightProperty().removeListener(myHeightChangeListener);
            pane.prefWidthProperty().unbind();
            Pane oldPane = new Pane();
            oldPane.resize(pane.getWidth(), pane.getHeight());
            oldPane.setTranslateY(pane.getTranslateY());
            myHeightChangeListener.setOldPane(oldPane);
            pane.resize(pane.getWidth(), 0);
            if (pane.getTranslateY() != 0.0) pane.setTranslateY(0.0);
        });

        // The new list's height listener is attached by the caller; only the translate listener is
        // added here.
        viewList.translateYProperty().addListener(myTranslateChangeListener);
        viewList.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> viewList.requestFocus());
        viewList.setStyle("-fx-background:red;");
        flingPane.setContent(viewList);
    }

    /**
     * max = content height - viewport and visibleAmount = max * viewport / content; content 1000
     * and view 400 give max 600 and visibleAmount 240. Content shorter than the view gives a
     * negative max.
     */
    private void setScrollBarValues(double height) {
        flingPane.getContent().ifPresent(pane -> {
            currentHeight = height;
            scrollBar.setMax(pane.getHeight() - currentHeight);
            scrollBar.setVisibleAmount(scrollBar.getMax() * currentHeight / pane.getHeight());
        });
    }

    public void setScrollListener(IOnScrollAction iOnScrollAction) {
        this.iOnScrollAction = iOnScrollAction;
    }

    public void setWithMouseDrag(){
        flingPane.setWithMouseDrag(this);
    }

    /**
     * Passes the current value and the negative distance to max to FlingPane, then jumps the
     * scrollbar to max.
     */
    public void moveDown() {
        flingPane.onScrollAction (scrollBar.getValue(), scrollBar.getValue() - scrollBar.getMax());
        scrollBar.setValue(scrollBar.getMax());
    }

    @Override
    public void setCurrentScrollingState(ScrollingState currentState) {
        this.currentScrollState = currentState;
    }

    public void refreshListHeight() {
        flingPane.getContent().ifPresent(pane -> {
            pane.setPrefHeight(getHeight());
        });
    }

    /**
     * A press marks SCROLLBAR_SCROLLING so value changes drive the content; release returns to
     * NOT_SCROLLING only if that state is still set.
     */
    private ScrollBar getScrollBar() {
        ScrollBar scrollBar = new ScrollBar();
        scrollBar.setOrientation(Orientation.VERTICAL);
        scrollBar.getStylesheets().add(getClass().getResource("/fxml/utils/scrollbar.css").toExternalForm());

        scrollBar.setOnMouseExited( event -> {
            if (currentScrollState != ScrollingState.SCROLLBAR_SCROLLING)
                // Сбрасываем ширину к исходной
                setScrollBarPaneWidth(false, Cursor.DEFAULT);
        });

        scrollBar.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            currentScrollState = ScrollingState.SCROLLBAR_SCROLLING;
        });

        scrollBar.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            if (currentScrollState == ScrollingState.SCROLLBAR_SCROLLING)
                currentScrollState = ScrollingState.NOT_SCROLLING;
        });

        // While dragging, the new value negated becomes the content's translateY; 250 gives -250.
        scrollBar.valueProperty().addListener((observableValue, oldValue, newValue) -> {
            if (currentScrollState == ScrollingState.SCROLLBAR_SCROLLING ) {

                double nValue = newValue.doubleValue() * -1;

                flingPane.getContent().ifPresent(pane ->
                    pane.setTranslateY(nValue)
                );
            }

            // A rising value below 15 calls scrollDown once and sets ADD_CHILD_TO_SCROLL, so the
            // next value change only clears that state; a falling value calls scrollUp on every
            // change.
            if (iScrollListener != null) {
                if (currentScrollState != ScrollingState.ADD_CHILD_TO_SCROLL) {
                    if (oldValue.doubleValue() < newValue.doubleValue()) {
                        if (newValue.doubleValue() < 15) {
                            currentScrollState = ScrollingState.ADD_CHILD_TO_SCROLL;
                            iScrollListener.scrollDown(scrollBar.getMax(), newValue.doubleValue());
                        }
                    } else
                        iScrollListener.scrollUp(scrollBar.getMax(), newValue.doubleValue());
                } else
                    currentScrollState = ScrollingState.NOT_SCROLLING;
            }

            // Skipped during FIRST_INIT; the button hides within 10 of max and shows otherwise.
            if(iFlingPane != null && currentScrollState != ScrollingState.FIRST_INIT)
                if (newValue.doubleValue() >= scrollBar.getMax() - 10)
                    iFlingPane.hideButton();
                else
                    iFlingPane.showButton();

        });

        return scrollBar;
    }

    /**
     * Fixes pref, min and max width to 10 only when max width differs, and changes the cursor only
     * when it differs.
     */
    private void setScrollBarPaneWidth(boolean isFocused, Cursor cursor) {
        int FOCUSED_WIDTH = 10;
        int NOT_FOCUSED_WIDTH = 5;

        int oldWidth = (int) scrollBar.getWidth();
        int width = FOCUSED_WIDTH;
        if (scrollBar.getMaxWidth() != width) {
            scrollBar.setPrefWidth(width);
            scrollBar.setMinWidth(width);
            scrollBar.setMaxWidth(width);
        }

        if( this.scrollBar != null && scrollBar.getCursor() != cursor)
            this.scrollBar.setCursor(cursor);

    }

    /**
     * Collects the children whose scene bounds intersect the content's bounds; the content is cast
     * to VBox.
     */
    private List<Node> getVisibleNodes() {
        List<Node> visibleNodes = new ArrayList<>();
        Optional<Pane> oPane = flingPane.getContent();
        if (oPane.isPresent()) {
            VBox pane = (VBox) oPane.get();
            Bounds paneBounds = pane.localToScene(pane.getBoundsInParent());
            for (Node n : pane.getChildrenUnmodifiable()) {
                Bounds nodeBounds = n.localToScene(n.getBoundsInLocal());
                if (paneBounds.intersects(nodeBounds)) {
                    visibleNodes.add(n);
                }
            }
        }
        return visibleNodes;
    }

    /**
     * Returns the live child list; with no content it returns a new empty list, so changes to it
     * have no effect.
     */
    public ObservableList<Node> getChildrenPanes (){
        Optional<Pane> oPane = flingPane.getContent();
        if (oPane.isPresent())
            return oPane.get().getChildren();

        return FXCollections.observableArrayList();
    }

    /**
     * The height listener is created first because the initial content registers it; the scrollbar
     * is built before setScrollBarPaneWidth reads it.
     */
    private void initComponents(){
        myHeightChangeListener = new MyHeightChangeListener();

        if(iFlingPane != null)
            flingPane = new FlingPane(this);
        else
            flingPane = new FlingPane();

        flingPane.setFlingDirection(FlingPane.FlingDirection.VERTICAL);
        HBox.setHgrow(flingPane, Priority.ALWAYS);
        VBox.setVgrow(flingPane, Priority.ALWAYS);

        scrollBar = getScrollBar();
        setScrollBarPaneWidth(false, Cursor.DEFAULT);

        // Outside a scrollbar drag, wheel input switches to FLING_SCROLLING so
        // MyTranslateChangeListener mirrors the movement onto the scrollbar; during a drag it only
        // sets the scene cursor to a hand.
        flingPane.addEventFilter(ScrollEvent.SCROLL, event -> {

            if (currentScrollState != ScrollingState.SCROLLBAR_SCROLLING) {
                if (currentScrollState != ScrollingState.FLING_SCROLLING)
                    currentScrollState = ScrollingState.FLING_SCROLLING;

                flingPane.onScrollAction (scrollBar.getValue(), event.getDeltaY() < 0 ? -SCROLL_SPEED  : SCROLL_SPEED );

                if( iOnScrollAction != null)
                    iOnScrollAction.scrolling();
            } else {
                ((Node) event.getSource()).getScene().setCursor(Cursor.HAND);
            }
        });

        flingPane.setStyle("-fx-background-color:  transparent;");
        getChildren().addAll(flingPane, scrollBar);

        // Bottom alignment keeps a list shorter than the view at the bottom.
        VBox listPane = new VBox();
        listPane.setAlignment(Pos.BOTTOM_LEFT);
        listPane.heightProperty().addListener( myHeightChangeListener);
        listPane.setStyle("-fx-background-color:  transparent;");

        if (myTranslateChangeListener == null) {
            myTranslateChangeListener = new MyTranslateChangeListener();
        }

        listPane.translateYProperty().addListener(myTranslateChangeListener);

        listPane.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> listPane.requestFocus());
        flingPane.setContent(listPane);
        setStyle("-fx-background-color:  transparent;");
        // Stays hidden until the height listener finds content taller than the view.
        this.scrollBar.setVisible(false);

    }

    public void removeScrollBar(){
        scrollBar.setVisible(false);
    }

    /**
     * Only true adds a listener, and each true call adds another one that recomputes the range
     * from the new height.
     */
    public void setMyHeightChangeListener(boolean mode) {
        if(mode) this.heightProperty().addListener(
                (observableValue, oldValue, newValue) -> setScrollBarValues(newValue.doubleValue()));
    }

    /**
     * layout runs before showing so the content is sized when it appears.
     */
    public void showOpaquePane(){
        flingPane.getContent().ifPresent(pane -> {
            pane.layout();
            pane.setVisible(true);
        });
    }

    public void hideOpaquePane(){
        flingPane.getContent().ifPresent(pane -> {
            pane.setVisible(false);
        });
    }

    /**
     * Acts only in FLING_SCROLLING: translateY -250 gives scrollbar value 250. In that state the
     * scrollbar listener does not write translateY back, so the two updates do not feed each
     * other.
     */
    class MyTranslateChangeListener implements ChangeListener<Number> {

        @Override
        public void changed (ObservableValue <? extends Number > observableValue, Number oldValue, Number newValue) {
            if (currentScrollState == ScrollingState.FLING_SCROLLING) {
                scrollBar.setValue(newValue.doubleValue() * -1);
                if(iFlingPane != null) {
                    iFlingPane.correctionTranslateY(newValue.doubleValue());
                }
            }
        }

    }

    /**
     * oldPane holds the previous content's size and offset from invalidateList.
     */
    class MyHeightChangeListener implements ChangeListener <Number>{

        private Pane oldPane;

        public void setOldPane(Pane oldPane) {
            this.oldPane = oldPane;
        }

        @Override
        public void changed (ObservableValue <? extends Number > observableValue, Number oldValue, Number newValue) {
            flingPane.getContent().ifPresent(pane -> {
                setScrollBarVisibility();
                // Covers a zero-height view or content at least as tall as the view.
                if (getHeight() == 0 || pane.getHeight() >= getHeight()) {
                    if (currentScrollState == ScrollingState.FIRST_INIT) {
                        moveScrollBarWithDelay();
                        currentScrollState = ScrollingState.NOT_SCROLLING;
                    }else if (currentScrollState == ScrollingState.ADD_CHILD_TO_SCROLL) {
                        double delta = newValue.doubleValue() - oldValue.doubleValue();
                        double oldScrollValue = scrollBar.getValue();
                        scrollBar.setMax(newValue.doubleValue() - currentHeight);
                        scrollBar.setVisibleAmount(scrollBar.getMax() * currentHeight / newValue.doubleValue());
                        scrollBar.setValue(oldScrollValue + delta);
                    } else if(oldPane != null && pane.getHeight() < oldPane.getHeight()) {
                        pane.setTranslateY(oldPane.getTranslateY());
                        scrollBar.setValue(oldPane.getTranslateY() * -1);
                        setScrollBarValues(getHeight());
                    } else {
                        setScrollBarValues(getHeight());
                    }
                } else {
                    // With content shorter than the view only FIRST_INIT is handled; other states
                    // leave the range as it is.
                    if (currentScrollState == ScrollingState.FIRST_INIT) {
                        moveScrollBarWithDelay();
                        currentScrollState = ScrollingState.NOT_SCROLLING;
                    }
                }

                // Same rule as the scrollbar listener: the button hides within 10 of max.
                if(iFlingPane != null){
                    if (scrollBar.getValue() >= scrollBar.getMax() - 10)
                        iFlingPane.hideButton();
                    else
                        iFlingPane.showButton();
                }
            });
        }
    }





}
