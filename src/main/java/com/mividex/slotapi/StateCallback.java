/*
 * Receives Event notifications; extending Serializable marks every implementation as Serializable.
 */
package com.mividex.slotapi;

import java.io.Serializable;

public interface StateCallback extends Serializable {
    void onStateChanged(Event message);
}
