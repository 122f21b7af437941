package cn.zalreria.iprotect.plugin;

import android.app.Activity;

import cn.zalreria.iprotect.view.CKeyBoardSet;

import com.zalreria.cordova.plugin.CKeyBoardInterface;

/**
 * A keyboard with no edit view, for web pages: its input lives in the library under its name, and
 * the keyboard window is the CKeyBoardSet initialised under that name.
 */
public class CKeyBoard
{
	private final Activity activity;
	private final String name;
	private final CKbdJniLib cKbdJniLib;
	private CEditTextAttrSet attrSet = new CEditTextAttrSet();
	private CKeyBoardInterface stateInterface;

	public CKeyBoard(Activity activity, String name)
	{
		this.activity = activity;
		this.name = name;
		this.cKbdJniLib = new CKbdJniLib(name);
	}

	/**
	 * Starts the keyboard empty with attrs' settings. attrs takes this keyboard's name, so a
	 * CKeyBoardSet initialised with it shows this keyboard.
	 */
	public void initCSoftKeyBoard(CEditTextAttrSet attrs)
	{
		attrs.name = name;
		attrSet = new CEditTextAttrSet(attrs);
		attrSet.applyTo(cKbdJniLib);
		cKbdJniLib.clearPlaintext();
	}

	/** A copy of the current attributes. */
	public CEditTextAttrSet getAttrSet()
	{
		return new CEditTextAttrSet(attrSet);
	}

	public String getEditTextView()
	{
		return name;
	}

	public void setSoftkbdType(short softkbdType)
	{
		attrSet.softkbdType = softkbdType;
		cKbdJniLib.setKbdType(softkbdType);
	}

	public void setSoftkbdStyle(short softkbdStyle)
	{
		attrSet.softkbdStype = softkbdStyle;
		cKbdJniLib.setKbdStyle(softkbdStyle);
	}

	public void setSoftkbdView(short softkbdView)
	{
		attrSet.softkbdView = softkbdView;
	}

	public void setSoftkbdMode(short softkbdMode)
	{
		attrSet.softkbdMode = softkbdMode;
		cKbdJniLib.setKbdMode(softkbdMode);
	}

	public void setMinLength(short minLength)
	{
		attrSet.minLength = minLength;
		cKbdJniLib.setMinLength(minLength);
	}

	public void setMaxLength(short maxLength)
	{
		attrSet.maxLength = maxLength;
		cKbdJniLib.setMaxLength(maxLength);
	}

	public void setContentType(short contentType)
	{
		attrSet.contentType = contentType;
		cKbdJniLib.setContentType(contentType);
	}

	public void setSwitchMode(short switchMode)
	{
		attrSet.switchMode = switchMode;
	}

	public void setMaskChar(char maskChar)
	{
		attrSet.maskChar = maskChar;
	}

	public char getMaskChar()
	{
		return attrSet.maskChar;
	}

	public void setAccepts(String accepts)
	{
		attrSet.accepts = accepts;
		cKbdJniLib.setAccepts(accepts);
	}

	public void setSoftkbdRandom(boolean kbdRandom)
	{
		attrSet.kbdRandom = kbdRandom;
		cKbdJniLib.setKbdRandom(kbdRandom);
	}

	public void setVibrator(boolean kbdVibrator)
	{
		attrSet.kbdVibrator = kbdVibrator;
		cKbdJniLib.setKbdVibrator(kbdVibrator);
	}

	public void setStateInterface(CKeyBoardInterface stateInterface)
	{
		this.stateInterface = stateInterface;
	}

	/** Opens the keyboard window of this name, made here if none was initialised for this activity. */
	public void show()
	{
		CKeyBoardSet set = CKeyBoardSet.getCKeyBoardSet(name);
		if (set == null || set.getContentView().getContext() != activity)
		{
			set = new CKeyBoardSet(activity);
			set.onInitialize(getAttrSet());
		}
		set.show();
		if (stateInterface != null)
		{
			stateInterface.setState("show");
		}
	}

	public void hideKeyBoard()
	{
		CKeyBoardSet set = CKeyBoardSet.getCKeyBoardSet(name);
		if (set != null)
		{
			set.dismiss();
		}
		if (stateInterface != null)
		{
			stateInterface.setState("hide");
		}
	}

	public boolean isShow()
	{
		CKeyBoardSet set = CKeyBoardSet.getCKeyBoardSet(name);
		return set != null && set.isShowing();
	}

	public void dismiss()
	{
		hideKeyBoard();
	}

	public void clear()
	{
		cKbdJniLib.clearPlaintext();
	}

	/** Closes the keyboard and wipes its input; a keyboard made later under this name starts empty. */
	public void destroy()
	{
		hideKeyBoard();
		cKbdJniLib.clearPlaintext();
		stateInterface = null;
	}

	public int verify()
	{
		return cKbdJniLib.verify();
	}

	public String getValue(String type)
	{
		return cKbdJniLib.getCiphertext(type);
	}

	public String getPinValue(String timestamp)
	{
		return cKbdJniLib.getPinCiphertext(timestamp);
	}

	public String lastError()
	{
		return cKbdJniLib.lastError();
	}

	public String getMeasureValue()
	{
		return cKbdJniLib.getMeasureValue();
	}

	public char getComplexDegree()
	{
		return cKbdJniLib.getComplexDegree();
	}

	public boolean publicKeyModulus(String modulus)
	{
		return cKbdJniLib.publicKeyModulus(modulus);
	}

	public boolean publicKeyAppModulus(String modulus)
	{
		return cKbdJniLib.publicKeyAppModulus(modulus);
	}

	public boolean publicKeyECC(String key, String kdf)
	{
		return cKbdJniLib.publicKeyECC(key, kdf);
	}

	public void setAlgorithmCode(String algorithmCode)
	{
		cKbdJniLib.setAlgorithmCode(algorithmCode);
	}
}
