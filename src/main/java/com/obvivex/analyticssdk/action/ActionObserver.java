package com.obvivex.analyticssdk.action;

/**
 * Receives the outcome of a BaseAction; both methods are called on the action's background
 * thread.
 */
public abstract class ActionObserver {
    protected final BaseAction action;

    /**
     * Register the observer with BaseAction.addObserver before execute, because perform reads the
     * list on another thread.
     */
    public ActionObserver(BaseAction action) {
        this.action = action;
    }

    /** Any answer other than HTTP 200, or code -1 when the request failed with no answer. */
    public abstract void onResult(int code, String message);

    /** HTTP 200; result is the server's answer text. */
    public abstract void onComplete(Object result);
}
