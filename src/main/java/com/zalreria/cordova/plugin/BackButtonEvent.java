/*
 * Single-method interface, so an anonymous class or lambda can implement it.
 */
package com.zalreria.cordova.plugin;

/**
 * The back key's handler while a plugin holds it (see BaseCdrActivity.setBackButtonState). True
 * when the key was handled.
 */
public interface BackButtonEvent {
	boolean onBackKeyDown();
}
