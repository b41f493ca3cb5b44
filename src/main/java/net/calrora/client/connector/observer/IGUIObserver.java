package net.calrora.client.connector.observer;

/**
 * Actions are plain string keys. One observable may be registered under many actions and is
 * removed per action.
 */
public interface IGUIObserver {

    /**
     * Register GUI Observable object for given action
     */
    void registerObserver(IGUIObservable observable, String action);

    /**
     * Register GUI Observable object for set of actions in one step
     */
    void registerObserver(IGUIObservable observerable, String[] actions);

    /**
     * Remove from the observers list the Observable instance registered for given action
     */
    void removeObserver(IGUIObservable observerable, String action);

    /**
     * Remove all {@link IGUIObservable Observables} from all action Observers' List
     */
    void releaseAllObservers();
}
