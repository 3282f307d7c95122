/*
 * Runs an auto-advancing slideshow of intro pages with four dot indicators. A Handler posts
 * slideRunnable 4000 ms after the view is created and after each page change, and each run moves
 * the pager one page forward. This continues until the last page is first reached; from then on,
 * or after any button click, the slideshow stops advancing on its own. onPageSelected keeps the
 * dots in step with the current page, and the close and want-mentor buttons hand off to the
 * activity.
 */
package com.torrenia.englishdost2.payments.screens;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.payments.PaymentSlideAdapter;

public class PaymentIntroFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    ViewPager viewPager;
    View indicator1;
    View indicator2;
    View indicator3;
    View indicator4;
    View wantMentorButton;
    ImageButton closeButton;
    View[] indicators;
    Handler handler;
    Runnable slideRunnable;
    boolean reachedLastPage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Built once per fragment instance. It reads the viewPager field, so it must only run
        // while a view exists.
        slideRunnable = new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_intro, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.payment_intro_view_pager);

        indicator1 = view.findViewById(R.id.payment_intro_page_indicator_1);
        indicator2 = view.findViewById(R.id.payment_intro_page_indicator_2);
        indicator3 = view.findViewById(R.id.payment_intro_page_indicator_3);
        indicator4 = view.findViewById(R.id.payment_intro_page_indicator_4);

        wantMentorButton = view.findViewById(R.id.b_payment_intro_want_mentor);
        closeButton = (ImageButton) view.findViewById(R.id.ib_cross);
        closeButton.setOnClickListener(this);

        bindWantMentorClick();
        setupViewPager();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the first automatic advance once the view is ready.
        scheduleNextSlide();
    }

    @Override
    public void onDestroyView() {
        // Removes any pending advance so the runnable never runs against a destroyed view.
        handler.removeCallbacks(slideRunnable);
        super.onDestroyView();
    }

    private void scheduleNextSlide() {
        handler.postDelayed(slideRunnable, 4000);
    }

    private void bindWantMentorClick() {
        wantMentorButton.setOnClickListener(this);
    }

    private void setupViewPager() {
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(new PaymentSlideAdapter());
        indicators = new View[]{indicator1, indicator2, indicator3, indicator4};
        // currentPage keeps its value across a rebuilt view. After paging past the first slide,
        // dot one is set white; otherwise it starts yellow.
        if (currentPage > 0)
            resetIndicator(indicator1);
        else
            indicators[0].setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.indicator_yellow));
    }

    @Override
    public void onClick(View v) {
        // Any click cancels the pending advance before acting.
        handler.removeCallbacks(slideRunnable);
        switch (v.getId()) {
            case R.id.ib_cross:
                getActivity().onBackPressed();
                break;
            case R.id.b_payment_intro_want_mentor:
                ((PaymentIntroListener) getActivity()).onWantMentor();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Index of the last selected page, read by setupViewPager when a view is rebuilt.
     */
    private int currentPage = 0;

    @Override
    public void onPageSelected(int position) {
        // Skips all updates when the fragment is not attached, because the drawables need an
        // activity.
        if (getActivity() != null) {
            currentPage = position;
            Drawable activeIndicator = ContextCompat.getDrawable(getActivity(), R.drawable.indicator_yellow);
            // position indexes the four dots directly, so the adapter must supply no more than
            // four pages. For example, position 2 turns dot 2 yellow and dots 1 and 3 white;
            // position 0 wraps around and whitens dots 3 and 1.
            indicators[position].setBackground(activeIndicator);
            resetIndicator(indicators[position == 0 ? indicators.length - 1 : position - 1]);
            if (position != indicators.length - 1)
                resetIndicator(indicators[position + 1]);
            // Cancelling first keeps at most one advance pending, even when the user swipes by
            // hand.
            handler.removeCallbacks(slideRunnable);
            // Once the last page has been seen, reachedLastPage stays true, so swiping back never
            // restarts the timer.
            if (position == indicators.length - 1)
                reachedLastPage = true;
            else if (!reachedLastPage)
                scheduleNextSlide();
        }
    }

    private void resetIndicator(View indicator) {
        indicator.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.indicator_white));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public String getScreenName() {
        return "PaymentSlideShowIntro";
    }


    public interface PaymentIntroListener {
        void onWantMentor();
    }
}
