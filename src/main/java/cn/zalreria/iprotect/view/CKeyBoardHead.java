/*
 * Renders a translucent OpenGL strip drawn above other surfaces, and turns taps on the right-hand
 * part of the screen into a "finish" action. Drawing goes through the current CKbdJniLib
 * instance's pop-surface calls. onInitialize can swap that instance at any time, and clears
 * hasInitialized so the GL thread replays surface creation on the new one. The finish area works
 * only when the library reports encrypt type 120. An UP there asks finishCallBack for approval,
 * then either ends input on the bound CEditTextView or dismisses the CKeyBoardSet.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * CKeyBoard头部显示类
 *
 */
public class CKeyBoardHead extends GLSurfaceView{
    /**
     * Copied from the instance built in onConstruct; onInitialize does not refresh it.
     */
    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";
    private CKbdJniLib cKbdJniLib = null;
    private CEditTextView cEditTextView;
    /**
     * Shared between the UI thread (cleared by onInitialize) and the GL thread (set by the
     * renderer).
     */
    private boolean hasInitialized = false;
    private Vibrator vibrator = null;
    private Context ckbdContext;
    /**
     * Defaults to 0 until onInitialize reads it, so touches before then go straight to
     * GLSurfaceView.
     */
    private short encryptType ;
    private CKeyBoardSet cKeyBoardSet;
    private CKeyBoardFinishCallBack finishCallBack;
    public CKeyBoardHead(Context context) {
	super(context);
	onConstruct(context);
    }
    public CKeyBoardHead(Context context, AttributeSet attrs) {
	super(context, attrs);
	onConstruct(context);
    }

    private void onConstruct(Context context){
	ckbdContext = context;
	// Top z-order, an RGBA8888 config with 16-bit depth, and a translucent holder let undrawn
	// pixels show the window below; GLSurfaceView needs the config chooser set before setRenderer.
	setZOrderOnTop(true);
	setEGLConfigChooser(8,8,8,8,16,0);
	getHolder().setFormat(PixelFormat.TRANSLUCENT);
	cKbdJniLib = new CKbdJniLib(defaultName);
	defaultHandle = cKbdJniLib.kbd_handle;
	setRenderer(new CKeyBoardRenderer());
    }
    /**
     * @ingroup init
     * @brief 初始化设置
     * @param name 键盘属性，name.name 为键盘名字
     */
    public void onInitialize(CEditTextAttrSet name){
	// The renderer reads this field on every callback, so drawing moves to the new instance from
	// the next frame.
	cKbdJniLib = new CKbdJniLib(name.name);
	hasInitialized = false;
	encryptType = cKbdJniLib.getEncryptType();
    }
    /**
     * @ingroup init
     * @brief 初始化设置
     * @param cEditTextView 编辑框显示控件
     */
    public void onInitialize(CEditTextView cEditTextView, CEditTextAttrSet name, CKeyBoardFinishCallBack finishCallBack){
	// Runs first so encryptType and the library are set before the view and callback are stored.
	onInitialize(name);
	this.cEditTextView = cEditTextView;
	this.finishCallBack = finishCallBack;
    }
    
    // 完成键区域的起始横坐标（屏幕宽度的85%）
    private float getFinishPosition() {
        WindowManager wm = (WindowManager)ckbdContext.getSystemService(Context.WINDOW_SERVICE);
	DisplayMetrics outMetrics = new DisplayMetrics();
	wm.getDefaultDisplay().getMetrics(outMetrics);
	// For example, a 1080 px wide display gives 1080 * 8.5 / 10 = 918, so x >= 918 is the finish
	// area.
	return outMetrics.widthPixels * 8.5F / 10.0F;
    }
    
   /**
     * @ingroup init
     * @brief 注册CKeyBoard键盘
     */
    public void registerCKeyBoardName(CKeyBoardSet cKeyBoardSet, CKeyBoardFinishCallBack finishCallBack){
    	this.cKeyBoardSet=cKeyBoardSet;
    	this.finishCallBack = finishCallBack;
    	// Vibration is enabled only if the current library reports it.
    	if(cKbdJniLib.getKbdVibrator()){
    		vibrator = (Vibrator)ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
    	}
    	else{
    		vibrator = null;
    	}
    }

    /**
     * @ingroup main
     * @brief 对屏幕触摸事项进行处理，处理完成键区域的点击
     * @param event MotionEvent
     */
    public boolean onTouchEvent(MotionEvent event) {
	boolean bHandled = false;
	float position = getFinishPosition(); 
	// Only type 120 has a finish area; every other type keeps the default GLSurfaceView behaviour.
	if(encryptType != 120){
	    return super.onTouchEvent(event);
	}
	else{
	    if(event.getX() >= position){
		// Returning true for DOWN keeps the rest of the gesture, including the UP, coming to this
		// view.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
		    if(vibrator != null){
			vibrator.vibrate(40);
		    }
		    bHandled = true;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP){
		    // A bound edit view takes precedence over the keyboard set; a callback returning false
		    // vetoes the finish.
		    if(cEditTextView != null){
			if(finishCallBack != null){
			    if(finishCallBack.onFinish()){
				cEditTextView.onFinishInput();
			    }
			}
			else{
			    cEditTextView.onFinishInput();
			}
		    }
		    else{
			if(finishCallBack != null){
			    if(finishCallBack.onFinish()){
				cKeyBoardSet.dismiss();
			    }
			}
			else{
			    cKeyBoardSet.dismiss();
			}
		    }
		    // The callback is consulted only once; later finish taps proceed without asking it.
		    finishCallBack = null;
		    bHandled = true;
		}
		else{
		    // MOVE and other actions inside the area are not treated as finish taps.
		    bHandled = super.onTouchEvent(event);
		}
	    }
	    else{
		bHandled = super.onTouchEvent(event);
	    }
	}
	return bHandled;
    }
    
    /**
     * @ingroup main
     * @brief 键盘渲染主类
     */
    class CKeyBoardRenderer implements GLSurfaceView.Renderer{
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    cKbdJniLib.setPopSurfaceCreated();
	    hasInitialized = true;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	    cKbdJniLib.setPopSurfaceChanged(width, height);
	}

	public void onDrawFrame(GL10 gl) {
	    // Covers a library swapped in after the surface already existed: its first frame gets the
	    // creation call.
	    if (false == hasInitialized) {
		cKbdJniLib.setPopSurfaceCreated();
		hasInitialized = true;
	    }
	    cKbdJniLib.setPopDrawFrame(false);
	}

    }
}
