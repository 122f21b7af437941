package com.mividex.device;

/**
 * Defines communication types.
 */
public enum CommType {

    /**
     * Audio communication
     */
    ES_COMMTYPE_AUDIO,

    /**
     * Blue tooth 3.0 communication
     */
    ES_COMMTYPE_BT3,

    /**
     * Blue tooth 4.0 communication.
     */
    ES_COMMTYPE_BT4,

    /**
     * USB OTG communication.
     */
    ES_COMMTYPE_OTG,

}
