/*
 * Serializable tree of the whole modem configuration: scalar settings, three fixed-size int
 * tables, thirteen channel modes split into 7 primary and 6 secondary, and a header.
 */
package com.mividex.driver.audio.model;

import java.io.Serializable;

/**
 * The audio modem settings that AudioConfigStore packs for Native.AudioConfig and saves to the
 * esconf file. A new instance holds zeros; createDefaultConfig fills in the defaults.
 */
public class AudioConfig implements Serializable {
    public int version;
    public int flags;
    public int frameMs;
    public int profile;
    public int channelSelection;
    public int signalLevel;
    public int auxParam1;
    public int auxParam2;
    public int auxParam3;
    public int[] tuning = new int[20];
    public int[] extraTuning = new int[16];
    public int[] savedSelections = new int[8];
    public AudioChannelConfig[] primaryModes = new AudioChannelConfig[7];
    public AudioChannelConfig[] secondaryModes = new AudioChannelConfig[6];
    /**
     * Java serialization needs the nested types to be Serializable as well, which they are.
     */
    public AudioHeaderConfig header = new AudioHeaderConfig();

    /**
     * Every mode slot is filled, so neither array holds null unless a caller replaces an entry.
     */
    public AudioConfig() {
        for (int i = 0; i < primaryModes.length; i++) {
            primaryModes[i] = new AudioChannelConfig();
        }
        for (int i = 0; i < secondaryModes.length; i++) {
            secondaryModes[i] = new AudioChannelConfig();
        }
    }
}
