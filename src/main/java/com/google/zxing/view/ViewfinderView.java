/*
 * Each draw paints the whole overlay from the view's current size and the resultBitmap field.
 * drawViewfinder and drawResultBitmap only change that field and invalidate, so the next onDraw
 * picks either the green outline or the stored frame.
 */
package com.google.zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The square in the middle of the preview that the code is aimed into, the rest shaded; once a code
 * is found the square shows the frame it was read from.
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap resultBitmap;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The square's side is 5/8 of the shorter edge, centred. For example, a 1080x1920 view
        // gives side 675 and the rect 202,622 to 877,1297, with integer division rounding each
        // edge down.
        int width = getWidth(), height = getHeight(), side = Math.min(width, height) * 5 / 8;
        Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        // FILL is set again on every draw because the shared paint is left in STROKE mode after
        // the outline.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resultBitmap != null ? 0xB0000000 : 0x60000000);
        // These are the top, left, right and bottom strips around the square, so the inside of the
        // square is never shaded.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        if (resultBitmap != null) {
            // A null source rect scales the whole bitmap into the square, stretching it if the
            // aspect ratios differ.
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.GREEN);
            canvas.drawRect(frame, paint);
        }
    }

    /** Back to the empty frame. */
    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    /** Shows the frame a code was read from. */
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }
}
