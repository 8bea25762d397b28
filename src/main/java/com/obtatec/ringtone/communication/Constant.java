/*
 * Shared codes: message what values that tasks send (1 to 3 for results, 101 to 103 for failures),
 * queue policy values, and the two keys of each message's data map.
 */
package com.obtatec.ringtone.communication;

public class Constant {

    public static final int CMCC_EXCEPTION = 103;
    public static final int LIFO  = 202;
    public static final int FIFO  = 201;
    public static final int TASK_CANCELED = 2;
    public static final int RECEIVE = 1;
    public static final int PROGRESS_UPDATE = 3;
    public static final int NETWORK_EXCEPTION = 102;
    public static final int URL_ERROR = 101;

    public static final String TASK_ID = "taskId";
    public static final String DATA = "data";

}
