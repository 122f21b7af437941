/*
 * Four distinct constants with no data or behaviour of their own.
 */
package com.webank.mbank.web;

/**
 * What the back button and the system back key do in the container.
 */
public enum BackMode {
    BACK, CLOSE, HIDDEN, BY_H5
}
