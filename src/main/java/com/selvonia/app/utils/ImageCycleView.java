/*
 * A banner view built in code: a ViewPager fills the frame and a row of dot views sits over its
 * bottom centre. setImageResources builds one ImageView and one dot per drawable, installs an
 * adapter over that fixed list, lights the first dot and starts the timer. The cycle runnable then
 * advances the pager, and every page change relights the dots through the page listener. Attaching
 * to and detaching from the window restart and stop the timer.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner: pages through drawable images, turning every few seconds, with a dot per image.
 */
public class ImageCycleView extends FrameLayout {

    private static final long CYCLE_DELAY = 3000;

    private final ViewPager pager;
    private final LinearLayout dots;
    /**
     * These are the page views themselves; the adapter hands these same instances to the pager, so
     * each image is created once per setImageResources.
     */
    private final List<ImageView> images = new ArrayList<>();

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            // Wraps past the last page: with 3 images at page 2 it goes to (2 + 1) % 3 = 0.
            // startCycle only posts this with at least two images, so the divisor is not zero when
            // it runs.
            pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size());
            // Reposting itself means one post keeps the banner turning until removeCallbacks stops
            // it.
            postDelayed(this, CYCLE_DELAY);
        }
    };

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(8);
        addView(dots, lp);
        // Keeps the dots in step with the page whether the timer or a swipe changed it.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDot(position);
            }
        });
    }

    /** Shows the drawables resIds; the listener hears clicks and may restyle each image. */
    public void setImageResources(ArrayList<Integer> resIds, final ImageCycleViewListener listener) {
        // Clearing both lists first lets this be called again with a new set; the old adapter is
        // replaced below.
        images.clear();
        dots.removeAllViews();
        for (int i = 0; i < resIds.size(); i++) {
            final int position = i;
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(resIds.get(i));
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(position, v);
                }
            });
            // The listener must not be null. It is called for every image after the drawable is
            // set, so it can restyle what the image shows.
            listener.displayImage(position, image);
            images.add(image);
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(6), dp(6));
            lp.leftMargin = lp.rightMargin = dp(3);
            dots.addView(dot, lp);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Adds the stored view instead of making a new one; destroyItem removes it again,
                // so the same instance can be shown later.
                container.addView(images.get(position));
                return images.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        showDot(0);
        startCycle();
    }

    private void startCycle() {
        // Removing first keeps at most one pending post, so repeated calls from setImageResources
        // and from each attach never make the banner turn faster.
        removeCallbacks(cycle);
        if (images.size() > 1) {
            postDelayed(cycle, CYCLE_DELAY);
        }
    }

    private void showDot(int position) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // The current dot is opaque white and the others are white at alpha 0x80, about half
            // transparent.
            shape.setColor(i == position ? Color.WHITE : 0x80FFFFFF);
            dots.getChildAt(i).setBackground(shape);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startCycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the reposting runnable would keep firing after the view leaves the window.
        removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 6 dp at density 2.75 gives 6 * 2.75 + 0.5 = 17.0, truncated
        // to 17.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface ImageCycleViewListener {
        void onImageClick(int position, View imageView);

        void displayImage(int position, ImageView imageView);
    }
}
