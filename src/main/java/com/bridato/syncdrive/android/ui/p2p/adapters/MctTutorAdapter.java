package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.minonia.android.ui.widgets.TutorView;

import java.util.ArrayList;

public class MctTutorAdapter extends PagerAdapter {

    /**
     * This list starts empty and is never filled in this class, so getCount returns zero.
     */
    private ArrayList<TutorView> tutorViews = new ArrayList<TutorView>();

    @Override
    public int getCount() {
        return tutorViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        TutorView tutorView = tutorViews.get(position);
        // the view may still be attached from an earlier instantiation
        if (tutorView.getParent() == null) {
            container.addView(tutorView);
        }
        return tutorView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(tutorViews.get(position));
    }

}
