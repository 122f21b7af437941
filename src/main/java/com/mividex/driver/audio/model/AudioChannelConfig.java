/*
 * Plain serializable holder of one channel mode's fifteen ints, with public fields and no logic.
 * Every field is zero until it is filled.
 */
package com.mividex.driver.audio.model;

import java.io.Serializable;

/**
 * One modem channel mode: a 32-int block in the buffers AudioConfigStore hands to the natives.
 */
public class AudioChannelConfig implements Serializable {
    public int period;
    public int pairedPeriod;
    public int mode;
    public int aux3;
    public int aux4;
    public int level;
    public int frameLength;
    public int blockLength;
    public int flags;
    public int aux9;
    public int aux10;
    public int micChannel;
    public int aux12;
    public int aux13;
    public int mask;
}
