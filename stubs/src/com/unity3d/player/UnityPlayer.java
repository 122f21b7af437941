/*
 * Stand-in for Unity's UnityPlayer (the Unity engine's view): an empty frame, no engine.
 */
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }
}
