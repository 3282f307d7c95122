package com.torrenia.englishdost2.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.i;
import android.support.v4.app.k;

class SplashPagerAdapter extends k{

    public SplashPagerAdapter(i fm) {
        super(fm);
    }

    @Override
    public Fragment a(int position) {
        return SplashFragment.newInstance(position);
    }

    @Override
    public int b() {
        // Returns 4; positions 0 to 3 each map to their own layout in SplashFragment.
        return 4;
    }
}
