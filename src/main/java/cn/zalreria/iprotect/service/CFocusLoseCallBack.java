/*
 * A listener with one no-argument method, onFocusLost, for reacting to lost focus.
 */
package cn.zalreria.iprotect.service;

public interface CFocusLoseCallBack
{
	void onFocusLost();
}
