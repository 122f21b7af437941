/*
 * Renders the main keyboard surface and passes its touches to the current CKbdJniLib instance.
 * DOWN, MOVE and UP go to touchEvent with coordinates, and the returned key index decides the
 * outcome. Index 1 or 2 on UP is a finish key, honoured only when the encrypt type is not 120
 * (CKeyBoardHead handles finishing for type 120). Any other hit key refreshes the plaintext length
 * on the bound CEditTextView or, failing that, reports name, length and complexity to the update
 * callback. Unlike the other two surfaces, the renderer tracks readiness through the library's
 * isInitialized flag rather than a local field.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardUpdateCallBack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * CKeyBoard键盘显示类
 *
 */
public class CKeyBoardView extends GLSurfaceView {

    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";
    private CKbdJniLib cKbdJniLib;
    private String cKeyBoardName;
    private Vibrator vibrator = null;
    private CKeyBoardUpdateCallBack updateCallBack;
    private CKeyBoardFinishCallBack finishCallBack;
    private Context ckbdContext;
    private CEditTextView cEditTextView;
    private CKeyBoardSet cKeyBoardSet;
    /**
     * Stays 0 until onInitialize, so finish keys work before any initialization.
     */
    private short encryptType = 0;
    final private String TAG = "CKeyBoardView";

    public CKeyBoardView(Context context) {
	super(context);
	onConstruct(context);
    }
    public CKeyBoardView(Context context, AttributeSet attrs) {
	super(context, attrs);
	onConstruct(context);
    }

    public void onConstruct(Context context){
	ckbdContext = context;
	cKbdJniLib = new CKbdJniLib(defaultName);
	defaultHandle = cKbdJniLib.kbd_handle;
	// Keeps the default EGL configuration, without the top z-order or translucency the other
	// layers set.
	setRenderer(new CKeyBoardRenderer());
    }
    /**
     * @ingroup init
     * @brief 初始化设置
     * @param name 键盘属性，name.name 为键盘名字
     */
    public void onInitialize(CEditTextAttrSet name){
	// The new instance is built before the swap, so the logged version comes from the instance
	// being replaced.
	CKbdJniLib tempLib = new CKbdJniLib(name.name);
	Log.e("VERSION", "--- getVersion"+ cKbdJniLib.getVersion());
	cKbdJniLib = tempLib;
	// Cached for updateCallBack, while getCKeyBoardName reads the current library directly.
	cKeyBoardName = cKbdJniLib.kbd_name;
	encryptType = cKbdJniLib.getEncryptType();
    }
    /**
     * @ingroup init
     * @brief 初始化设置
     * @param cEditTextView 编辑框显示控件
     */
    public void onInitialize(CEditTextView cEditTextView, CEditTextAttrSet name, CKeyBoardFinishCallBack finishCallBack){
	onInitialize(name);
	this.cEditTextView = cEditTextView;
	this.finishCallBack = finishCallBack;
    }
    /**
     * @ingroup init
     * @brief 注册CKeyBoard键盘
     */
    public void registerCKeyBoardName(CKeyBoardSet cKeyBoardSet, CKeyBoardUpdateCallBack updateCallBack, CKeyBoardFinishCallBack finishCallBack){
	this.updateCallBack = updateCallBack;
	this.finishCallBack = finishCallBack;
	this.cKeyBoardSet=cKeyBoardSet;
	if(cKbdJniLib.getKbdVibrator()){
	    vibrator = (Vibrator)ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
	}
	else{
	    vibrator = null;
	}
    }
    
    public void registerCEditTextView(CEditTextView cEditTextView, CKeyBoardFinishCallBack finishCallBack) {
	// Re-registering the same view changes nothing, keeping the earlier callback and vibrator
	// setting.
	if(this.cEditTextView != cEditTextView) {
	    this.cEditTextView = cEditTextView;
	    this.finishCallBack = finishCallBack;
	    if(cKbdJniLib.getKbdVibrator()){
		vibrator = (Vibrator)ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
	    }
	    else{
		vibrator = null;
	    }
	}
    }

    /**
     * @ingroup main
     * @brief 对屏幕触摸事项进行处理。传递给CKbdJniLib库
     * @param event MotionEvent
     */
    public boolean onTouchEvent(MotionEvent event) {
	boolean bHandled = false;
	int keyIndex = -1;

	// Only these three actions reach the library; all others fall to GLSurfaceView.
	if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP
		|| event.getAction() == MotionEvent.ACTION_MOVE) {
	    // A result of -1 means no key was hit, and the UP branch below is skipped.
	    keyIndex = cKbdJniLib.touchEvent(event.getAction(), event.getX(), event.getY());
	    if(event.getAction() == MotionEvent.ACTION_DOWN){
		if(vibrator != null){
		    vibrator.vibrate(40);
		}
	    }
	    if (event.getAction() == MotionEvent.ACTION_UP && -1 != keyIndex) {
		// Indices 1 and 2 act as finish keys; for example, index 5 on UP only refreshes content.
		if (1 == keyIndex || 2 == keyIndex) {
		    // With type 120, a finish key UP does nothing here, not even a content update.
		    if(encryptType != 120){
			if (cEditTextView != null){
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
			    // With neither an edit view nor a callback, only the content update below runs.
			    if(finishCallBack != null){
				if(finishCallBack.onFinish()){
				    cKeyBoardSet.dismiss();
				}
			    }
			}
			// Runs after the finish handling, so listeners receive the length at the moment of
			// finishing.
			updateContent();
		    }
		} 
		else {
		    updateContent();
		}
	    }
	    // All three actions are consumed, even when no key was hit.
	    bHandled = true;
	} else {
	    bHandled = super.onTouchEvent(event);
	}

	return bHandled;
    }
    
    /**
     * The edit view takes precedence; the update callback fires only when no edit view is bound.
     */
    private void updateContent() {
	if (cEditTextView != null){
	    cEditTextView.updateContent(getPlaitextLen());
	}
	else{
	    if(updateCallBack != null){
		updateCallBack.onUpdate(cKeyBoardName, getPlaitextLen(), getComplexDegree());
	    }
	}
    }

    /**
     * @ingroup getDate
     * @brief 获得密码明文长度，库函数
     * @return 密码长度
     */
    private int getPlaitextLen() {
	int len = cKbdJniLib.getPlaitextLen();
	return len;
    }
    /**
     * @ingroup getDate
     * @brief 获得密码复杂度
     * @return 密码复杂度
     */
    public char getComplexDegree() {
	char degree = cKbdJniLib.getComplexDegree();
	return degree;
    }
    /**
     * @ingroup getDate
     * @brief 获得键盘名称
     * @return 键盘名称
     */
    public String getCKeyBoardName(){
	return cKbdJniLib.kbd_name;
    }

    /**
     * @ingroup main
     * @brief 键盘渲染主类
     */
    class CKeyBoardRenderer implements GLSurfaceView.Renderer {
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    cKbdJniLib.setSurfaceCreated();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	    cKbdJniLib.setSurfaceChanged(width, height, 1);
	}

	public void onDrawFrame(GL10 gl) {
	    // Relies on the library's own flag, so a library swapped in by onInitialize gets the
	    // creation call on its first frame.
	    if (false == cKbdJniLib.isInitialized) {
		cKbdJniLib.setSurfaceCreated();
	    }
	    cKbdJniLib.setDrawFrame();
	}

    }

}
