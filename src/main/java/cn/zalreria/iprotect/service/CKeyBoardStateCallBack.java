/*
 * CKeyBoardSet calls onInputStart with its edit view each time the window opens.
 */
package cn.zalreria.iprotect.service;

import cn.zalreria.iprotect.view.CEditTextView;

public interface CKeyBoardStateCallBack
{
	void onInputStart(CEditTextView view);
}
