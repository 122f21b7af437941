package com.zalreria.cordova.plugin;

/**
 * What a keyboard shown with no edit view reports: the input changed (the char carries the length),
 * the view was pushed up, the keyboard closed, the input was confirmed, the keyboard opened.
 */
public enum KeyBoardState {
	PasswordChanged, DerivedPush, CloseInfo, ConfirmInfo, OpenInfo
}
