// Stand-in for SparkleMotion (com.ifttt:sparklemotion, served only by JCenter): animates views
// inside the pages of a ViewPager as the pages scroll, through one PageTransformer per ViewPager.
package com.ifttt.sparklemotion;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.ifttt.sparklemotion.animations.AlphaAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SparkleMotion {

    private static final Map<ViewPager, Transformer> TRANSFORMERS = new WeakHashMap<>();

    private final ViewPager viewPager;
    private AlphaAnimation animation;

    private SparkleMotion(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public static SparkleMotion with(ViewPager viewPager) {
        return new SparkleMotion(viewPager);
    }

    public SparkleMotion animate(AlphaAnimation animation) {
        this.animation = animation;
        return this;
    }

    /** Runs the animation on the view with this id in the ViewPager's pages. */
    public void on(int viewId) {
        Transformer transformer = TRANSFORMERS.get(viewPager);
        if (transformer == null) {
            transformer = new Transformer();
            TRANSFORMERS.put(viewPager, transformer);
            viewPager.setPageTransformer(false, transformer);
        }
        transformer.add(viewId, animation);
    }

    private static final class Transformer implements ViewPager.PageTransformer {

        private final List<Integer> viewIds = new ArrayList<>();
        private final List<AlphaAnimation> animations = new ArrayList<>();

        void add(int viewId, AlphaAnimation animation) {
            viewIds.add(viewId);
            animations.add(animation);
        }

        @Override
        public void transformPage(@NonNull View page, float position) {
            for (int i = 0; i < viewIds.size(); i++) {
                View view = page.findViewById(viewIds.get(i));
                if (view != null) {
                    animations.get(i).onAnimate(view, position);
                }
            }
        }
    }
}
