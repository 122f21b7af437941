/*
 * Plain serializable holder with public fields and no logic; a new instance holds zeros.
 */
package com.mividex.driver.audio.model;

import java.io.Serializable;

/**
 * The three header values of an audio config, packed high, mid, low.
 */
public class AudioHeaderConfig implements Serializable {
    public int high;
    public int mid;
    public int low;
}
