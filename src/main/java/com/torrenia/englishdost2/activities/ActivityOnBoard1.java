/*
 * First-run onboarding pager: when the user lands on its final page, it records that onboarding is
 * done and moves to the level list.
 */
package com.torrenia.englishdost2.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.torrenia.englishdost2.R;

/**
 * First-run onboarding: three intro pages and a loading page; reaching the last page opens the
 * level map.
 */
public class ActivityOnBoard1 extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_board1);
        final SplashPagerAdapter adapter = new SplashPagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.onboardPager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The last page is at index count - 1, so four pages end at position 3. Reaching
                // it by swipe or by code logs the event and opens the list each time it is
                // selected.
                if (position == adapter.getCount() - 1) {
                    getLogger().recordEvent("ONBOARDING_DONE", "");
                    openConversationList();
                }
            }
        });
    }
}
