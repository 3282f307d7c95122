/*
 * Logs a payment-screen view event whenever a fragment of this payment flow is created. The event
 * is tagged with the screen name and the user id from ScoreTracker, and each subclass supplies its
 * own label by overriding getScreenName.
 */
package com.torrenia.englishdost2.payments.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.media.ScoreTracker;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventLogger.getInstance(getActivity())
                .trackEvent("PAYMENT_SCREEN_VIEW",
                        "PAYMENT_SCREEN_VIEW",
                        getScreenName() + " : " + String.valueOf(new ScoreTracker().getUserId(getActivity())));
        Log.d("FragmentBase", "onCreateView: " + new ScoreTracker().getUserId(getActivity()));
        super.onCreate(savedInstanceState);
    }

    /**
     * Default label, used only when a subclass does not override it.
     */
    public String getScreenName() {
        return "FragmentBase";
    }
}
