/*
 * A ViewPager subclass that adds a transition-effect setter. Its enum has one value and the setter
 * ignores its argument, so pages always move with the plain ViewPager slide.
 */
package com.bribetix.scene.frame;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of activity_main. Standard, its only transition effect, is the ViewPager's own slide.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        // Standard is the slide the pager already does: nothing to set.
    }
}
