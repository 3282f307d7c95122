/*
 * Supplies a pager with pages, each an inflated TextView. A page's text is the string array entry
 * at its position. The pager's callbacks add each page to the container and remove it again.
 */
package com.torrenia.englishdost2.payments;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrenia.englishdost2.R;

/**
 * The payment intro's four slides, one line of R.array.payment_slides each.
 */
public class PaymentSlideAdapter extends PagerAdapter {

    @Override
    public int getCount() {
        // Fixed at four, so the string array needs at least four entries, or instantiateItem fails
        // for the missing position.
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object returned by instantiateItem, so comparing
        // identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = (TextView) LayoutInflater.from(container.getContext())
                .inflate(R.layout.payment_slide, container, false);
        page.setText(container.getResources().getStringArray(R.array.payment_slides)[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
