/*
 * Pages through a list of ready-made views. instantiateItem adds the view at a position to the
 * container and returns that same view as the page key. isViewFromObject matches keys by identity,
 * and destroyItem removes the view again.
 */
package com.briribex.android.signhere.screen.signreader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class ProfileViewPagerAdapter extends PagerAdapter{
    private ArrayList<View> views;

    public ProfileViewPagerAdapter(Context context, ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        // The view itself serves as the page object, which is why isViewFromObject can compare
        // with ==.
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }
}
