/*
 * Draws a translucent top-layer OpenGL surface and handles no input. Its renderer forwards surface
 * creation, size changes and frames to the current CKbdJniLib instance's pop-top calls.
 * onInitialize replaces that instance by name and clears hasInitialized, so the next frame replays
 * surface creation on the new one.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * CKeyBoard顶层显示类
 *
 */
public class CKeyBoardTopLayer extends GLSurfaceView{
    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";
    private CKbdJniLib cKbdJniLib = null;
    private boolean hasInitialized = false;

    public CKeyBoardTopLayer(Context context) {
	super(context);
	onConstruct(context);
    }
    public CKeyBoardTopLayer(Context context, AttributeSet attrs) {
	super(context, attrs);
	onConstruct(context);
    }

    /**
     * Always returns true; the EGL setup must precede setRenderer.
     */
    public boolean onConstruct(Context context){
	setZOrderOnTop(true);
	setEGLConfigChooser(8,8,8,8,16,0);
	getHolder().setFormat(PixelFormat.TRANSLUCENT);
	cKbdJniLib = new CKbdJniLib(defaultName);
	defaultHandle = cKbdJniLib.kbd_handle;
	setRenderer(new CKeyBoardRenderer());
	return true;
    }
    /**
     * @ingroup init
     * @brief 初始化设置
     * @param name 键盘属性，name.name 为键盘名字
     */
    public void onInitialize(CEditTextAttrSet name){
	cKbdJniLib = new CKbdJniLib(name.name);
	// Read and written from both the UI and GL threads.
	hasInitialized = false;
    }
    
    /**
     * @ingroup main
     * @brief 键盘渲染主类
     */
    class CKeyBoardRenderer implements GLSurfaceView.Renderer{
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    cKbdJniLib.setPopTopSurfaceCreated();
	    hasInitialized = true;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	    cKbdJniLib.setPopTopSurfaceChanged(width, height);
	}

	public void onDrawFrame(GL10 gl) {
	    // Sends the creation call to a library installed after the surface was created.
	    if (false == hasInitialized) {
		cKbdJniLib.setPopTopSurfaceCreated();
		hasInitialized = true;
	    }
	    cKbdJniLib.setPopTopDrawFrame();
	}

    }
}
