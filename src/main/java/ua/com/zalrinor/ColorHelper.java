/*
 * Supplies background colors and view color animations. An instance hands out entries from its
 * list of nine color resource ids, either in order or at random. The static helpers animate a
 * view's background or an image's tint.
 */
package ua.com.zalrinor;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Класс получения цветов для фона
 */
public class ColorHelper {
    public List<Integer> colors = new ArrayList<>();
    /**
     * Starts at -1 so that the first getNextColor call returns the first entry.
     */
    private int index = -1;

    /**
     * Static and reseeded with 0 by every constructor, so each new ColorHelper restarts one
     * shared, repeatable random sequence used by all instances.
     */
    private static Random rnd;

    /**
     * Each ColorHelper has its own list of the nine entries; the entries are resource ids, not
     * ARGB values.
     */
    public ColorHelper() {
        colors.add(android.R.color.black);
        colors.add(R.color.Lime50800);
        colors.add(android.R.color.holo_blue_dark);
        colors.add(android.R.color.holo_green_dark);
        colors.add(android.R.color.holo_orange_dark);
        colors.add(android.R.color.holo_purple);
        colors.add(android.R.color.holo_red_dark);
        colors.add(android.R.color.holo_red_light);

        colors.add(R.color.LightGreen50900);
        rnd = new Random(0);
    }

    public Integer getNextRandomColor() {
        return colors.get(rnd.nextInt(colors.size()));
    }

    /**
     * Cycles through the list: calls one to nine return entries 0 to 8, and the tenth call wraps
     * back to entry 0.
     */
    public Integer getNextColor() {
        if (index + 1 < colors.size()) index++; else index = 0;
        return colors.get(index);
    }

    public static void animateBetweenColors(View view, int colorFrom, int colorTo, int duration) {
        // With a duration of zero or less, the view gets colorTo at once and no animator runs;
        // otherwise it starts at colorFrom. Both arguments are color values.
        final ColorDrawable cd = new ColorDrawable(duration > 0 ? colorFrom : colorTo);
        ViewCompat.setBackground(view, cd);
        if (duration > 0) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // A single ColorDrawable is recolored on each frame and set again as the
                    // background.
                    cd.setColor((int) animator.getAnimatedValue());
                    ViewCompat.setBackground(view, cd);
                }
            });
            colorAnimation.setDuration(duration);
            colorAnimation.start();
        }
    }

    public static void setRunColorImageView(ImageView view) {
        // One pass lasts 2000 ms and sweeps hue from 0 to 360 degrees at full saturation and
        // value, so halfway through the tint is hue 180.
        ValueAnimator rotator = ValueAnimator.ofFloat(0f, 1f);
        rotator.setDuration(2000);

        final float[] hsv = new float[3];
        hsv[1] = 1f; // Saturation
        hsv[2] = 1f; // Value
        rotator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                hsv[0] = 360f * animation.getAnimatedFraction();
                int color = Color.HSVToColor(hsv);
                view.setColorFilter(color);
            }
        });

        rotator.setRepeatCount(ValueAnimator.INFINITE);
        // The endless animator runs only while the view is attached, so leaving the screen stops it
        // and it no longer holds the view and its activity.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                rotator.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                rotator.cancel();
            }
        });
        // Starts at once for a view that is already attached; the listener starts it again on each
        // later attach.
        rotator.start();
    }

    /**
     * Fades the view's background once from white to black over 825 ms with blendARGB; at ratio
     * 0.5 the color is the grey halfway between the two.
     */
    public static void setRunColor2(final View view) {
        ValueAnimator colorAnim = ValueAnimator.ofFloat(0f, 1f);
        colorAnim.setDuration(825);

        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float mul = (Float) animation.getAnimatedValue();
                int color = ColorUtils.blendARGB(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"), mul);
                view.setBackgroundColor(color);
            }
        });
        colorAnim.start();
    }

    /**
     * Runs the same fade on the ImageView's background, not on its image tint.
     */
    public static void setrunColor2ImageView(ImageView view) {
        setRunColor2(view);
    }

    /**
     * Same white-to-black fade as setRunColor2, applied as a color filter on the image instead of
     * the background.
     */
    public static void setRunColor3(final ImageView iv) {
        ValueAnimator colorAnim = ValueAnimator.ofFloat(0f, 1f);
        colorAnim.setDuration(825);

        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float mul = (Float) animation.getAnimatedValue();
                int color = ColorUtils.blendARGB(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"), mul);

                iv.setColorFilter(color);
            }
        });
        colorAnim.start();
    }
}
