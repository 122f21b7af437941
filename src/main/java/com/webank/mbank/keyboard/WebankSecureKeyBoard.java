/*
 * A numeric keypad view of ten digit buttons and a delete button, meant to stand in for the system
 * soft keyboard on a bound EditText. It inflates its layout into itself and routes every key to
 * one shared KeyboardKeyListener. It keeps digitOrder, whose entry k is the digit shown on button
 * k. bindEditText suppresses the system keyboard for the field and installs focus and click
 * handlers built around this keypad. setShuffleEnabled and refreshDigits draw a fresh random digit
 * order when shuffling is on.
 */
package com.webank.mbank.keyboard;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This class is used to create a custom implementation for Secure Keyboard
 * This would be used in the UI screens where confidentiality of the text input is important
 * For Example: Passwords and Key Entries
 *
 * */
public class WebankSecureKeyBoard extends LinearLayout {
	/** 上下文环境 */
	Context context;

	/** 数字按钮-1 */
	private Button digitButton1;
	/** 数字按钮-2 */
	private Button digitButton2;
	/** 数字按钮-3 */
	private Button digitButton3;
	/** 数字按钮-4 */
	private Button digitButton4;
	/** 数字按钮-5 */
	private Button digitButton5;
	/** 数字按钮-6 */
	private Button digitButton6;
	/** 数字按钮-7 */
	private Button digitButton7;
	/** 数字按钮-8 */
	private Button digitButton8;
	/** 数字按钮-9 */
	private Button digitButton9;
	/** 数字按钮-0 */
	private Button digitButton0;
	/** 删除按钮 */
	private ImageButton deleteButton;

	/** 每个数字按键索引 */
	int digitOrder[] = new int[10];
	/** 密码输入框 */
	EditText editText;

	/** 是否打乱数字 */
	private boolean shuffleEnabled = false;
	/** 数字监听 */
	private View.OnClickListener digitClickListener = new KeyboardKeyListener(this);

	/**
	 * @Description :构造函数
	 * @param context 环境
	 * @param attrs 属性
	 */
	public WebankSecureKeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// digitClickListener is set by a field initializer, so it already exists when initViews
		// attaches it to the buttons.
		initViews(context);
	}

	/**
	 * @Description :初始化View
	 * @param pContext 环境
	 */
	private void initViews(Context pContext) {
		// With attachToRoot true, the layout's children are added to this LinearLayout and the
		// returned view is this keypad itself.
		View view = LayoutInflater.from(this.context).inflate(R.layout.webank_num_keyboard, this, true);

		this.digitButton1 = (Button) view.findViewById(R.id.webank_keyboard_1);
		this.digitButton2 = (Button) view.findViewById(R.id.webank_keyboard_2);
		this.digitButton3 = (Button) view.findViewById(R.id.webank_keyboard_3);
		this.digitButton4 = (Button) view.findViewById(R.id.webank_keyboard_4);
		this.digitButton5 = (Button) view.findViewById(R.id.webank_keyboard_5);
		this.digitButton6 = (Button) view.findViewById(R.id.webank_keyboard_6);
		this.digitButton7 = (Button) view.findViewById(R.id.webank_keyboard_7);
		this.digitButton8 = (Button) view.findViewById(R.id.webank_keyboard_8);
		this.digitButton9 = (Button) view.findViewById(R.id.webank_keyboard_9);
		this.digitButton0 = (Button) view.findViewById(R.id.webank_keyboard_0);
		this.deleteButton = (ImageButton) view.findViewById(R.id.webank_keyboard_d);

		this.digitButton1.setOnClickListener(digitClickListener);
		this.digitButton2.setOnClickListener(digitClickListener);
		this.digitButton3.setOnClickListener(digitClickListener);
		this.digitButton4.setOnClickListener(digitClickListener);
		this.digitButton5.setOnClickListener(digitClickListener);
		this.digitButton6.setOnClickListener(digitClickListener);
		this.digitButton7.setOnClickListener(digitClickListener);
		this.digitButton8.setOnClickListener(digitClickListener);
		this.digitButton9.setOnClickListener(digitClickListener);
		this.digitButton0.setOnClickListener(digitClickListener);
		this.deleteButton.setOnClickListener(digitClickListener);

		this.digitButton1.getPaint().setFakeBoldText(true); //字体设置为粗体
		this.digitButton2.getPaint().setFakeBoldText(true);
		this.digitButton3.getPaint().setFakeBoldText(true);
		this.digitButton4.getPaint().setFakeBoldText(true);
		this.digitButton5.getPaint().setFakeBoldText(true);
		this.digitButton6.getPaint().setFakeBoldText(true);
		this.digitButton7.getPaint().setFakeBoldText(true);
		this.digitButton8.getPaint().setFakeBoldText(true);
		this.digitButton9.getPaint().setFakeBoldText(true);
		this.digitButton0.getPaint().setFakeBoldText(true);

		// Starts as the identity order, so entry k holds k until a shuffle runs.
		for (int i = 9; i >= 0; --i) {
			this.digitOrder[i] = i;
		}
	}

	/**
	 * @Description :隐藏软键盘
	 * @param pContext 环境
	 * @param view 当前视图
	 */
	final void hideSoftKeyboard(Context pContext, View view) {
		KeyboardLog.debug("hideSoftWareKeyBoard");

		InputMethodManager imm = (InputMethodManager) pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides only when an input method is active; the view's window token names the window to
		// hide it from.
		if (imm != null && imm.isActive()) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * @Description :打乱数字按键顺序
	 */
	private void shuffleDigits() {
		// Does nothing while shuffling is off, so the current order and labels stay as they are.
		if (this.shuffleEnabled) {
			List<Integer> sequence = new ArrayList<>();
			for (int i = 0; i < 10; ++i) {
				sequence.add(i);
			}

			Random rand = new Random();
			// Draws without replacement: each step picks a random position in the remaining list,
			// so after ten steps digitOrder is a permutation of 0 to 9. E.g. nextInt(10)=3 puts 3
			// in entry 0; if nextInt(9) is 3 again, entry 1 gets 4, because 3 was removed.
			for (int j = 10; j > 0; --j) {
				int index = rand.nextInt(j);
				this.digitOrder[10 - j] = sequence.get(index);
				// index is an int, so this calls the remove-by-position overload, not
				// remove-by-value.
				sequence.remove(index);
			}

			// Button k is labeled with digitOrder[k].
			this.digitButton0.setText(String.valueOf(this.digitOrder[0]));
			this.digitButton1.setText(String.valueOf(this.digitOrder[1]));
			this.digitButton2.setText(String.valueOf(this.digitOrder[2]));
			this.digitButton3.setText(String.valueOf(this.digitOrder[3]));
			this.digitButton4.setText(String.valueOf(this.digitOrder[4]));
			this.digitButton5.setText(String.valueOf(this.digitOrder[5]));
			this.digitButton6.setText(String.valueOf(this.digitOrder[6]));
			this.digitButton7.setText(String.valueOf(this.digitOrder[7]));
			this.digitButton8.setText(String.valueOf(this.digitOrder[8]));
			this.digitButton9.setText(String.valueOf(this.digitOrder[9]));
		}
	}

	/**
	 * @Description :关闭软键盘
	 * @param editText 输入框
	 */
	@SuppressWarnings("deprecation")
	private void disableSystemKeyboard(EditText editText) {
		// A null field is ignored.
		if (editText != null) {
			//All versions below Honeycomb use the following code to disable Soft-Keyboard
			if (Build.VERSION.SDK_INT < 11) {
				editText.setInputType(0);
			} else {
				//For versions above Gingerbread, we should use reflection
				try {
					// getMethod finds public methods, inherited ones included; if the platform
					// lacks this one, the exception sends control to the input-type fallback.
					Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
					setShowSoftInputOnFocus.setAccessible(true);
					setShowSoftInputOnFocus.invoke(editText, false);
				} catch (Exception e) {
					// Fallback: input type 0 (TYPE_NULL) is set instead.
					editText.setInputType(0);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @Description :显示键盘
	 */
	final void showKeyboard() {
		KeyboardLog.debug("showKeyboard");
		int visibility = getVisibility();
		// Both GONE and INVISIBLE become VISIBLE; a keypad that is already visible is left alone.
		if (View.GONE == visibility || View.INVISIBLE == visibility) {
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @Description :隐藏键盘
	 */
	final void hideKeyboard() {
		KeyboardLog.debug("hideKeyboard");
		
		// INVISIBLE rather than GONE keeps the keypad's space in the layout.
		if (View.VISIBLE == getVisibility()) {
        	setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * @Description :刷新数字排列
	 */
	public void refreshDigits() {
		// Reorders only when shuffling is enabled.
		this.shuffleDigits();
	}

	/**
	 * @Description :绑定输入框
	 * @param edit 编辑框
	 */
	public void bindEditText(EditText edit) {
		if (edit != null) {
			//Disable SoftKeyboard
			disableSystemKeyboard(edit);
			// These replace any focus and click listeners already set on the field.
			edit.setOnFocusChangeListener(new EditTextFocusListener(this, edit));
			edit.setOnClickListener(new KeyboardCloseListener(this));
		}
	}

	/**
	 * @Description :设置是否打乱
	 * @param enabled true 是，false 否
	 */
	public void setShuffleEnabled(boolean enabled) {
		// Enabling shuffles at once; disabling leaves the current labels in place.
		this.shuffleEnabled = enabled;
		this.shuffleDigits();
	}
}
