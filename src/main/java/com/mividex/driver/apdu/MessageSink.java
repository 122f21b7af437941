/*
 * Receives status, message and error text through three separate callbacks.
 */
package com.mividex.driver.apdu;

public interface MessageSink
{
    void onStatus(String text);
    void onMessage(String text);
    void onError(String text);

}
