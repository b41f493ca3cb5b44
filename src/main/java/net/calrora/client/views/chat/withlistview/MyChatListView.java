/*
 * A ListView of chat messages that adds inertial wheel scrolling and drives a scroll-to-bottom
 * button through IChatListCell. setIChatListCell must be called first: it installs the items, the
 * stylesheet and the ChatListViewCell factory, then schedules a timer action with a 1500 ms delay.
 * That action finds the skin's VirtualFlow and vertical ScrollBar, installs smooth scrolling once
 * per new scroll bar and updates the button. The cached virtualFlow is then used to find visible
 * cells by message id, to scroll, and to report the first and last visible indexes, falling back
 * to ListView.scrollTo or -1 while it is still null.
 */
package net.calrora.client.views.chat.withlistview;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.IntStream;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.AccessibleAttribute;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.chat.interfaces.IChatListCell;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class MyChatListView  extends ListView<MessageInfo>{
    private SessionInfo sessionInfo;
    private VirtualFlow<ChatListViewCell> virtualFlow;
    private ScrollBar scrollBar;
    /**
     * The scroll bar that smooth scrolling was last installed on; comparing against it keeps
     * listeners and handlers from being added twice to the same bar.
     */
    private ScrollBar smoothScrollBar;
    
    private IChatListCell iChatListCell;
    
    public void setIChatListCell(final IChatListCell iChatListCell, ObservableList<MessageInfo> observableList) {
        setItems(observableList);
        this.iChatListCell = iChatListCell;
        this.getStylesheets().clear();
        this.getStylesheets().add(getClass().getResource("/extracss/mylistview.css").toExternalForm());
        this.setOrientation(Orientation.VERTICAL);
        this.setCellFactory(listView -> new ChatListViewCell(iChatListCell));
            
        initScrollListener();
    }
    
    
    /**
     * The lookups run in the timer action rather than directly, because the VirtualFlow and scroll
     * bar exist only once the skin has been built. getFirstVisibleCellIndex and
     * getLastVisibleCellIndex call this again while virtualFlow is still null.
     */
    private void initScrollListener(){
        TimerExecutor.getInstance().setMyAction(() -> {
            virtualFlow = (VirtualFlow<ChatListViewCell>) this.lookup(".virtual-flow");
            scrollBar = (ScrollBar) this.queryAccessibleAttribute(AccessibleAttribute.VERTICAL_SCROLLBAR);

            if(scrollBar != null && scrollBar != smoothScrollBar){
                smoothScrollBar = scrollBar;
                smoothScrollingListView(0.09);
            }
            // Fallback when the CSS lookup finds nothing: take the skin's first child, which the
            // cast treats as the VirtualFlow.
            if(virtualFlow == null) {
                ListViewSkin<MessageInfo> ls = (ListViewSkin<MessageInfo>) this.getSkin();
                if(ls != null)
                    virtualFlow = (VirtualFlow<ChatListViewCell>) ls.getChildren().get(0);
            }

            if (virtualFlow != null){
                ChatListViewCell lastCell = virtualFlow.getLastVisibleCell();
                // The button shows when the last visible row is not the last item; with 50 items,
                // row 47 as last visible shows it and row 49 hides it.
                if(lastCell != null && lastCell.getIndex() != this.getItems().size() -1)
                    iChatListCell.showScrollButton();
                else 
                    iChatListCell.hideScrollButton();
            }
        }).startWithDelay(1500);
    }
    
    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public void setListViewItems(ObservableList<MessageInfo> items) {
        this.setItems(items);
    }
    
    
    /**
     * Scans only the cells the flow currently holds, so a message scrolled far out of view yields
     * empty; if several cells match, the last one wins.
     */
    public Optional<ChatListViewCell> getChatListCell(String messageId) {
        AtomicReference<ChatListViewCell> chatListCellAtomicReference = new AtomicReference<>();
        if(virtualFlow != null){
            IntStream.range(0, virtualFlow.getCellCount()).forEach((i) -> {
                ChatListViewCell chatListViewCell = virtualFlow.getVisibleCell(i);
                if(chatListViewCell != null)
                    chatListViewCell.getMessageId().ifPresent((mId) -> {
                        if(mId.equals(messageId)){
                            chatListCellAtomicReference.set(chatListViewCell);
                        }
                    });
            });
        }
        if(chatListCellAtomicReference.get() != null)
            return Optional.of(chatListCellAtomicReference.get()); 
        return Optional.empty();
    }
    
    
    /**
     * Prefers scrolling the flow to an already visible cell that holds the message at index, so
     * that cell ends up at the bottom of the view. When the flow is missing, the index is too
     * large, the message has no id or no cell matches, it falls back to ListView.scrollTo(index).
     */
    public void scrollToBottom(int index) {
        if(virtualFlow != null) {
            MessageInfo messageInfo = null;
            if(index < this.getItems().size())
                messageInfo = this.getItems().get(index);
            if(messageInfo != null && messageInfo.getId()!= null) {
                String messageId = messageInfo.getId();
                AtomicReference<ChatListViewCell> chatListCellAtomicReference = new AtomicReference<>();
                IntStream.range(0, virtualFlow.getCellCount()).forEach((i) -> {
                    ChatListViewCell chatListViewCell = virtualFlow.getVisibleCell(i);
                    if(chatListViewCell != null)
                        chatListViewCell.getMessageId().ifPresent((mId) -> {
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "ON_SCROLL_TO_UNREAD scrollToBottom id="+mId);
                            if(mId.equals(messageId)){
                                chatListCellAtomicReference.set(chatListViewCell);
                            }
                        });
                });
                ClientSingleton.toLog(this.getClass().getSimpleName(), "ON_SCROLL_TO_UNREAD scrollToBottom chatListViewCellAtomicReference.get()="+chatListCellAtomicReference.get());
                if(chatListCellAtomicReference.get() != null) {
                    // The flow scroll is deferred through runLater; the reference is read again at
                    // that point, after the scan has finished.
                    ClientSingleton.getInstance().runLater(() -> {
                        virtualFlow.scrollToBottom(chatListCellAtomicReference.get());
                    });
                } else
                    scrollTo(index);
            } else
                scrollTo(index);
        } else
            scrollTo(index);
    }
    
    public void scrollToIndex(int index) {
        if(virtualFlow != null)
            virtualFlow.scrollTo(index);
        else
            scrollTo(index);
    }
    
    /**
     * Returns -1 while the flow has not been found, retrying the lookup as a side effect. It also
     * returns -1 when no cell is visible, because getIndex on a null cell throws and the exception
     * is caught and logged.
     */
    public int getFirstVisibleCellIndex() {
        int lastCellIndex = -1;
        try {
            if(virtualFlow == null) {
                initScrollListener();
                return lastCellIndex;
            }
            lastCellIndex = virtualFlow.getFirstVisibleCell().getIndex();
        } catch(Exception ex) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Error in getLastVisibleCellIndex: "+ ex);
        }
        return lastCellIndex;
    }
    
    /**
     * Same contract as getFirstVisibleCellIndex, but using the last visible cell.
     */
    public int getLastVisibleCellIndex() {
        int lastCellIndex = -1;
        try {
            if(virtualFlow == null) {
                initScrollListener();
                return lastCellIndex;
            }
            lastCellIndex = virtualFlow.getLastVisibleCell().getIndex();
        } catch(Exception ex) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "Error in getLastVisibleCellIndex: "+ ex );
        }
        return lastCellIndex;
    }
    
    
    public void smoothScrollingListView(double speed) {
        smoothScrollingListView(speed, Orientation.VERTICAL, (bounds) -> {
                                    return bounds.getHeight();
                                });
    }
    
    public void smoothHScrollingListView(double speed) {
        smoothScrollingListView(speed, Orientation.HORIZONTAL, (bounds) -> {
                                    return bounds.getWidth();
                                });
    }
    
    
    /**
     * The vertical case uses the cached scrollBar field, so initScrollListener must have set it
     * first; the horizontal case queries the bar itself.
     */
    private void smoothScrollingListView(double speed,final Orientation orientation,
                                         final Function<Bounds, Double> sizeFunc){
        final ScrollBar scrollBar = orientation == Orientation.HORIZONTAL
                ? (ScrollBar) this.queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR)
                : this.scrollBar;
        
        // Any value change, whether from the wheel, a drag or the animation, re-evaluates the
        // scroll button, skipping it while the last visible index is unknown (-1).
        scrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                                    int lastCellIndex = getLastVisibleCellIndex();
                                    if(lastCellIndex != -1) {
                                        if(getLastVisibleCellIndex() != getItems().size() -1)
                                            iChatListCell.showScrollButton();
                                        else 
                                            iChatListCell.hideScrollButton();
                                    }
                                });
        
        scrollBar.setUnitIncrement(5);

        // Friction per derivative order. Only derivative[0] receives pushes, since push has one
        // entry. Each frame the higher orders accumulate the lower ones, so the last entry acts as
        // the velocity.
        double[] friction = new double[]{0.9, 0.1, 0.05, 0.04, 0.03, 0.02, 0.01, 0.04, 0.01, 0.008, 0.008, 0.008, 0.008, 0.0006, 0.0005, 0.00003, 0.00001};
        double[] push = new double[]{speed};
        double[] derivative = new double[friction.length];
        
        double[] lastLastCellPosition = {0.0};
        
        Timeline timeline = new Timeline();
        
        // Starting a drag cancels any inertial scroll, so the animation does not fight the
        // pointer.
        EventHandler<MouseEvent> onDragHandler = (mouseEvent) ->{
                             timeline.stop();
               };
               
        EventHandler<ScrollEvent> onScrollHandler = (scrollEvent) -> {
                             lastLastCellPosition[0] = getLastVisibleCellIndex(); 
                             if(scrollEvent.getEventType() == ScrollEvent.SCROLL) {
                                 // Wheel up (positive deltaY) lowers the value and scrolls toward
                                 // the top; repeated events add up, so fast wheeling builds speed.
                                 double direction = scrollEvent.getDeltaY() >0 ? -1 : 1;
                                 for (int i = 0; i < push.length; i++) {
                                     derivative[i] += direction * push[i];
                                 }
                            if (timeline.getStatus() == Animation.Status.STOPPED) {
                                timeline.play();
                            }
                             }
                             // Every scroll event type is consumed here, whether or not it moved
                             // anything, so it does not bubble any further.
                             scrollEvent.consume();
                };
        // The handlers go on the bar's parent rather than the bar, so scroll events from the
        // parent's other children also bubble through them.
        if (scrollBar.getParent() != null) {
            scrollBar.getParent().addEventHandler(MouseEvent.DRAG_DETECTED, onDragHandler);
            scrollBar.getParent().addEventHandler(ScrollEvent.ANY, onScrollHandler);
        }

        // Moves both handlers when the bar is re-parented, so they never stay on an old parent or
        // go missing.
        scrollBar.parentProperty().addListener((obs, oldParent, newParent) ->{
                                                if (oldParent != null) {
                                                   oldParent.removeEventHandler(MouseEvent.DRAG_DETECTED, onDragHandler);
                                                   oldParent.removeEventHandler(ScrollEvent.ANY, onScrollHandler);
                                                }
                                                if (newParent != null) {
                                                   newParent.addEventHandler(MouseEvent.DRAG_DETECTED, onDragHandler);
                                                   newParent.addEventHandler(ScrollEvent.ANY, onScrollHandler);
                                                }
            
        });

        // Each frame damps the derivatives by friction and integrates them into the scroll position
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(3), event -> {
            // Trace of one wheel-down with speed 0.09 from rest: derivative[0] becomes 0.09, the
            // first frame damps it to 0.081, and the cascade copies 0.081 into every higher entry,
            // so the velocity starts at 0.081.
            for (int i = 0; i < derivative.length; i++) {
                derivative[i] *= friction[i];
            }
            // Runs from index 1 upward, so each entry adds the previous entry after that entry has
            // already been updated.
            for (int i = 1; i < derivative.length; i++) {
                derivative[i] += derivative[i - 1];
            }
            double dValry = derivative[derivative.length - 1];
            double size = sizeFunc.apply(scrollBar.getLayoutBounds());
            // Velocity is scaled by the scrollbar size and the bar's range and clamped to it; a
            // velocity of 10 on a 500-pixel 0..1 bar moves the value by 0.02.
            scrollBar.valueProperty().set(Math.min(Math.max(scrollBar.getValue() + dValry / size * (scrollBar.getMax() - scrollBar.getMin()), scrollBar.getMin()), scrollBar.getMax()));
            lastLastCellPosition[0] = scrollBar.getValue();
            // Stops once the velocity magnitude drops below 0.001, so the animation ends by itself
            // after the wheel stops.
            if (Math.abs(dValry) < 1 && Math.abs(dValry) < 0.001) {
                    timeline.stop();
            }
        }));
        // Repeats the 3 ms frame until the stop condition above or a drag stops it; scroll events
        // restart it when it is stopped.
        timeline.setCycleCount(Timeline.INDEFINITE);
    }
    
}
