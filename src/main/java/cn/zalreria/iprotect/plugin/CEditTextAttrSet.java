/*
 * A plain settings holder for one secure keyboard. Every field is public and starts with a
 * default, and the copy constructor duplicates all of them. applyTo pushes the subset the keyboard
 * library stores to a CKbdJniLib, leaving colour, switch mode, view, mask, outside close, clearing
 * and zoom on the Java side.
 */
package cn.zalreria.iprotect.plugin;

import android.graphics.Color;

/**
 * Attributes of one secure input: the keyboard's name (its shared state in the library), the
 * keyboard's type, style and mode, the input rules and the mask.
 */
public class CEditTextAttrSet
{
	/** The keyboard covers this many tenths of the screen height. */
	public static final int SOFT_KBD_HEIGHT_SCALE = 4;

	/**
	 * Keyboards are looked up, and their library state is created, by this name, so two inputs
	 * left on this default share one name.
	 */
	public String	name = "CC-iProtect plugin";
	public int		textColor = Color.BLACK;
	public short	switchMode = 0;
	public short	softkbdType = 0;
	public short	softkbdStype = 0;
	public short	softkbdMode = 0;
	public short	softkbdView = 0;
	public short	contentType = 0;
	public short	minLength = 6;
	public short	maxLength = 20;
	public short	finishMode = 0;
	public String	accepts = "";
	public char		maskChar = '*';
	public boolean	outsideClose = false;
	public boolean	clearWhenOpenKbd = false;
	public boolean	kbdRandom = false;
	public boolean	kbdVibrator = false;
	public boolean	isZoomOut = false;
	public float	zoomOutScaleX = 1.0f;
	public float	zoomOutScaleY = 1.0f;

	public CEditTextAttrSet()
	{
	}

	/**
	 * Copies field by field, and the String fields share the same immutable objects, so the copy
	 * is independent of the source. A new field needs a line here too, or copies fall back to its
	 * default.
	 */
	public CEditTextAttrSet(CEditTextAttrSet attrs)
	{
		name = attrs.name;
		textColor = attrs.textColor;
		switchMode = attrs.switchMode;
		softkbdType = attrs.softkbdType;
		softkbdStype = attrs.softkbdStype;
		softkbdMode = attrs.softkbdMode;
		softkbdView = attrs.softkbdView;
		contentType = attrs.contentType;
		minLength = attrs.minLength;
		maxLength = attrs.maxLength;
		finishMode = attrs.finishMode;
		accepts = attrs.accepts;
		maskChar = attrs.maskChar;
		outsideClose = attrs.outsideClose;
		clearWhenOpenKbd = attrs.clearWhenOpenKbd;
		kbdRandom = attrs.kbdRandom;
		kbdVibrator = attrs.kbdVibrator;
		isZoomOut = attrs.isZoomOut;
		zoomOutScaleX = attrs.zoomOutScaleX;
		zoomOutScaleY = attrs.zoomOutScaleY;
	}

	/** Hands the settings the library keeps to the keyboard state of lib. */
	public void applyTo(CKbdJniLib lib)
	{
		lib.setKbdType(softkbdType);
		lib.setKbdStyle(softkbdStype);
		lib.setKbdMode(softkbdMode);
		lib.setContentType(contentType);
		lib.setMinLength(minLength);
		lib.setMaxLength(maxLength);
		lib.setFinishMode(finishMode);
		lib.setAccepts(accepts);
		lib.setKbdRandom(kbdRandom);
		lib.setKbdVibrator(kbdVibrator);
	}
}
