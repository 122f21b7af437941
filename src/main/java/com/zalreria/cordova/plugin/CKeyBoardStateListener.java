package com.zalreria.cordova.plugin;

public interface CKeyBoardStateListener {

	void onStateChanged(KeyBoardState keyBoardState, char charValue);
}
