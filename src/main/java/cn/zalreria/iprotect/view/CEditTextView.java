/*
 * A masked password field that swaps the system soft keyboard for a custom keyboard window
 * (CKeyBoardSet) and sends input to a native-backed object (CKbdJniLib) that holds the plaintext,
 * while the field itself shows only mask characters. initialize must run before the field is used:
 * it builds the keyboard set, registers a screen-off receiver and, 300 ms later, measures how far
 * the layout root must move up so the field stays above the keyboard. On focus, the system IME is
 * hidden, the clipboard is swapped out and the keyboard is shown, with push and show steps also
 * queued on one UI-thread Handler. Screen-off, becoming invisible or tapping elsewhere hides the
 * keyboard and moves the root back; losing focus restores the clipboard and the soft-input mode.
 * Most public API methods forward to CKbdJniLib and return a fixed default while it is null.
 */
package cn.zalreria.iprotect.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CFocusLoseCallBack;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardStateCallBack;

import java.util.UUID;

public class CEditTextView extends EditText
{
	private Context			cETContext;
	private CKbdJniLib		cKbdJniLib;
	CKeyBoardSet			cKeyBoardSet;
	private CEditTextAttrSet	cTextAttrSet;
	private int				screenHeight = 0;
	private int				screenWidth = 0;
	private int				cEditTextHeight = 0;
	private int				cKeyBoardHeight = 0;
	/**
	 * True while the root view is laid out shifted up by cEditTextPush; push and pull check it so
	 * the shift is never applied or undone twice.
	 */
	private boolean			pushFlag = false;
	/**
	 * Window soft-input mode captured on focus and written back on blur.
	 */
	private int				softInputMode;
	private boolean			hasInitialize = false;
	/**
	 * Global bounds of the root view, used as the unshifted layout box when pushing and restoring.
	 */
	private Rect			rootViewRect = null;
	private CKeyBoardFinishCallBack finishCallBack = null;
	private CFocusLoseCallBack 		focusLoseCallBack = null;
	private CKeyBoardStateCallBack 	stateCallBack = null;
	private final String 			notInitialize = "uninitialized";
	/**
	 * Primary clip saved on focus and put back on blur; null when nothing is pending.
	 */
	private ClipData 				clipData = null;
	private final String 			TAG = "CEditTextView";
	private android.app.Activity 	activity;
	private Thread 					cursorThread;
	private View 					rootView;

	public CEditTextView(Context context) 
	{
		super(context);
		onConstruction(context);
	}

	public CEditTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		onConstruction(context);
	}

	public CEditTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		onConstruction(context);
	}
	
	private void onConstruction(Context context)
	{
		cETContext = context;
		activity = getActivity(context);
		// Delays in milliseconds for the queued push, keyboard show and system-IME messages.
		delayCEditText = 225;
		delayCKeyBoard = 150;
		delaySystemInput = 450;
		// Blocking the selection action mode and long clicks keeps the copy/paste toolbar from
		// appearing.
		setCustomSelectionActionModeCallback(new ActionModeCallBackInterceptor());
		setLongClickable(false);
	}
	
	public void initialize(CEditTextAttrSet attrs)
	{
		initialize(attrs, null, null);
	}
	
	public void initialize(CEditTextAttrSet attrs, CKeyBoardFinishCallBack listener)
	{
		initialize(attrs, listener, null);
	}
	
	public void initialize(CEditTextAttrSet attrs, CKeyBoardFinishCallBack listener, CKeyBoardStateCallBack stateListner)
	{
		// attrs and attrs.name must be non-null. When the name equals this literal, the caller's
		// object is changed to a random UUID name before it is copied.
		if(attrs.name.equals("CC-iProtect plugin"))
		{
			attrs.name = UUID.randomUUID().toString();
		}
		
		this.cTextAttrSet = new CEditTextAttrSet(attrs);
		setSingleLine();
		setTextColor(cTextAttrSet.textColor);
		// A switchMode of 1 combined with softkbdType 1 is stored as softkbdType 2.
		if(cTextAttrSet.switchMode == 1 && cTextAttrSet.softkbdType == 1)
		{
			cTextAttrSet.softkbdType = 2;
		}
		
		// Only the first call creates the keyboard set and the native object. Later calls replace
		// this view's attribute copy and finish listener but do not rebuild the keyboard.
		// stateListner goes only to the keyboard set; stateCallBack is set by
		// setKeyBoardStateCallBack.
		if(!hasInitialize)
		{
			cKeyBoardSet = new CKeyBoardSet(cETContext);
			this.cKbdJniLib = cKeyBoardSet.onInitialize(this, cTextAttrSet, listener, stateListner);
		}
		
		this.finishCallBack = listener;
		// Runs while hasInitialize is still false on the first call, so the receiver is only
		// unregistered first on repeat calls.
		registerScreenStateReceiver();
		hasInitialize = true;
		
		// The delay gives layout time to finish before initStatusBarHeight reads screen positions.
		handler.sendEmptyMessageDelayed(HANDLE_INIT_STATUS_HEIGHT, 300L);
	}
	
	public void onDestroy()
	{
		if(hasInitialize)
		{
			unregisterScreenStateReceiver();
		}
		this.hasInitialize = false;
		if(cursorThread != null && cursorThread.isAlive())
		{
			cursorThread.interrupt();
		}
		// Drops every pending push, show, measure and cursor message so none runs after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		if(cKeyBoardSet != null && cKeyBoardSet.isShowing())
		{
			cKeyBoardSet.dismiss();
		}
	}
	
	/**
	 * Fills the field with strLength mask characters and puts the cursor at the end; for example,
	 * 3 with '*' gives "***", and 0 empties the field.
	 */
	public void updateContent(int strLength)
	{
		String newContent = "";
		for(int i=0; i<strLength; i++)
		{
			newContent += String.valueOf(cTextAttrSet.maskChar);
		}
		setText(newContent);
		setSelection(length());
	}
	
	public void onFinishInput()
	{
		hideCKeyBoardView();
	}

	/**
	 * Walks the ContextWrapper chain of base contexts until it finds an Activity; returns null if
	 * the chain ends without one.
	 */
	private Activity getActivity(Context context)
	{
		while (!(context instanceof Activity) && context instanceof ContextWrapper)
		{
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (context instanceof Activity) ? (Activity) context : null;
	}
	
	int delayCEditText;
	int delayCKeyBoard;
	private int delaySystemInput;

	final void initStatusBarHeight()
	{
		// statusBarHeight doubles as the "measured" flag: the block runs while it is 0, so a
		// visible frame whose top is 0 is measured again on each call.
		if(this.statusBarHeight == 0)
		{
            if (cETContext instanceof Activity)
            {
                ViewGroup content = (ViewGroup)((Activity)cETContext).findViewById(android.R.id.content);
                rootView = content.getChildAt(0);
            }
            else
            {
                rootView = getRootView();
            }
       
            rootViewRect = new Rect();
			getRootView().getGlobalVisibleRect(rootViewRect);
			Activity x = getActivity(cETContext);
			Rect rect = new Rect();
			x.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			statusBarHeight = rect.top;
			screenHeight = rect.bottom;
			screenWidth = rect.right;
			// The keyboard is taken to cover the lower half of the visible frame.
			cKeyBoardHeight = screenHeight / 2;
			
			Rect rectCEditText = new Rect();
			getGlobalVisibleRect(rectCEditText);
			
			//获取CEditText在屏幕上的Y坐标
			int Y[] = new int[2];
			getLocationOnScreen(Y);
			if(cETContext instanceof Activity)
			{
				// Distance from the field's top to the frame bottom; the non-Activity branch also
				// subtracts the field's height. Example: screenHeight 1920 gives a keyboard height
				// of 960. A field at Y=1500 gives 420, so cEditTextPush = 960 - 420 = 540 px. If
				// the field is 100 px tall, the non-Activity branch gives 320 and a push of 640.
				cEditTextHeight = screenHeight - Y[1];
			}
			else
			{
				cEditTextHeight = screenHeight - Y[1] - (rectCEditText.bottom-rectCEditText.top);
			}
			// cEditTextPush is only set here, so a nonzero push also means rootView and
			// rootViewRect have been set.
			if(cEditTextHeight < cKeyBoardHeight)
			{
				cEditTextPush = cKeyBoardHeight - cEditTextHeight;
			}
			
			// If the keyboard is already up when the measurement finishes, the push is queued now.
			if(cKeyBoardSet.isShowing() && !pushFlag)
			{
				handler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT, delayCEditText);
			}
		}
	}
	
	/**
	 * Moves the root view up by cEditTextPush through a direct layout call; does nothing if no
	 * push is needed or it is already applied.
	 */
	final synchronized void pushCEditTextView()
	{
		if(cEditTextPush!= 0 && !pushFlag)
		{
			pushFlag = true;

			//上推CEditText
			rootView.layout(rootViewRect.left, rootViewRect.top-cEditTextPush,
					rootViewRect.right, rootViewRect.bottom-cEditTextPush);
		}
	}
	
	/**
	 * Undoes pushCEditTextView by laying the root out at rootViewRect again.
	 */
	public synchronized void pullCEditTextView()
	{
		if(cEditTextPush!= 0 && pushFlag)
		{
			pushFlag = false;

			//下移CEditText
			rootView.layout(rootViewRect.left, rootViewRect.top, rootViewRect.right, rootViewRect.bottom);
		}
	}
	
	public synchronized void showCKeyBoardView()
	{
		// Same shift as pushCEditTextView, done inline so the field moves before the keyboard
		// appears.
		if(cEditTextPush!=0 && !pushFlag)
		{
			pushFlag = true;

			//上推CEditText
			rootView.layout(rootViewRect.left, rootViewRect.top-cEditTextPush,
					rootViewRect.right, rootViewRect.bottom-cEditTextPush);
		}
		
	    //show CKeyBoard
		cKeyBoardSet.show();
		// With outsideClose set, every descendant of the window (or root) gets touchListener, so a
		// tap anywhere can close the keyboard.
		if(cTextAttrSet.outsideClose)
		{
            if(cETContext instanceof Activity)
            {
                ViewGroup vg = (ViewGroup) activity.getWindow().getDecorView();
                dispatchOnTouch(vg);
            }
            else
            {
                dispatchOnTouch((ViewGroup)getRootView());
            }
		}
		
		//start cursor
		if(cursorThread == null || !cursorThread.isAlive())
		{
			cursorThread = new Thread(new Cursor());
			cursorThread.start();
		}
		
		// rootViewRect is read again here, and later pull or hide lays the root out to this rect.
		rootViewRect = new Rect();
		getRootView().getGlobalVisibleRect(rootViewRect);
	}
	
	public void hideCKeyBoardView() 
	{
		//移除尚未执行的上推与弹出键盘消息
		handler.removeMessages(HANDLE_PUSH_CEDITTEXT);
        handler.removeMessages(HANDLE_SHOW_CKEYBOARD);
		
		//stop cursor
		if(cursorThread != null && cursorThread.isAlive())
		{
			cursorThread.interrupt();
		}
		
		// Restores the root position only if a push is both needed and currently applied.
		if(cEditTextPush != 0 && pushFlag)
		{	
			pushFlag = false;
			
			//下移CEditText
			rootView.layout(rootViewRect.left, rootViewRect.top, rootViewRect.right, rootViewRect.bottom);
		}
		cKeyBoardSet.dismiss();
	}
	
	//设置点击事件
	private void dispatchOnTouch(ViewGroup vg) 
	{
		if (vg == null) return;

		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			View childView = vg.getChildAt(i);
			childView.setOnTouchListener(touchListener);
			if (childView instanceof ViewGroup) 
			{
				dispatchOnTouch((ViewGroup) childView);
			}
		}
	}
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() 
	{
	
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			boolean isConsumed = false;
	
			// Only finger-up events are handled; every other action passes through unconsumed.
			if (event.getAction() == MotionEvent.ACTION_UP) 
			{
				if (cKeyBoardSet.isShowing())
				{

					// A tap on any other view while the keyboard is open hides it, and the event
					// is not consumed, so that view still gets it.
					if (v != CEditTextView.this) 
					{
						hideCKeyBoardView();
						//判断当前是否点在其他输入框
						if (!(v instanceof CEditTextView) && (v instanceof EditText)) 
						{
							if (event.getAction() == MotionEvent.ACTION_UP) 
							{
								handler.sendEmptyMessageDelayed(HANDLE_SHOW_SYSTEM_INPUT, delaySystemInput);
								
							}
						}
					}
				} 
				else 
				{
					// A tap on this field while the keyboard is closed refocuses it and queues the
					// push (225 ms) and show (150 ms). The event is consumed.
					if (v == CEditTextView.this) 
					{
						v.requestFocus();

						handler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT, delayCEditText);
						handler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD, delayCKeyBoard);
						
						isConsumed = true;
					}
				}
			}
			return isConsumed;
		}
	};
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) 
	{
		// Needs a non-null activity. Leaves the window's soft-input state unchanged and closes the
		// custom keyboard when a focused field becomes invisible.
		if(visibility == INVISIBLE && hasFocus())
		{
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			hideCKeyBoardView();
		}
		
	    super.onVisibilityChanged(changedView, visibility);
	}
	
	@Override
	public void onFocusChanged(boolean focused, int direction,Rect previouslyFocusedRect) 
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if(focused)
		{
			// Before initialize has set up the native object and attributes, the field drops focus
			// at once.
			if (cKbdJniLib == null || cTextAttrSet == null) 
			{
				clearFocus();
			}
			else
			{
				int inputType = getInputType();
				// setInputType runs with TYPE_NULL and then with the saved type, so the field ends
				// up with its original input type.
				setInputType(InputType.TYPE_NULL);
				setInputType(inputType);
				setCursorVisible(true);
				// Saved so the blur branch can restore the window's soft-input mode.
				softInputMode = this.getActivity(cETContext).getWindow().getAttributes().softInputMode;
				InputMethodManager imm = (InputMethodManager) cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
				
				if(cKbdJniLib != null && cTextAttrSet != null)
				{
					// With clearWhenOpenKbd set, each focus wipes the native plaintext and the
					// mask characters.
					if(cTextAttrSet.clearWhenOpenKbd)
					{
						cKbdJniLib.clearPlaintext();
						updateContent(0);
					}
					
					// The keyboard is also shown right away below. The queued show message runs
					// showCKeyBoardView again after 150 ms and is what calls
					// stateCallBack.onInputStart. pushFlag and the thread check keep the repeat
					// from shifting twice or starting a second blinker.
					handler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT, delayCEditText);
					handler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD, delayCKeyBoard);
				}
				
				// The current clip is kept and replaced by a blank plain-text clip while the field
				// has focus; the blur branch puts it back.
				ClipboardManager cmb = (ClipboardManager) cETContext.getSystemService(getContext().CLIPBOARD_SERVICE);
				clipData = cmb.getPrimaryClip();
				cmb.setPrimaryClip(ClipData.newPlainText("", ""));
				showCKeyBoardView();
			}
		}
		else
		{
			InputMethodManager imm = (InputMethodManager) cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			setCursorVisible(false);
			
			// Restores the mode saved at focus time; activity must be non-null.
			activity.getWindow().setSoftInputMode(softInputMode);
			if(clipData != null)
			{
				ClipboardManager cmb = (ClipboardManager) cETContext.getSystemService(getContext().CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(clipData);
				clipData = null;
			}
			
			if(focusLoseCallBack != null)
			{
				focusLoseCallBack.onFocusLost();
			}
		}
	}
	
	/**
	 * Returning false from onCreateActionMode stops the text-selection action mode, so no
	 * cut/copy/paste menu is shown.
	 */
	private class ActionModeCallBackInterceptor implements ActionMode.Callback 
	{
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{
			return false;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			return false;
		}

		public void onDestroyActionMode(ActionMode mode)
		{

		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			return false;
		}
	}

	@Override
	public boolean isSuggestionsEnabled()
	{
		return false;
	};

	/**
	 * These package-private checks all return false and report no copy, cut, paste or selection
	 * ability.
	 */
	boolean canCopy()
	{
		return false;
	};

	boolean canCut()
	{
		return false;
	};

	boolean canPaste()
	{
		return false;
	};

	boolean canSelectAllText()
	{
		return false;
	};

	boolean canSelectText()
	{
		return false;
	};

	boolean textCanBeSelected()
	{
		return false;
	};
	
	@Override
	 public boolean onTextContextMenuItem(int id) 
	{
		 return false;
	 }
	
	/**
	 * Codes 1000 to 1003 are queued by the focus, touch and initialize flow; 2000 and 2001 are
	 * sent by the cursor thread.
	 */
	private final int HANDLE_PUSH_CEDITTEXT 		= 1000;
	private final int HANDLE_SHOW_CKEYBOARD 		= 1001;
	private final int HANDLE_INIT_STATUS_HEIGHT 	= 1002;
	private final int HANDLE_SHOW_SYSTEM_INPUT 		= 1003;
	private final int HANDLE_SHOW_CURSOR 			= 2000;
	private final int HANDLE_HIDE_CURSOR 			= 2001;
	private final static int delayTime 				= 150;
	/**
	 * Pixels the root view is moved up while the keyboard shows; 0 means no move.
	 */
	private int cEditTextPush 						= 0;
	private int statusBarHeight 					= 0;
	/**
	 * The no-argument Handler binds to the creating thread's Looper, so messages sent from the
	 * cursor thread also run on the UI thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case HANDLE_PUSH_CEDITTEXT:
			{
				pushCEditTextView();
				break;
			}
			case HANDLE_SHOW_CKEYBOARD:
			{
				showCKeyBoardView();
				if(stateCallBack != null)
				{
					stateCallBack.onInputStart(CEditTextView.this);
				}
				break;
			}
			case HANDLE_INIT_STATUS_HEIGHT:
			{
				initStatusBarHeight();
				break;
			}
			case HANDLE_SHOW_CURSOR:
			{
				setCursorVisible(true);
				break;
			}
			case HANDLE_HIDE_CURSOR:
			{
				setCursorVisible(false);
				break;
			}
			// Forces the system IME for the view returned by findFocus() on this view.
			case HANDLE_SHOW_SYSTEM_INPUT:
			{
				InputMethodManager imm = (InputMethodManager)cETContext.getSystemService( Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(findFocus(), InputMethodManager.SHOW_FORCED);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};
	
	private void registerScreenStateReceiver() 
	{
		IntentFilter screenStatusIF = new IntentFilter();
		screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
		// On a repeat initialize the existing registration is removed first, so the receiver is
		// never registered twice.
		if(hasInitialize)
		{
			cETContext.unregisterReceiver(screenStateReceiver);
		}
		cETContext.registerReceiver(screenStateReceiver, screenStatusIF);
	}
	
	private void unregisterScreenStateReceiver()
	{
		cETContext.unregisterReceiver(screenStateReceiver);
	}
	
	private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// Screen-off hides the keyboard and restores the layout through onFinishInput.
			if(Intent.ACTION_SCREEN_OFF.equals(action))
			{
				onFinishInput();
			}
		}
	};
	
	private class Cursor implements Runnable
	{
		/**
		 * Reports true when sleep(0) throws InterruptedException, that is, once the thread has
		 * been interrupted.
		 */
		private boolean isStop()
		{
	        boolean flag = false;
	        try
	        {
	            Thread.sleep(0);
	        }
	        catch(InterruptedException e)
	        {
	            flag = true;
	        }
	        
	        return flag;
		}

		@Override
		public void run()
		{
			// The loop sleeps 10 ms on counts 1 to 4 and toggles on count 5 without sleeping, so
			// the cursor flips about every 40 ms. The first flip hides it.
			boolean isHide = false;
			int count = 0;
			while(!isStop())
			{
				count++;
				if(count == 5)
				{
					isHide = !isHide;
					if(isHide)
					{
						handler.sendEmptyMessage(HANDLE_HIDE_CURSOR);
					}
					else
					{
						handler.sendEmptyMessage(HANDLE_SHOW_CURSOR);
					}
					count = 0;
				}
				else
				{
					try 
	                {
						Thread.sleep(10);
	                }
					catch (InterruptedException e) 
	                {
						// Keeps the interrupt flag set and leaves the loop when interrupted while
						// sleeping.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
    }
    
    //	----CEditText组件API----
	
	public String getCEditTextName()
	{
		// Null until initialize has created the native object.
		return cKbdJniLib != null ? cKbdJniLib.kbd_name : null;
	}
	
	/**
	 * Throws "uninitialized" before initialize, and returns null if the native object is missing.
	 * A null ciphertext becomes an Exception carrying lastError(), which reads "null" when that is
	 * null too.
	 */
	public String getValue(String signatureAlgor) throws Exception
	{
		if (!hasInitialize) 
		{
			throw new Exception(notInitialize);
		} 
		else if(cKbdJniLib == null)
		{
			return null;
		}
		else 
		{
			String cipher = cKbdJniLib.getCiphertext(signatureAlgor);
			if (cipher == null)
			{
				throw new Exception("" + lastError());
			}
			return cipher;
		}
	}
	
	/**
	 * Same checks as getValue, for the PIN ciphertext of the named key.
	 */
	public String getPinValue(String mng_name) throws Exception
	{
		if (!hasInitialize) 
		{
			throw new Exception(notInitialize);
		} 
		else if(cKbdJniLib == null)
		{
			return null;
		}
		else 
		{
			String pinCiphertext = cKbdJniLib.getPinCiphertext(mng_name);
			if (pinCiphertext == null)
			{
				throw new Exception("" + lastError());
			}
			return pinCiphertext;
		}
	}
	
	//公钥信息
	public boolean publicKeyModulus(String mng_name)
	{
	    boolean ret = false;
	    
	    if(cKbdJniLib != null)
		{
		    ret = cKbdJniLib.publicKeyModulus(mng_name);
		}
		
		return ret;
	}
	
	public boolean publicKeyDER(String mng_name)
	{
	    boolean ret = false;
		
		if(cKbdJniLib != null)
		{
			ret = cKbdJniLib.publicKeyDER(mng_name);
		}
		
		return ret;
	}
	
	public boolean publicKeyBlob(String mng_name)
	{
	    boolean ret = false;
		
		if(cKbdJniLib != null)
		{
			ret = cKbdJniLib.publicKeyBlob(mng_name);
		}
		
		return ret;
	}
	
	//应用公钥信息
	public boolean publicKeyAppModulus(String mng_name)
	{
	    boolean ret = false;
		
		if(cKbdJniLib != null)
		{
			ret = cKbdJniLib.publicKeyAppModulus(mng_name);
		}
		
		return ret;
	}
	
	public boolean publicKeyAppDER(String mng_name)
	{
	    boolean ret = false;
		
		if(cKbdJniLib != null)
		{
			ret = cKbdJniLib.publicKeyAppDER(mng_name);
		}
		
		return ret;
	}
	
	public boolean publicKeyAppBlob(String mng_name)
	{
	    boolean ret = false;
		
		if(cKbdJniLib != null)
		{
			ret = cKbdJniLib.publicKeyAppBlob(mng_name);
		}
		
		return ret;
	}
	
	public boolean publicKeyECC(String mng_name, String kdf)
	{
	    boolean ret = false;
		
		if(cKbdJniLib != null)
		{
			ret = cKbdJniLib.publicKeyECC(mng_name, kdf);
		}
		
		return ret;
	}
	
	/**
	 * Returns -1 while the native object is null.
	 */
	public short verify()
	{
		short ret = -1;
		
		if(cKbdJniLib != null)
		{
			ret = cKbdJniLib.verify();
		}
		
		return ret;
	}
	
	/**
	 * Wipes both the native plaintext and the displayed mask; does nothing before initialize.
	 */
	public void clear()
	{
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.clearPlaintext();
			setText("");
			setSelection(0);
		}
	}
	
	// 获取密码控件输入内容长度
	public short getLength()
	{
		short ret = 0;
		if (cKbdJniLib != null) 
		{
			ret = cKbdJniLib.getPlaitextLen();
		}
		return ret;
	}
	
	public long getVersion()
	{
		long ret = 0;
		if(cKbdJniLib != null)
		{
			ret = cKbdJniLib.getVersion();
		}
		
		return ret;
	}
	
	public char getComplexDegree()
	{
		// Returns 'W' while the native object is null.
		char ret = 'W';
		if(cKbdJniLib != null)
		{
			ret = cKbdJniLib.getComplexDegree();
		}
		
		return ret;
	}
	
	public String lastError()
	{
		return cKbdJniLib != null ? cKbdJniLib.lastError() : null;
	}
	
	//----PIN码与证书登录组合认证----
	
	//设置PIN码与证书登录组合认证的随机数
	public void setChallengeCode(byte[] code)
	{
		if(cKbdJniLib != null)
		{
			cKbdJniLib.setChallengeCode(code);
		}
	}
	//获取PIN码与证书登录组合认证的PIN密文
	public byte[] getEncryptedPinCode()
	{
		return cKbdJniLib != null ? cKbdJniLib.getEncryptedPinCode() : null;
	}
	
	//----密码学计算----
	
	// 密码学计算
	public void setCalcFactor(String calcFactor)
	{
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.setCalcFactor(calcFactor);
		}
	}
	
	//----CEditText组件属性----
	
	//设置控件输入格式（数字、字母等等）
	public void setContentType(short contentType) 
	{
		cTextAttrSet.contentType = contentType;
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.setContentType(contentType);
		}
	}
	
	//设置控件键盘类型
	public void setSoftkbdType(short softkbdType) 
	{
		cTextAttrSet.softkbdType = softkbdType;
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.setKbdType(softkbdType);
		}
	}
	
	//设置控件键盘风格
	public void setSoftkbdStype(short softkbdStype) 
	{
		cTextAttrSet.softkbdStype = softkbdStype;
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.setKbdStyle(softkbdStype);
		}
	}
	
	//设置字母键盘大小写模式（用于字母键盘）
	public void setSoftkbdMode(short softkbdMode) 
	{
		cTextAttrSet.softkbdMode = softkbdMode;
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.setKbdMode(softkbdMode);
		}
	}
	
	//设置密码控件输入可输入字符
	public void setAccepts(String accepts) 
	{
		cTextAttrSet.accepts = accepts;
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.setAccepts(accepts);
		}
	}
	
	//设置密码控件输入内容最大长度
	public void setMaxLength(short maxLength) 
	{
		cTextAttrSet.maxLength = maxLength;
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.setMaxLength(maxLength);
		}
	}
	
	//设置密码控件输入内容最小长度
	public void setMinLength(short minLength) 
	{
		cTextAttrSet.minLength = minLength;
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.setMinLength(minLength);
		}
	}
	
	//设置密码控件输入内容模式
	public void setMode(short mode)
	{
		if(cKbdJniLib != null)
		{
			cKbdJniLib.setMode(mode);
		}
	}
	
	// 设置摘要算法
	public void setAlgorithmCode(String algor)
	{
		if (cKbdJniLib != null)
		{
			cKbdJniLib.setAlgorithmCode(algor);
		}
	}
	
	//设置摘要随机数类型
	public void setHashRandom(String hashRandom)
	{
		if (cKbdJniLib != null) 
		{
			cKbdJniLib.setHashRandom(hashRandom);
		}
	}

	// 设置词库
	public void setDictionaryFilter(String Dfilter) 
	{
		if (cKbdJniLib != null)
		{
			cKbdJniLib.setDictionaryFilter(Dfilter);
		}
	}
	
	//获取密码控件输入的度量结果
	public String getMeasureValue()
	{
		return cKbdJniLib != null ? cKbdJniLib.getMeasureValue() : null;
	}
	
	//设置密码键盘完成按钮文字内容
	public void setFinishMode(short finishMode)
	{
		cTextAttrSet.finishMode = finishMode;
		if(cKbdJniLib != null)
		{
			cKbdJniLib.setFinishMode(finishMode);
		}
	}
	
	//缩放因子
	public void setZoomOut(float zoomOutScaleX, float zoomOutScaleY)
	{
		cTextAttrSet.isZoomOut = true;
		cTextAttrSet.zoomOutScaleX = zoomOutScaleX;
		cTextAttrSet.zoomOutScaleY = zoomOutScaleY;
	}
	
	//设置字母数字键盘是否可随机布局
	public void setKbdRandom(boolean kbdRandom)
	{
		cTextAttrSet.kbdRandom = kbdRandom;
		if(cKbdJniLib != null)
		{
			cKbdJniLib.setKbdRandom(kbdRandom);
		}
	}
	
	// ----CEditText事件监听----
	
	//失焦监听
	public void setFocusLoseCallBack(CFocusLoseCallBack listener)
	{
		focusLoseCallBack = listener;
	}
	
	//CEditText输入状态回调
	public void setKeyBoardStateCallBack(CKeyBoardStateCallBack listener)
	{
		stateCallBack = listener;
	}
}
