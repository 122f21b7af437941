/*
 * Holds one shared driver constant, a buffer size of 8192.
 */
package com.mividex.driver;

public interface DriverConfig {

	public static final int BUFFER_SIZE = 8192;

}
