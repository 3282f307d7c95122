/*
 * Tests ActivityPayment's mentor flow against an InstamojoServerStub, which setUp starts on a free
 * port and points the app at through the instamojo.api.url system property. Helpers find whichever
 * fragment fills payment_fragment_container, and each click idles the main looper so the next
 * screen is in place. chooseDeal walks from the opening screen to checkout; payOnCheckoutPage then
 * submits the form, waits for the web view, fetches the checkout page over real HTTP, and reads
 * the Pay link's 302 redirect. followRedirect hands that redirect to the web view's client and
 * waits for the result screen. The tests check the result title, the stored preferences and the
 * activity's result code.
 */
package com.torrenia.englishdost2.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.instamojo.api.InstamojoServerStub;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.activities.ActivityListOfConversationPage;
import com.torrenia.englishdost2.fragments.WebViewFragment;
import com.torrenia.englishdost2.payments.screens.PackageDetailsFragment;
import com.torrenia.englishdost2.payments.screens.PaymentFormFragment;
import com.torrenia.englishdost2.payments.screens.PaymentMethodsFragment;
import com.torrenia.englishdost2.payments.screens.PaymentResultFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** The mentor payment flow against the Instamojo stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {

    /**
     * A fresh stub for each test, stopped in tearDown.
     */
    private InstamojoServerStub gateway;
    private SharedPreferences prefs;
    /**
     * Assigned by chooseDeal or by the drawer test; a test that calls chooseDeal twice works with
     * the second activity.
     */
    private ActivityPayment activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        gateway = new InstamojoServerStub();
        // Port 0 lets the system pick a free port; the URL is read only after start, on the next
        // line.
        gateway.start(0);
        // Set before any activity is built and cleared in tearDown, so every test talks to its own
        // stub.
        System.setProperty("instamojo.api.url", gateway.url());
        // Mode 0 is MODE_PRIVATE; this is the file the flow writes PREF_KEY_PAYMENT_DONE and
        // PREF_KEY_PHONE to.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", 0);
    }

    @After
    public void tearDown() {
        gateway.stop();
        System.clearProperty("instamojo.api.url");
    }

    private Fragment screen() {
        // Looked up afresh on each call, so after a click it returns the fragment that replaced
        // the previous one.
        return activity.getSupportFragmentManager().findFragmentById(R.id.payment_fragment_container);
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(View v) {
        v.performClick();
        // Idling runs the work the click posted, including fragment transactions, so screen()
        // already sees the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        click(view(id));
    }

    private static int imageRes(View image) {
        // The resource id the drawable was loaded from, so tests can compare it with R.drawable
        // ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Sure -> intro -> the package's button -> the deal at that row, then checkout. */
    private void chooseDeal(int packageButton, int row) {
        // Builds a new activity each time, replacing any earlier one.
        activity = Robolectric.buildActivity(ActivityPayment.class).setup().get();
        click(R.id.button_sure);
        click(R.id.b_payment_intro_want_mentor);
        click(packageButton);
        // Row 0 is the first deal listed under faq_area.
        click(((ViewGroup) view(R.id.faq_area)).getChildAt(row));
        click(R.id.mentor_detail_about_executive_know_more_checkout);
    }

    private void fillForm(String name, String phone, String email) {
        ((EditText) view(R.id.payment_form_page_name)).setText(name);
        ((EditText) view(R.id.payment_form_page_phn_no)).setText(phone);
        ((EditText) view(R.id.payment_form_page_email)).setText(email);
        // Submits the form; the tests read the tick and warning icons it sets.
        click(R.id.payment_form_page_instamojo);
    }

    /** Fills the form, waits for the checkout page and taps its Pay link: the page's redirect. */
    private String payOnCheckoutPage() throws Exception {
        // On the payment methods screen, this picks Instamojo and opens the form.
        click(R.id.buy_instamojo);
        fillForm("Asha", "9876543210", "asha@mail.example");
        // The switch to the web view follows a round trip to the gateway, so it is awaited rather
        // than expected at once.
        TestSupport.await(() -> screen() instanceof WebViewFragment);
        String checkout = shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl();
        try (InputStream page = new URL(checkout).openStream()) {
            // The \A delimiter makes the Scanner return the whole page as a single token.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("href=\"pay\""));
        }
        HttpURLConnection pay = (HttpURLConnection) new URL(checkout + "pay").openConnection();
        // With redirects off, the 302 and its Location header reach the test instead of being
        // followed.
        pay.setInstanceFollowRedirects(false);
        assertEquals(302, pay.getResponseCode());
        return pay.getHeaderField("Location");
    }

    /** The web view meets the redirect; the flow asks the gateway and shows the result. */
    private void followRedirect(String location) throws Exception {
        WebView web = (WebView) view(R.id.webview);
        // A true return means the client handled the URL itself rather than letting the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
        TestSupport.await(() -> screen() instanceof PaymentResultFragment);
    }

    @Test
    public void unpaidCheckoutEndsInFailureAndLeavesTheFlagFalse() throws Exception {
        // The stub is not told of any payment, so the status lookup after the redirect finds it
        // unpaid.
        chooseDeal(R.id.mentor_detail_basic_price, 0);
        followRedirect(payOnCheckoutPage());
        assertEquals(activity.getString(R.string.payment_exit_failure_title), text(R.id.tv_payment_result_title));
        assertFalse(prefs.getBoolean("PREF_KEY_PAYMENT_DONE", false));
        // The phone is stored even when payment fails.
        assertEquals("9876543210", prefs.getString("PREF_KEY_PHONE", null));
        click(R.id.b_payment_result);
        assertTrue(activity.isFinishing());
        // The result button closes the flow with RESULT_CANCELED after a failure.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void paymentTheGatewayCreditsEndsInSuccessAndSetsTheFlag() throws Exception {
        chooseDeal(R.id.mentor_detail_master_price, 1);
        String location = payOnCheckoutPage();
        // The payment is marked paid, using the payment_id from the redirect, before the redirect
        // is followed, so the status lookup finds it paid.
        gateway.markPaid(Uri.parse(location).getQueryParameter("payment_id"));
        followRedirect(location);
        assertEquals(activity.getString(R.string.payment_exit_success_title), text(R.id.tv_payment_result_title));
        assertTrue(prefs.getBoolean("PREF_KEY_PAYMENT_DONE", false));
        click(R.id.b_payment_result);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void drawerMentorRowOpensTheFlowAndLaterClosesIt() throws Exception {
        // The conversation list needs seeded data before it can be built.
        TestSupport.seed();
        Robolectric.buildActivity(ActivityListOfConversationPage.class).setup().get().onMentorSelected();
        // onMentorSelected starts the payment activity; the started intent is opened as that
        // activity.
        activity = TestSupport.open(TestSupport.nextStarted());
        click(R.id.tv_later);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formRefusesAnEmptyFieldOrAShortPhone() throws Exception {
        chooseDeal(R.id.mentor_detail_basic_price, 0);
        click(R.id.buy_instamojo);
        fillForm("", "9876543210", "asha@mail.example");
        // An empty name gets a warning icon.
        assertEquals(R.drawable.ic_warning, imageRes(view(R.id.check_name)));
        fillForm("Asha", "98765", "asha@mail.example");
        // A filled name now gets a tick, while a five-digit phone gets a warning.
        assertEquals(R.drawable.green_tick, imageRes(view(R.id.check_name)));
        assertEquals(R.drawable.ic_warning, imageRes(view(R.id.check_phone)));
        fillForm("Asha", "9876543210", "");
        assertEquals(R.drawable.ic_warning, imageRes(view(R.id.check_email)));
        // Gives any delayed step 200 ms of real time and runs the looper; the form must still be
        // showing and no phone stored, so none of the three bad forms was submitted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof PaymentFormFragment);
        assertFalse(prefs.contains("PREF_KEY_PHONE"));
    }

    @Test
    public void dealSetsThePriceAndIpayShowsOnlyUpTo49() throws Exception {
        chooseDeal(R.id.mentor_detail_basic_price, 0);
        // The basic package's first deal costs 49, and at that price the iPay option shows.
        assertEquals("₹ 49", text(R.id.package_price));
        assertEquals(View.VISIBLE, view(R.id.view_iPay).getVisibility());
        click(R.id.buy_ipay);
        assertTrue(screen() instanceof PaymentResultFragment);
        // Reaching the result screen through iPay does not set the payment flag.
        assertFalse(prefs.getBoolean("PREF_KEY_PAYMENT_DONE", false));

        chooseDeal(R.id.mentor_detail_master_price, 0);
        // The master package's deal costs 499 here, which hides iPay.
        assertEquals(View.GONE, view(R.id.view_iPay).getVisibility());
        // Edit goes back to the package details of the deal already chosen.
        click(R.id.edit_tv);
        assertTrue(screen() instanceof PackageDetailsFragment);
        assertEquals(activity.getString(R.string.english_dost_interview_master), text(R.id.mentor_detail_executive_text_know_more));
        ViewGroup deals = (ViewGroup) view(R.id.faq_area);
        // The deal picked in chooseDeal, row 0, is ticked.
        assertEquals(R.drawable.active_tick, imageRes(deals.getChildAt(0).findViewById(R.id.deal_selected_tick)));
        click(deals.getChildAt(1));
        // Tapping row 1 moves the tick there, clears row 0, and the amount follows the new deal.
        assertEquals(R.drawable.inactive_circle, imageRes(deals.getChildAt(0).findViewById(R.id.deal_selected_tick)));
        assertEquals(R.drawable.active_tick, imageRes(deals.getChildAt(1).findViewById(R.id.deal_selected_tick)));
        assertEquals(View.VISIBLE, deals.getChildAt(1).findViewById(R.id.recommend_flag).getVisibility());
        assertEquals(View.GONE, deals.getChildAt(0).findViewById(R.id.recommend_flag).getVisibility());
        assertEquals("₹ 499", text(R.id.amount_to_pay));
        click(R.id.mentor_detail_about_executive_know_more_checkout);
        assertTrue(screen() instanceof PaymentMethodsFragment);
        click(R.id.buy_paytm);
        assertTrue(screen() instanceof PaymentResultFragment);
    }
}
