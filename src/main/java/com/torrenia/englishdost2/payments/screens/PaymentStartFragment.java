/*
 * Screen that offers the payment, with a "sure" button and a "later" text whose clicks go to the
 * host activity through PaymentStartListener. onAttach casts the host to that listener before any
 * view exists, so the host must implement it. onCreateView then routes both clicks to this
 * fragment's onClick, which sends "sure" to onSureClicked and "later" to onBackPressed. Each
 * onResume starts the hand image's endless bobbing animation again.
 */
package com.torrenia.englishdost2.payments.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenia.englishdost2.R;

public class PaymentStartFragment extends BaseFragment implements View.OnClickListener {
    ImageView handImage;
    private TextView laterText;
    private PaymentStartListener listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frament_payment_start, container, false);
        handImage = (ImageView) v.findViewById(R.id.hand_sign);
        laterText = (TextView) v.findViewById(R.id.tv_later);

        v.findViewById(R.id.button_sure).setOnClickListener(this);
        laterText.setOnClickListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws for a host that lacks the interface, and the exception is rethrown
            // with the activity's toString in its message, so a wrong host fails as soon as it
            // attaches.
            listener = (PaymentStartListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DataCommunicator interface");
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);


    }

    @Override
    public void onResume() {
        super.onResume();
        startHandAnimation();
    }

    private void startHandAnimation() {
        // Moves the hand from its place to 40 pixels up, since negative y is upward, over 900 ms.
        // The repeat mode stays at its default of restart, so each cycle jumps back to the start.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0  , -40);
        anim.setDuration(900);
        anim.setRepeatCount(Animation.INFINITE);
        handImage.startAnimation(anim);
    }

    @Override
    public String getScreenName() {
        return "FragmentPaymentStart";
    }

    @Override
    public void onClick(View view) {
        // A view id that matches neither case is ignored.
        switch (view.getId()) {
            case R.id.button_sure:
                listener.onSureClicked();
                break;
            case R.id.tv_later:
                // The later text reuses the host's onBackPressed rather than a callback of its
                // own.
                listener.onBackPressed();
                break;
        }
    }

    public interface PaymentStartListener {
        public void onSureClicked();
        public void onBackPressed();
    }
}
