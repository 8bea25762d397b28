/*
 * Declares read access to a response's result code and message text.
 */
package com.obtatec.ringtone.cmcc;

public interface ResponseInterface {
    public String getResCode();

    public String getResMsg();
}
