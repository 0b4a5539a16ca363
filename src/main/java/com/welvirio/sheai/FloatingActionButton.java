/*
 * Draws a clickable round button: a circle in the current colour, sized to the view's shorter
 * side, with "Talk" in white across it. The colour setter may run on any thread, since it only
 * stores the colour and posts a redraw.
 */
package com.welvirio.sheai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// the round mic button: one solid circle in its colour with a word on it
public class FloatingActionButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    volatile int color = Color.BLUE;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setFloatingActionButtonColor(int color) {
        this.color = color;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r / 2);
        // The text size is r/2 and the baseline sits r/6 below the centre. For a 120 by 120 view,
        // r is 60 and the baseline falls at y 70.
        canvas.drawText("Talk", getWidth() / 2f, (getHeight() + r / 3) / 2f, paint);
    }
}
