/*
 * Handle for a submitted task, used to cancel it or read its progress.
 */
package com.obtatec.ringtone.communication;

public interface Future {

    /**
     * Cancels the task.
     */
    public void cancel();

    public int getProgress();

}
