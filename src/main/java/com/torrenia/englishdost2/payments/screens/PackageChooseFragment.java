/*
 * Shows the package picker and tells the hosting activity which button was tapped; the activity
 * must implement PackageChooseListener. Clicks on the close icon and on the three package buttons
 * all go through one onClick, which turns the view id into a numeric package id.
 */
package com.torrenia.englishdost2.payments.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.torrenia.englishdost2.R;

public class PackageChooseFragment extends BaseFragment implements View.OnClickListener {

    private PackageChooseListener listener;
    private Button masterPriceButton;
    private Button basicPriceButton;
    private Button buyNowButton;
    private ImageView closeIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_screen_6, container, false);

        buyNowButton = (Button) view.findViewById(R.id.mentor_detail_buy_now);
        masterPriceButton = (Button) view.findViewById(R.id.mentor_detail_master_price);
        basicPriceButton = (Button) view.findViewById(R.id.mentor_detail_basic_price);
        closeIcon = (ImageView) view.findViewById(R.id.id_cross);

        closeIcon.setOnClickListener(this);
        buyNowButton.setOnClickListener(this);
        masterPriceButton.setOnClickListener(this);
        basicPriceButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the activity does not implement
        // PackageChooseListener.
        listener = (PackageChooseListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reassigns the listener from getActivity(), which is the same activity set in onAttach.
        listener = (PackageChooseListener) getActivity();
    }

    @Override
    public void onClick(View v) {
        // Basic maps to 1, master to 2 and buy now to 3, the same values PackageDetailsFragment's
        // populateContent switches on. A click on any other view does nothing.
        switch (v.getId()) {
            case R.id.id_cross:
                listener.onBackPressed();
                break;
            case R.id.mentor_detail_basic_price:
                listener.selectPackage(1);
                break;
            case R.id.mentor_detail_master_price:
                listener.selectPackage(2);
                break;
            case R.id.mentor_detail_buy_now:
                listener.selectPackage(3);
                break;
        }
    }

    @Override
    public String getScreenName() {
        return "FragmentPackageChoose";
    }


    /**
     * Callbacks the host activity implements; selectPackage receives 1, 2 or 3.
     */
    public interface PackageChooseListener {
        void selectPackage(int packageId);

        void onBackPressed();
    }

}
