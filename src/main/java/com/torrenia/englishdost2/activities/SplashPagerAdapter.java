/*
 * Pager adapter that creates one SplashFragment per page for four pages.
 */
package com.torrenia.englishdost2.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class SplashPagerAdapter extends FragmentPagerAdapter{

    public SplashPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The position passes straight through as the screen number.
        return SplashFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Four pages match cases 0 to 3 in SplashFragment, so its default layout is never reached
        // through this adapter.
        return 4;
    }
}
