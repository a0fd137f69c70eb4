package com.selreria.rivera;

/**
 * What a screen keeps of its running track-info load. The screen holds one field of this type for
 * whichever load is running, so it can drop it when the dialog is cancelled or the screen stops.
 * The load tasks implement it through AsyncTask's own cancel.
 */
public interface PendingTaskHandle {

    boolean cancel(boolean mayInterruptIfRunning);
}
