/*
 * One-method hook that CKeyBoardSet's finish handler consults after broadcasting and reporting
 * ConfirmInfo.
 */
package cn.zalreria.iprotect.service;

/**
 * Called when a finish key is pressed; true lets the keyboard close.
 */
public interface CKeyBoardFinishCallBack
{
	boolean onFinish();
}
