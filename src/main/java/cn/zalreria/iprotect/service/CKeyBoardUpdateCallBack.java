/*
 * CKeyBoardSet's own implementation forwards only the length, cast to a char, to its state
 * listener.
 */
package cn.zalreria.iprotect.service;

/**
 * Reports the input of a keyboard with no edit view: its name, the input length and its
 * complexity.
 */
public interface CKeyBoardUpdateCallBack
{
	void onUpdate(String name, int length, char complexDegree);
}
