package com.valneno.android.samples;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import llc.auroraappdesign.wotd.R;

/**
 * Selector for TEXT and BACKGROUND colors
 */
public class ColorDialogPreference extends DialogPreference {

    private String mPrefColorIntName;
    private Context mContext;

    private int color = 0; // just in case the user hits OK before the OnTouchEvent is called for ACTION_UP
    
    public interface OnColorChangedListener { // Notifies listeners about the new color
        void colorChanged(int color);
    }

    private OnColorChangedListener dialogColorChangedListener = null;

    public ColorDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // The preference key is the stored name and also picks the default colour in
        // onPrepareDialogBuilder.
        mPrefColorIntName = getKey();
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        // If OK was pressed, save the new color
        if (positiveResult && color != 0) { // Zero means no color was selected
            persistInt(color);
        }
        color = 0; // The next opening of the dialog starts with no colour selected
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Set the OnColorChangedListener
        dialogColorChangedListener = new OnColorChangedListener() {
            public void colorChanged(final int color) {
                ColorDialogPreference.this.color = color;
            }
        };

        int colorValue;
        // Text colour defaults to black when nothing is stored; every other key defaults to the
        // background gradient start colour.
        if(mPrefColorIntName.equals("pref_text_color")){
            colorValue = getSharedPreferences().getInt(mPrefColorIntName, Color.BLACK);
        }
        else{
            colorValue = getSharedPreferences().getInt(mPrefColorIntName, mContext.getResources().getColor(R.color.background_gradient_start));
        }
        
        builder.setView(new ColorPickerView(getContext(), dialogColorChangedListener, colorValue));

        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Draws a ring of colour stops with a swatch in the middle; touching at an angle around the
     * centre picks the colour at that angle and fills the swatch with it.
     */
    private class ColorPickerView extends View {

        private Paint paint = null;
        private Paint centerPaint = null;
        private boolean trackingCenter = false;
        private static final int CENTER_X = 100; // The number refers to the height
        private static final int CENTER_Y = 100; // The number refers to the height
        private static final int CENTER_RADIUS = 32;

        /**
         * Red is at both ends, so the sweep closes without a seam at angle zero, and interpColor
         * gives the same colour for unit 0 and unit 1.
         */
        private final int[] colors = new int[] { Color.RED, Color.MAGENTA, Color.BLUE, Color.WHITE, Color.BLACK, Color.CYAN, Color.GREEN,
                Color.YELLOW, Color.RED };

        ColorPickerView(final Context context, final OnColorChangedListener colorChangedListener, final int colorValue) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            final Shader s = new SweepGradient(0, 0, colors, null);

            paint.setShader(s);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(32);

            // Draw the center
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(colorValue);
            centerPaint.setStrokeWidth(5);
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            // The same centre that onTouchEvent measures the touch angle from.
            final int width = getRootView().getWidth() / 2;
            // Keeps the outer edge of the stroke on the view's edge: 100 - 32 * 0.5 = 84, and 84 +
            // 16 = 100, which fits the 200px height set in onMeasure.
            final float r = CENTER_X - paint.getStrokeWidth() * 0.5f;
            // The gradient was built around (0, 0), so moving the canvas origin to the ring centre
            // lines the sweep up with the drawn ring.
            canvas.translate(width, CENTER_X);
            canvas.drawOval(new RectF(-r, -r, r, r), paint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, centerPaint);

            if (trackingCenter) {

                final int color = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);

                centerPaint.setAlpha(0x80); // Alpha changes how transparent the circle is

                canvas.drawCircle(0, 0, CENTER_RADIUS + centerPaint.getStrokeWidth(), centerPaint);

                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(color);
            }
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            int w = getRootView().getWidth();
            if (w == 0) {
                w = 250; // Fallback width, it just needs to be larger than the circle
            }
            setMeasuredDimension(w, CENTER_X * 2);
        }

        private int ave(final int s, final int d, final float p) {
            // Linear step from s towards d, rounded. For example, s = 0, d = 255, p = 0.4 gives
            // 102.
            return s + Math.round(p * (d - s));
        }

        private int interpColor(final int colors[], float unit) {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }

            // With unit 0.3 over nine stops, p = 2.4, so i = 2 and p = 0.4, a 40% blend from BLUE
            // to WHITE. The unit >= 1 guard above keeps i + 1 inside the array.
            float p = unit * (colors.length - 1);
            final int i = (int) p;
            p -= i;

            // now p is just the fractional part [0...1) and i is the index
            final int c0 = colors[i];
            final int c1 = colors[i + 1];
            final int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            final int r = ave(Color.red(c0), Color.red(c1), p);
            final int g = ave(Color.green(c0), Color.green(c1), p);
            final int b = ave(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            final float x = event.getX() - getRootView().getWidth() / 2;
            final float y = event.getY() - CENTER_X;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                double angle = (float) Math.atan2(y, x);
                // need to turn angle [-PI ... PI] into unit [0....1]
                float unit = (float) (angle / (2 * Math.PI));
                // atan2 returns -PI..PI, so unit lands in -0.5..0.5. Negatives wrap round, e.g.
                // -0.25 (straight up, since y grows downward) becomes 0.75.
                if (unit < 0) {
                    unit += 1;
                }
                centerPaint.setColor(interpColor(colors, unit));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Handle passing the color back to onDialogClosed
                color = centerPaint.getColor();
                break;
            }
            // Consumes every event so that move and up events keep arriving after down.
            return true;
        }
    }
}
