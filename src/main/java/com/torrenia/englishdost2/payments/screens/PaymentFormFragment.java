/*
 * Collects name, phone and email before payment, prefilling them from the app's shared
 * preferences. The package line and price come from the fragment arguments. On submit, every field
 * is checked and marked with a tick or a warning icon. The values and the unchanged arguments go
 * to the activity's submitPayment only when all three fields pass.
 */
package com.torrenia.englishdost2.payments.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.customViews.CustomTextView;

public class PaymentFormFragment extends BaseFragment implements View.OnClickListener {

    private EditText nameInput;
    private EditText phoneInput;
    private EditText emailInput;
    private Button payButton;

    private PaymentFormListener listener;
    private CustomTextView editButton;
    private CustomTextView packageText;
    private CustomTextView priceText;
    private ImageView nameCheck;
    private ImageView phoneCheck;
    private ImageView emailCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_screen8, container, false);
        nameInput = (EditText) view.findViewById(R.id.payment_form_page_name);
        phoneInput = (EditText) view.findViewById(R.id.payment_form_page_phn_no);
        emailInput = (EditText) view.findViewById(R.id.payment_form_page_email);
        packageText = (CustomTextView) view.findViewById(R.id.current_package_selected);
        priceText = (CustomTextView) view.findViewById(R.id.package_price);

        // Reads the mentor_package and course keys that PackageDetailsFragment's buildCheckoutArgs
        // writes; getArguments() must not be null.
        packageText.setText(getArguments().getString("mentor_package") + "\n" + getArguments().getString("course"));
        // Falls back to 49 only when the price key is absent.
        priceText.setText(getString(R.string.rupee_symbol) + " " + getArguments().getInt("price", 49));

        view.findViewById(R.id.back_button).setOnClickListener(this);

        nameCheck = (ImageView) view.findViewById(R.id.check_name);
        phoneCheck = (ImageView) view.findViewById(R.id.check_phone);
        emailCheck = (ImageView) view.findViewById(R.id.check_email);

        // Runs after the inputs are bound because it writes into them.
        fillSavedDetails();

        editButton = (CustomTextView) view.findViewById(R.id.edit_tv);
        editButton.setOnClickListener(this);

        payButton = (Button) view.findViewById(R.id.payment_form_page_instamojo);
        payButton.setOnClickListener(this);
        return view;
    }

    private void fillSavedDetails() {
        // Missing keys give empty strings, which leave the inputs blank.
        SharedPreferences preferences = getActivity().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE);
        nameInput.setText(preferences.getString("PREF_KEY_NAME", ""));
        phoneInput.setText(preferences.getString("PREF_KEY_PHONE", ""));
        emailInput.setText(preferences.getString("PREF_KEY_EMAIL", ""));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same cast as in onAttach, to the same activity.
        listener = (PaymentFormListener) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement PaymentFormListener.
        listener = (PaymentFormListener) activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_tv:
                // Passes the current arguments bundle back unchanged.
                listener.onEditDetails(getArguments());
                break;
            case R.id.back_button:
                listener.onBackPressed();
                break;
            case R.id.payment_form_page_instamojo:
                submitForm();
                break;
        }
    }

    private void submitForm() {
        // Each field is checked on its own, without stopping at the first failure, so all three
        // icons update on one tap.
        boolean passes = true;

        if (!TextUtils.isEmpty(nameInput.getText())) {
            nameCheck.setImageResource(R.drawable.green_tick);
            nameCheck.setVisibility(View.VISIBLE);
        } else {
            nameCheck.setImageResource(R.drawable.ic_warning);
            nameCheck.setVisibility(View.VISIBLE);
            passes = false;
        }

        // Only the length is checked: the text must have exactly 10 characters.
        if (!TextUtils.isEmpty(phoneInput.getText()) && phoneInput.getText().toString().length() == 10) {
            phoneCheck.setImageResource(R.drawable.green_tick);
            phoneCheck.setVisibility(View.VISIBLE);
        } else {
            phoneCheck.setImageResource(R.drawable.ic_warning);
            phoneCheck.setVisibility(View.VISIBLE);
            passes = false;
        }

        // Uses Android's EMAIL_ADDRESS pattern, which must match the whole text.
        if (!TextUtils.isEmpty(emailInput.getText()) && Patterns.EMAIL_ADDRESS.matcher(emailInput.getText()).matches()) {
            emailCheck.setImageResource(R.drawable.green_tick);
            emailCheck.setVisibility(View.VISIBLE);
        } else {
            emailCheck.setImageResource(R.drawable.ic_warning);
            emailCheck.setVisibility(View.VISIBLE);
            passes = false;
        }

        // A single failure keeps passes false and blocks submission. The icons stay visible until
        // the next tap updates them.
        if (passes)
            listener.submitPayment(nameInput.getText().toString(), phoneInput.getText().toString(), emailInput.getText().toString(), getArguments());
    }

    @Override
    public String getScreenName() {
        return "FragmentPaymentForm";
    }

    /**
     * Callbacks the host activity implements; submitPayment receives the three values as typed
     * plus the fragment's arguments.
     */
    public interface PaymentFormListener {
        void onEditDetails(Bundle args);

        void submitPayment(String name, String phone, String email, Bundle args);

        void onBackPressed();
    }
}
