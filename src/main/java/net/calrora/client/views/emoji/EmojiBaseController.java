/*
 * Throttles two streams of UI requests with RxJava and runs their work on the JavaFX thread.
 * Resize requests run a caller-supplied rebuild action. Visibility checks give each not-yet-loaded
 * EmojiButton inside a ScrollPane's GridPane its image once that button overlaps the pane's scene
 * area. Each stream is created lazily on first use, and a shared isResizing flag drops visibility
 * checks that pass while a rebuild is pending. dispose tears both streams down, and the next
 * onResize or onCheckVisible call creates them again.
 */
package net.calrora.client.views.emoji;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;

public class EmojiBaseController {
    /**
     * Disposing the composites cancels both subscriptions; nulling them and the subjects makes the
     * init methods build fresh ones on the next call.
     */
    public void dispose(){
        
        if(disposables != null){         
            disposables.dispose();
            disposables.clear();
            disposables = null;
        }
        
        if(disposablesResize != null){            
            disposablesResize.dispose();
            disposablesResize.clear();
            disposablesResize = null;
        }
        
        updateObserver = null;
        resizeObserver = null;
        
        ClientSingleton.toLog(getClass().getSimpleName(), "on dispose ");
    }
    
    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable disposablesResize = new CompositeDisposable();
    /**
     * Set when a debounced resize passes and cleared after its action runs on the FX thread or on
     * error; while true, visibility checks are discarded.
     */
    private boolean isResizing;
    private PublishSubject<ScrollPane> updateObserver;
    private PublishSubject<Boolean> resizeObserver;
    
    /**
     * Only the action passed on the first call after creation or dispose is kept; later calls just
     * emit into the existing stream.
     */
    public void onResize(MyAction myAction) {
        if(resizeObserver == null){
            initResizeObserver(myAction);
        }     
        resizeObserver.onNext(true);
    }
    
    public void onCheckVisible(ScrollPane scrollPane) {
        if(updateObserver == null){
            initUpdateObserver();
        }
        updateObserver.onNext(scrollPane);
    }
    
    private void initResizeObserver(MyAction myAction) {
        resizeObserver = PublishSubject.create();
        
        if(disposablesResize == null){
            disposablesResize = new CompositeDisposable();
        }
        
        // debounce keeps only the last request after 100 ms without a new one, so a burst of width
        // changes runs the action once.
        disposablesResize.add(resizeObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .doOnError(this::onError)
                .switchMap(value -> {
                    // Set on the debounce thread before the action is posted to the FX thread, so
                    // a visibility check passing in between already sees the flag.
                    isResizing = true;
                    return Observable.just(0);
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        integer -> {
                            myAction.execute();
                            isResizing = false;
                        },
                        this::onError
                )
        );
    }
    
    /**
     * Clearing the flag keeps a failed resize from blocking visibility checks for good.
     */
    private void onError(Throwable throwable) {
        throwable.printStackTrace();
        isResizing = false;
    }
    
    // WHEN VISIBLE, LOAD ICON
    private void initUpdateObserver() {
        updateObserver = PublishSubject.create();
                
        if(disposables == null){
            disposables = new CompositeDisposable();
        }
        
        // Scroll events come in bursts; the 100 ms debounce checks only the latest pane.
        disposables.add(updateObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .doOnError(throwable -> throwable.printStackTrace())
                .switchMap(value -> {
                    // While isResizing is set the check emits nothing and is lost; a later scroll
                    // or delayed check has to trigger it again.
                    if(isResizing){
                        return Observable.empty();
                    }else{
                        return Observable.just(value);
                    }
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        pane -> {
                        
                            List<Node> visibleNodes = new ArrayList<>();
                            // Pane and button bounds are both converted to scene coordinates, so a
                            // button counts as visible when it overlaps any part of the
                            // ScrollPane's own area.
                            Bounds paneBounds = pane
                                    .localToScene(pane.getBoundsInLocal());
                            
                            if(pane.getContent() instanceof GridPane){
                                for (Node n : ((GridPane)pane.getContent()).getChildrenUnmodifiable()) {
                                    // Every child is cast to EmojiButton; EmojisController fills
                                    // these grids only with EmojiButtons.
                                    EmojiButton emojiButton = (EmojiButton) n;
                                    // Buttons that already have their image are skipped, so each
                                    // check only touches new ones.
                                    if(emojiButton.isHasImage()){
                                        continue;
                                    }
                                    Bounds nodeBounds = n.localToScene(n.getBoundsInLocal());
                                    if (paneBounds.intersects(nodeBounds)) {
                                        visibleNodes.add(n);
                                    }                                      
                                }
                            }
                            
                            // setImagePath flips hasImage to true, and the button's change
                            // listener then loads its icon.
                            visibleNodes.forEach(node -> ((EmojiButton)node).setImagePath());
                            ClientSingleton.toLog(getClass().getSimpleName(), "iconsCount = " + EmojisController.iconsCount);
                        },
                        throwable -> throwable.printStackTrace()
                )
        );
    }
   
}
