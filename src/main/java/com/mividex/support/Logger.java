/*
 * Exposes the driver utility logger in this package without adding any members.
 */
package com.mividex.support;

public class Logger extends com.mividex.driver.util.Logger {
}
