/*
 * Draws a screen-filling layer of drifting petal bitmaps and animates it by redrawing itself on a
 * timer. Each onDraw moves every flake one step, sends any that leave the view back to the top,
 * draws them, then posts a ShowFrame that invalidates the view and so triggers the next onDraw.
 * The flake list is filled on the first draw, and its size is picked in the constructor from the
 * screen width.
 */
package com.minedor.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.util.ArrayList;

public class FallingSnow extends View {
    private final Paint paint = new Paint();
    private final ArrayList<Flake> flakes = new ArrayList<>();
    private final Handler handelr = new Handler();
    private final ShowFrame showFrame = new ShowFrame();
    private final ArrayList<Bitmap> bitmapArray = new ArrayList<>();

    /**
     * Set by the constructor from the screen width, for example a width of 700 is above 599 and
     * gives 35, while a width from 480 to 599 leaves the current value.
     */
    private static int FLAKE_COUNT = 30;
    /**
     * Delay in milliseconds between frames, so 30 gives at most about 33 frames per second.
     */
    private static int FRAME_RATE = 30;

    public FallingSnow(Context context) {
        super(context);
        if (Global.screenWidht < 480)
            FLAKE_COUNT = 20;
        else if (Global.screenWidht > 799)
            FLAKE_COUNT = 40;
        else if (Global.screenWidht > 599)
            FLAKE_COUNT = 35;
        bitmapArray.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_funny_petal_1));
        bitmapArray.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_funny_petal_2));
        bitmapArray.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_funny_petal_3));
        bitmapArray.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_funny_petal_4));
        bitmapArray.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_funny_petal_5));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Filled lazily here because Flake reads getWidth and getHeight, which are only known once
        // the view has been laid out.
        if (flakes.isEmpty()) fillFlakes();
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);

        for (final Flake flake :
                flakes) {
            // Damps sideways speed by 2% per frame so the drift added below cannot build up
            // without limit.
            flake.velX *= 0.98;
            // Keeps falling speed at least at the flake's own speed, between 0.5 and 1.5 pixels
            // per frame.
            if (flake.velY <= flake.speed) {
                flake.velY = flake.speed;
            }
            // Sideways drift oscillates with the flake's step
            flake.velX += Math.cos(flake.step += 0.05) * flake.stepSize;

            flake.y += flake.velY;
            flake.x += flake.velX;

            // A flake that leaves through any edge starts again at the top at a new random column.
            if (flake.y >= getHeight() || flake.y < 0) {
                flake.reset();
            }

            if (flake.x >= getWidth() || flake.x < 0) {
                flake.reset();
            }
            canvas.drawBitmap(flake.bitmap, flake.x, flake.y, paint);
        }
        // Schedules the next frame, so the animation keeps running as long as draws keep
        // happening.
        handelr.postDelayed(showFrame, FRAME_RATE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Runs on the handler's thread and only asks for a redraw; the movement itself happens in
     * onDraw.
     */
    private class ShowFrame implements Runnable {
        @Override
        public void run() {
            invalidate();
        }
    }

    private class Flake {
        float x;
        float y;
        float speed;
        float velX;
        float velY;
        float stepSize;
        float step;
        Bitmap bitmap;

        public Flake() {
            float GRAVITY = 0.5f;
            // Math.random gives 0 to under 1, so speed lies from 0.5 to under 1.5.
            speed = (float) (Math.random() * 1) + GRAVITY;
            velY = speed;
            velX = 0;
            x = (float) Math.floor(Math.random() * getWidth()); //X position
            // Initial flakes start anywhere in the view, unlike reset, which starts them at the
            // top.
            y = (float) Math.floor(Math.random() * getHeight()); //Y position
            // Gives a drift strength from 0 to about 0.033 pixels per frame.
            stepSize = (float) (Math.random()) / 30;
            step = 0;
            bitmap = bitmapArray.get((int) (Math.random() * 4));
        }

        /**
         * Keeps the flake's bitmap and re-rolls its speed, drift and column.
         */
        public void reset() {
            float GRAVITY = 0.5f;
            speed = (float) (Math.random() * 1) + GRAVITY;
            velY = speed;
            velX = 0;
            x = (float) Math.floor(Math.random() * getWidth()); //X position
            y = 0;
            stepSize = (float) (Math.random()) / 30;
            step = 0;
        }
    }

    private void fillFlakes() {
        for (int i = 0; i < FLAKE_COUNT; i++) {
            flakes.add(new Flake());
        }
    }
}
