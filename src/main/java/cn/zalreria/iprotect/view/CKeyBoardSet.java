/*
 * A bottom-anchored popup that stacks three views (keys, top layer, head) in one FrameLayout and
 * wires them to the keyboard library. Each onInitialize builds a new CKbdJniLib under attr.name,
 * applies the settings and registers the private update and finish handlers with the views. The
 * name-only overload also publishes this set in a static name map that getCKeyBoardSet reads. The
 * edit-view overload instead binds the views to the edit view and never enables outside-touch
 * closing. show() waits for the parent's window token before opening, and the optional state
 * listener hears OpenInfo, CloseInfo, PasswordChanged and ConfirmInfo from show, dismiss and the
 * two handlers.
 */
package cn.zalreria.iprotect.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardStateCallBack;
import cn.zalreria.iprotect.service.CKeyBoardUpdateCallBack;

import com.zalreria.cordova.plugin.CKeyBoardStateListener;
import com.zalreria.cordova.plugin.KeyBoardState;

import java.util.HashMap;
import java.util.Map;

/**
 * The keyboard window: the key view with the top layer and the head over it, at the bottom of the
 * screen, SOFT_KBD_HEIGHT_SCALE tenths of the screen high. A finish key sends
 * "cn.zalreria.iprotect.plugin.ckbd" as a local broadcast.
 */
public class CKeyBoardSet extends PopupWindow
{
	public interface CKbdMaskzSetLisenner
	{
		char getMaskChar();
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * it.
	 */
	public static final String ACTION_FINISH = "cn.zalreria.iprotect.plugin.ckbd";

	/** The set last initialised under each keyboard name. */
	private static final Map<String, CKeyBoardSet> sets = new HashMap<String, CKeyBoardSet>();

	private final Context context;
	final CKeyBoardView keyBoardView;
	final CKeyBoardTopLayer keyBoardTopLayer;
	final CKeyBoardHead keyBoardHead;
	private CEditTextView cEditTextView;
	private CKeyBoardFinishCallBack finishCallBack;
	private CKeyBoardStateCallBack stateCallBack;
	private CKeyBoardStateListener stateListener;

	public CKeyBoardSet(Context context)
	{
		super(context);
		this.context = context;
		keyBoardView = new CKeyBoardView(context);
		keyBoardTopLayer = new CKeyBoardTopLayer(context);
		keyBoardHead = new CKeyBoardHead(context);
		// Multiplies before dividing in integer math: a 1920-pixel-high screen gives 1920 * 4 / 10
		// = 768 pixels, and the head below gets 768 / 8 = 96.
		int height = context.getResources().getDisplayMetrics().heightPixels * CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE / 10;
		FrameLayout root = new FrameLayout(context);
		// Children added later draw on top, so the top layer covers the keys and the head covers
		// the top strip of both.
		root.addView(keyBoardView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root.addView(keyBoardTopLayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root.addView(keyBoardHead, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 8, Gravity.TOP));
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(height);
	}

	public static CKeyBoardSet getCKeyBoardSet(String name)
	{
		// The name map is a plain HashMap, so every read and write takes its lock.
		synchronized (sets)
		{
			return sets.get(name);
		}
	}

	/**
	 * For an edit view: the views type into it, and the edit view closes the keyboard itself when
	 * a tap lands outside it.
	 */
	public CKbdJniLib onInitialize(CEditTextView cEditTextView, CEditTextAttrSet attr, CKeyBoardFinishCallBack finishCallBack, CKeyBoardStateCallBack stateCallBack)
	{
		CKbdJniLib lib = initKeyBoard(attr);
		this.cEditTextView = cEditTextView;
		this.finishCallBack = finishCallBack;
		this.stateCallBack = stateCallBack;
		keyBoardView.registerCEditTextView(cEditTextView, finish);
		keyBoardHead.onInitialize(cEditTextView, attr, finish);
		// Runs after initKeyBoard and overrides the outsideClose setting it applied; swapping the
		// two steps would let outsideClose take effect here.
		setOutsideTouchable(false);
		return lib;
	}

	/**
	 * The keyboard named attr.name takes attr's settings; with outsideClose a tap outside closes it.
	 * getCKeyBoardSet(attr.name) finds this set from now on (an edit view's set is its own).
	 */
	public CKbdJniLib onInitialize(CEditTextAttrSet attr)
	{
		synchronized (sets)
		{
			// A later set under the same name replaces this entry, and the earlier set is not
			// dismissed.
			sets.put(attr.name, this);
		}
		return initKeyBoard(attr);
	}

	private CKbdJniLib initKeyBoard(CEditTextAttrSet attr)
	{
		// A new library object is made on every initialisation; CKeyBoard keeps its own under the
		// same name.
		CKbdJniLib lib = new CKbdJniLib(attr.name);
		attr.applyTo(lib);
		keyBoardView.onInitialize(attr);
		keyBoardTopLayer.onInitialize(attr);
		keyBoardHead.onInitialize(attr);
		keyBoardView.registerCKeyBoardName(this, update, finish);
		keyBoardHead.registerCKeyBoardName(this, finish);
		setOutsideTouchable(attr.outsideClose);
		return lib;
	}

	/**
	 * Registers who hears the keyboard's states; the keyboard opens with show(). The mask of the
	 * input line is drawn by the library.
	 */
	public void showCKeyBoardSet(CKbdMaskzSetLisenner maskListener, CKeyBoardStateListener stateListener)
	{
		this.stateListener = stateListener;
	}

	public void show()
	{
		// Without an edit view the context must be an Activity, or the cast throws
		// ClassCastException.
		show(cEditTextView != null ? cEditTextView.getRootView() : ((Activity) context).getWindow().getDecorView());
	}

	/** Opens over parent's window, once that window is there. */
	public void show(final View parent)
	{
		// When already open, no second OpenInfo or onInputStart is sent.
		if (isShowing())
		{
			return;
		}
		if (parent.getWindowToken() == null)
		{
			// Retries on the view's queue each pass until the view has a window token.
			parent.post(new Runnable()
			{
				public void run()
				{
					show(parent);
				}
			});
			return;
		}
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		if (stateListener != null)
		{
			stateListener.onStateChanged(KeyBoardState.OpenInfo, '\0');
		}
		if (stateCallBack != null)
		{
			// stateCallBack is only set by the edit-view onInitialize, so nameless keyboards skip
			// this.
			stateCallBack.onInputStart(cEditTextView);
		}
	}

	@Override
	public void dismiss()
	{
		// Keeps CloseInfo to one per close when dismiss is called repeatedly, including through
		// CKeyBoard.hideKeyBoard.
		if (!isShowing())
		{
			return;
		}
		super.dismiss();
		if (stateListener != null)
		{
			stateListener.onStateChanged(KeyBoardState.CloseInfo, '\0');
		}
	}

	private final CKeyBoardUpdateCallBack update = new CKeyBoardUpdateCallBack()
	{
		public void onUpdate(String name, int length, char complexDegree)
		{
			if (stateListener != null)
			{
				// The length travels as the char's numeric value: 8 typed characters arrive as
				// char 8, not '8', and the name and complexity are dropped.
				stateListener.onStateChanged(KeyBoardState.PasswordChanged, (char) length);
			}
		}
	};

	/** A finish key: the broadcast, ConfirmInfo, then the owner's callback decides (none: close). */
	private final CKeyBoardFinishCallBack finish = new CKeyBoardFinishCallBack()
	{
		public boolean onFinish()
		{
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_FINISH));
			if (stateListener != null)
			{
				stateListener.onStateChanged(KeyBoardState.ConfirmInfo, '\0');
			}
			// The broadcast and ConfirmInfo are already sent even when the owner's callback
			// returns false and keeps the keyboard open.
			return finishCallBack == null || finishCallBack.onFinish();
		}
	};
}
