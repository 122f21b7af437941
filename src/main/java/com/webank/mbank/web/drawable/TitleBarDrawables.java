/*
 * Builds three drawables for a title bar in one call: a press-feedback background, a two-layer bar
 * with ids a progress widget can use, and a flat dark-blue rectangle. initDrawables must run
 * before any of the private fields are used, because they stay null until then. It needs the
 * Context only to turn the corner radius from dp into pixels, and each call replaces all three
 * with new instances.
 */
package com.webank.mbank.web.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;

public class TitleBarDrawables {

    // 点击背景框的drawable
    private StateListDrawable stateDrawable;
    // 进度条的drawable
    private LayerDrawable layerDrawable;
    private ShapeDrawable shapeDrawable;

    int grayColor = Color.parseColor("#ffedeff2");
    int blueColor = Color.parseColor("#ff399afb");
    int darkBlueColor = Color.parseColor("#2263A2");
    int whiteColor = Color.parseColor("#FFFFFF");

    public void initDrawables(Context context){
        // 用来显示背景drawable在按下和不按下两种状态下的效果
        stateDrawable= new StateListDrawable();
        ShapeDrawable d1 = new ShapeDrawable(new RectShape());
        // The pressed state draws black at alpha 30 of 255, a dark overlay of about 12%, while
        // every other state draws fully transparent.
        d1.getPaint().setColor(Color.argb(30, 0, 0, 0));
        ShapeDrawable d2 = new ShapeDrawable(new RectShape());
        d2.getPaint().setColor(Color.argb(0, 0, 0, 0));
        // Order matters: a StateListDrawable picks the first matching entry, and the empty state
        // set added next matches any state, so the pressed entry must come first.
        stateDrawable.addState(new int[] { android.R.attr.state_pressed }, d1);
        stateDrawable.addState(new int[] {}, d2);

        // 用来显示底部堆叠部分的效果
        Drawable[] layers = new Drawable[2];
        // Three equal color stops give a solid light-gray fill with rounded corners rather than a
        // visible gradient.
        GradientDrawable gradient0 = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] { grayColor,
                grayColor, grayColor });

        // 3 dp converted to pixels, for example 6.0 on a screen with density 2.0; both layers
        // share it so the fill's corners match the track's.
        float corner = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources()
                        .getDisplayMetrics());
        gradient0.setCornerRadius(corner);
        gradient0.setGradientCenter(0, 0.75f);

        GradientDrawable gradient1 = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] { blueColor,
                blueColor, blueColor });
        gradient1.setCornerRadius(corner);

        layers[0] = gradient0;
        layers[1] = gradient1;
        layerDrawable = new LayerDrawable(layers);
        // The standard background and progress ids let a ProgressBar find the gray track and the
        // blue fill it clips to the current progress.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        shapeDrawable=new ShapeDrawable(new RectShape());
        shapeDrawable.getPaint().setColor(darkBlueColor);
    }

}
