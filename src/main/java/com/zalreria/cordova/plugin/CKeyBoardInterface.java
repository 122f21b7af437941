package com.zalreria.cordova.plugin;

/**
 * Told "show" and "hide" as a plugin keyboard opens and closes.
 */
public interface CKeyBoardInterface {

	void setState(String state);
}
