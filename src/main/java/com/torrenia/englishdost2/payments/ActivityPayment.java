/*
 * Drives a purchase flow through one fragment container. Each screen reports back through a
 * listener interface that this activity implements, and the activity answers by pushing the next
 * fragment. The chosen package id and the checkout bundle are kept as fields because later screens
 * read them back. Submitting the form saves the buyer's details, then POSTs a payment request on a
 * background task. A created request opens its checkout URL in a web view, and that page's
 * redirect triggers a GET for the payment's status. Every failure and the final status end on the
 * result screen, whose answer finishes the activity with OK or CANCELED.
 */
package com.torrenia.englishdost2.payments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.gson.Gson;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.activities.ActivityBase;
import com.torrenia.englishdost2.fragments.WebViewFragment;
import com.torrenia.englishdost2.payments.instamojodto.Response;
import com.torrenia.englishdost2.payments.screens.PackageChooseFragment;
import com.torrenia.englishdost2.payments.screens.PackageDetailsFragment;
import com.torrenia.englishdost2.payments.screens.PaymentFormFragment;
import com.torrenia.englishdost2.payments.screens.PaymentIntroFragment;
import com.torrenia.englishdost2.payments.screens.PaymentMethodsFragment;
import com.torrenia.englishdost2.payments.screens.PaymentResultFragment;
import com.torrenia.englishdost2.payments.screens.PaymentStartFragment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Hosts the mentor payment screens: start -> intro -> package -> package details and deal ->
 * payment method -> form -> Instamojo checkout in a web view -> result. PREF_KEY_PAYMENT_DONE is
 * written only when the gateway reports the payment credited.
 */
public class ActivityPayment extends ActivityBase implements PaymentStartFragment.PaymentStartListener,
        PaymentIntroFragment.PaymentIntroListener, PackageChooseFragment.PackageChooseListener,
        PackageDetailsFragment.PackageDetailsListener, PaymentMethodsFragment.PaymentMethodsListener,
        PaymentFormFragment.PaymentFormListener, PaymentResultFragment.PaymentResultListener,
        WebViewFragment.Callbacks {

    /**
     * Name of the shared preferences file that receives both the buyer's details and the
     * payment-done flag.
     */
    private static final String PREFS = "ENGLISH_DOST_SHARED_PERF";
    /**
     * Back-stack entry name given only to the package details screen, so onEditDetails can pop
     * back to exactly that entry.
     */
    private static final String DETAILS_SCREEN = "PackageDetails";

    /**
     * Set in selectPackage and handed back through getPackageId; it stays zero until a package is
     * picked.
     */
    private int packageId;
    /**
     * Bundle handed over by startCheckout, kept so the later form screen is built with the same
     * arguments.
     */
    private Bundle checkoutArgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // Only on a fresh start; after recreation the fragment manager restores the container
        // itself, and adding again would put a second start screen on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.payment_fragment_container, new PaymentStartFragment()).commit();
        }
    }

    /**
     * Each forward step replaces the container and records a back-stack entry, so Back returns to
     * the previous screen. The name is null except for the details screen.
     */
    private void showScreen(Fragment fragment, String name) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.payment_fragment_container, fragment).addToBackStack(name).commit();
    }

    private void showResult(boolean success) {
        // Popping every entry first means Back from the result screen cannot return into the form
        // or the checkout page. The result replace itself records no back-stack entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.payment_fragment_container, PaymentResultFragment.newInstance(success)).commit();
    }

    @Override
    public void onSureClicked() {
        showScreen(new PaymentIntroFragment(), null);
    }

    @Override
    public void onWantMentor() {
        showScreen(new PackageChooseFragment(), null);
    }

    @Override
    public void selectPackage(int packageId) {
        this.packageId = packageId;
        showScreen(new PackageDetailsFragment(), DETAILS_SCREEN);
    }

    @Override
    public int getPackageId() {
        return packageId;
    }

    @Override
    public void startCheckout(Bundle args) {
        checkoutArgs = args;
        PaymentMethodsFragment fragment = new PaymentMethodsFragment();
        fragment.setArguments(args);
        showScreen(fragment, null);
    }

    /** Back to the package details, where the chosen deal is still marked. */
    @Override
    public void onEditDetails(Bundle args) {
        // Flag 0, not inclusive, pops only the entries above DETAILS_SCREEN and leaves that entry
        // showing.
        getSupportFragmentManager().popBackStack(DETAILS_SCREEN, 0);
    }

    @Override
    public void payWithInstamojo(int price) {
        PaymentFormFragment fragment = new PaymentFormFragment();
        fragment.setArguments(checkoutArgs);
        showScreen(fragment, null);
    }

    /** iPay has no client here: the gateway's answer is unpaid. */
    @Override
    public void payWithIpay(int price) {
        showResult(false);
    }

    /** Paytm has no client here: the gateway's answer is unpaid. */
    @Override
    public void payWithPaytm(int price) {
        showResult(false);
    }

    @Override
    public void submitPayment(String name, String phone, String email, Bundle args) {
        // apply stores the buyer's details without blocking the main thread before the request is
        // built.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("PREF_KEY_NAME", name)
                .putString("PREF_KEY_PHONE", phone)
                .putString("PREF_KEY_EMAIL", email)
                .apply();
        // Builds an x-www-form-urlencoded body, passing each free-text value through encode so
        // spaces, & and = cannot break the field list. For example, a package "Gold" with course
        // "Spoken English" gives purpose=Gold+-+Spoken+English. The amount is an int and the fixed
        // flags need no encoding.
        String form = "purpose=" + encode(args.getString("mentor_package") + " - " + args.getString("course"))
                + "&amount=" + args.getInt("price")
                + "&buyer_name=" + encode(name)
                + "&phone=" + encode(phone)
                + "&email=" + encode(email)
                + "&redirect_url=" + encode(getString(R.string.instamojo_redirect_url))
                + "&send_email=false&send_sms=false&allow_repeated_payments=false";
        // true routes the answer to onPaymentRequestCreated, and the second parameter makes
        // doInBackground send a POST.
        new GatewayTask(true).execute("/api/1.1/payment-requests/", form);
    }

    /** The checkout page's redirect: ask the gateway for the payment's status. */
    @Override
    public void onLinkSelected(String url) {
        // The redirect carries payment_request_id and payment_id as query parameters, and they
        // form the status path. For example, ?payment_request_id=R&payment_id=P gives
        // /api/1.1/payment-requests/R/P/. Passing a single parameter means a GET.
        Uri uri = Uri.parse(url);
        new GatewayTask(false).execute("/api/1.1/payment-requests/" + uri.getQueryParameter("payment_request_id")
                + "/" + uri.getQueryParameter("payment_id") + "/");
    }

    @Override
    public void onResult(boolean result) {
        // Reports the outcome to the starter of this activity: RESULT_OK for a credited payment,
        // RESULT_CANCELED otherwise.
        setResult(result ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private void onPaymentRequestCreated(Response response) {
        // A null response is what GatewayTask returns on any failure. Boolean.TRUE.equals treats a
        // success field missing from the JSON the same as false.
        if (response != null && Boolean.TRUE.equals(response.success)) {
            showScreen(WebViewFragment.newInstance(response.payment_request.longurl), null);
        } else {
            showResult(false);
        }
    }

    private void onPaymentStatus(Response response) {
        // Counts as paid only when the call succeeded, the request holds a payment, and that
        // payment's status is exactly "Credit". Any other status, a missing payment or a failed
        // call counts as unpaid.
        boolean credited = response != null && Boolean.TRUE.equals(response.success)
                && response.payment_request.payment != null
                && "Credit".equals(response.payment_request.payment.status);
        if (credited) {
            // The flag is only ever set to true here, so an unpaid result leaves any earlier value
            // as it was.
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("PREF_KEY_PAYMENT_DONE", true).apply();
        }
        showResult(credited);
    }

    /**
     * Any exception, including one from a null value, yields an empty field instead of aborting
     * the whole request.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The Instamojo API's base address: the system property instamojo.api.url, else the string resource. */
    private String gatewayUrl() {
        return System.getProperty("instamojo.api.url", getString(R.string.instamojo_api_url));
    }

    /** params: path, and for a POST the url-encoded form. Answers null when the call fails. */
    private class GatewayTask extends AsyncTask<String, Void, Response> {
        private final boolean create;
        /**
         * Resolved once when the task is constructed, so the background thread only reads the
         * stored string.
         */
        private final String baseUrl = gatewayUrl();

        GatewayTask(boolean create) {
            this.create = create;
        }

        @Override
        protected Response doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                // params[0] is a path starting with a slash and is appended straight to the base
                // address.
                connection = (HttpURLConnection) new URL(baseUrl + params[0]).openConnection();
                // A second parameter means a POST with that form as the body; with one parameter
                // the connection keeps its default GET.
                if (params.length > 1) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(params[1].getBytes("UTF-8"));
                    out.close();
                }
                // getResponseCode sends the request. Any redirect or error code (300 and up)
                // becomes null, meaning failure, without the error body being read.
                if (connection.getResponseCode() >= 300) {
                    return null;
                }
                InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                // Gson maps the JSON body onto Response; fields absent from the JSON stay null,
                // which is why the handlers test success and payment for null.
                Response response = new Gson().fromJson(reader, Response.class);
                reader.close();
                return response;
            } catch (Exception e) {
                // Network and parse errors are logged and also reported as null.
                getLogger().logCaughtException(e);
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Response response) {
            // Runs on the main thread, so the handlers may change fragments. create picks which
            // handler interprets the shared Response type.
            if (create) onPaymentRequestCreated(response);
            else onPaymentStatus(response);
        }
    }
}
