/*
 * Lets the user choose a payment service for the selected package and price, both read from the
 * fragment arguments. Each pay button passes the price to the matching PaymentMethodsListener
 * method on the activity, and edit and back are forwarded the same way. The iPay option is hidden
 * for prices above 49.
 */
package com.torrenia.englishdost2.payments.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrenia.englishdost2.R;

public class PaymentMethodsFragment extends BaseFragment implements View.OnClickListener {

    private TextView packageDetailText;
    private TextView packagePriceText;

    private PaymentMethodsListener listener;
    private View ipayView;
    private TextView editButton;
    private Button buyIpayButton;
    private Button buyInstamojoButton;
    private Button buyPaytmButton;
    private int price;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_methods_of_payment, container, false);

        ipayView = view.findViewById(R.id.view_iPay);
        // Uses 49 when the arguments have no price key.
        price = getArguments().getInt("price", 49);
        // For example, a price of 49 keeps iPay visible, while 99 hides it with GONE, which also
        // removes its space from the layout.
        if (price > 49)
            ipayView.setVisibility(View.GONE);


        packageDetailText = (TextView) view.findViewById(R.id.package_detail);
        packagePriceText = (TextView) view.findViewById(R.id.package_price);

        // Uses the mentor_package and course keys written by PackageDetailsFragment's
        // buildCheckoutArgs.
        packageDetailText.setText(getArguments().getString("mentor_package") + "\n" + getArguments().getString("course"));
        packagePriceText.setText(getString(R.string.rupee_symbol) + " " + price);

        buyIpayButton = (Button) view.findViewById(R.id.buy_ipay);
        buyInstamojoButton = (Button) view.findViewById(R.id.buy_instamojo);
        buyPaytmButton = (Button) view.findViewById(R.id.buy_paytm);
        editButton = (TextView) view.findViewById(R.id.edit_tv);

        view.findViewById(R.id.back_button).setOnClickListener(this);

        editButton.setOnClickListener(this);
        buyIpayButton.setOnClickListener(this);
        buyInstamojoButton.setOnClickListener(this);
        buyPaytmButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.buy_paytm:
                // Each pay method receives the price read in onCreateView, not a fresh read of the
                // arguments.
                listener.payWithPaytm(price);
                break;
            case R.id.buy_instamojo:
                listener.payWithInstamojo(price);
                break;
            case R.id.buy_ipay:
                listener.payWithIpay(price);
                break;
            case R.id.edit_tv:
                listener.onEditDetails(getArguments());
                break;
            case R.id.back_button:
                listener.onBackPressed();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only here, before any view exists, so it is ready for every click.
        try {
            listener = (PaymentMethodsListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's name in the message, so a host without the interface
            // fails at attach time rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement DataCommunicator interface");
        }
    }

    @Override
    public String getScreenName() {
        return "FragmentPaymentMethods";
    }


    public interface PaymentMethodsListener {
        void onEditDetails(Bundle args);

        void payWithInstamojo(int price);

        void payWithIpay(int price);

        void payWithPaytm(int price);

        void onBackPressed();
    }
}
