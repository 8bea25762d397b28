/*
 * Callbacks that OnlineManager makes on its handler's thread for each task outcome: cancel,
 * failure code, progress percent, or received bytes or file.
 */
package com.obtatec.ringtone.communication;

import java.io.File;

public interface ITransferListener {
    public void onTaskCanceled(int taskId);

    public void onTaskFailed(int taskId, int error);
    
    public void onProgressUpdate(int taskId, int progress);

    public void onReceive(int taskId, byte[] retByte);

    public void onReceive(int taskId, File file);

}
