/*
 * Shows a success or failure message, chosen by a boolean that newInstance stores in the
 * arguments. When its button is tapped, it reports the same boolean back to the activity.
 */
package com.torrenia.englishdost2.payments.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrenia.englishdost2.R;

public class PaymentResultFragment extends BaseFragment implements View.OnClickListener {

    TextView titleText;
    TextView bodyText;

    /**
     * Create the fragment through this factory, because showResult and onClick read SUCCESS_KEY
     * from getArguments() without a null check.
     */
    public static PaymentResultFragment newInstance(boolean success) {
        Bundle args = new Bundle();
        args.putBoolean("SUCCESS_KEY", success);
        PaymentResultFragment fragment = new PaymentResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_result_screen, container, false);
        titleText = (TextView) view.findViewById(R.id.tv_payment_result_title);
        bodyText = (TextView) view.findViewById(R.id.tv_payment_result_body);
        view.findViewById(R.id.b_payment_result).setOnClickListener(this);
        showResult();
        return view;
    }

    private void showResult() {
        // getBoolean returns false when the key is absent, which shows the failure text.
        boolean success = getArguments().getBoolean("SUCCESS_KEY");
        if (success)
            showSuccess();
        else showFailure();
    }

    private void showFailure() {
        titleText.setText(R.string.payment_exit_failure_title);
        titleText.setTextColor(getResources().getColor(R.color.redMain));
        bodyText.setText(R.string.payment_exit_failure_body);
    }

    private void showSuccess() {
        titleText.setText(R.string.payment_exit_success_title);
        titleText.setTextColor(getResources().getColor(R.color.paymentSuccessColor));
        bodyText.setText(R.string.payment_exit_success_body);
    }

    /**
     * The cast throws ClassCastException if the activity does not implement PaymentResultListener.
     * The only click wired here is the result button, and it reports the stored flag.
     */
    @Override
    public void onClick(View v) {
        ((PaymentResultListener) getActivity()).onResult(getArguments().getBoolean("SUCCESS_KEY"));
    }

    @Override
    public String getScreenName() {
        return "PaymentResultScreen";
    }

    /**
     * Implemented by the host activity to receive the result flag.
     */
    public interface PaymentResultListener {
        void onResult(boolean result);
    }

}
