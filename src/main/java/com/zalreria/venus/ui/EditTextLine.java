/*
 * An EditText that can draw a one-pixel underline along its bottom edge and has helpers to strip
 * spaces from its text or split a string into blocks of four. Each constructor creates the Paint
 * before any drawing, so onDraw can use it.
 */
package com.zalreria.venus.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zalreria.venus.R;

public class EditTextLine extends EditText {

	private int color;

	/**
	 * Read from the showLine attribute with a default of true. When it is false, onDraw skips the
	 * underline.
	 */
	private boolean showLine;
	private Paint paint;

	public EditTextLine(Context context) {
		super(context);
		initPaint();
	}

	public EditTextLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public String getTextNoSpaces() {
		String srcStr = super.getText().toString();
		String destStr = srcStr.replace(" ", "");
		return destStr;
	}

	/**
	 * Adds a space after each full group of four characters, so "123456789" becomes "1234 5678 9"
	 * and "12345678" becomes "1234 5678 " with a trailing space.
	 */
	public String formatWithSpaces(String src){
		String t = src;
		t = t.replaceAll("(.{4})", "$1 ");
		return t;
	}

	public EditTextLine(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs);
	}

	void initPaint() {
		showLine = true;
		paint = new Paint();
		color = Color.BLACK;
		setColor(color);
	}

	void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomEditView);
		showLine = typedArray.getBoolean(R.styleable.CustomEditView_showLine, true);
		paint = new Paint();
		color = Color.BLACK;
		setColor(color);
	}

	void setColor(int color) {
		this.color = color;
		this.paint.setColor(this.color);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after the normal text drawing, across the last pixel row at y = height - 1.
		if (showLine)
			canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1, this.getHeight() - 1, paint);
	}

}
