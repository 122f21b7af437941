/*
 * An immutable value object. The two-argument constructor uses code 0, and only type has a getter,
 * so id and code appear only through toString.
 */
package com.mividex.slotapi;

import java.io.Serializable;

/**
 * A connector's state event for its StateCallbacks: type (0 disconnected, 1 connecting, 2
 * connected, 4 error), the device id, and an error code for type 4.
 */
public class Event implements Serializable {
	private final int type;
	private final int id;
	private final int code;

	public Event(int type, int id) {
		this(type, id, 0);
	}

	public Event(int type, int id, int code) {
		this.type = type;
		this.id = id;
		this.code = code;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return "Event[type=" + type + ", id=" + id + ", code=" + code + "]";
	}
}
