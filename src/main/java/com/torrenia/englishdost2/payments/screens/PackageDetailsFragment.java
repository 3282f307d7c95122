/*
 * Builds the details page for one package, using the package id it gets from the host activity.
 * populateContent fills the title, a description list and one clickable row per deal from resource
 * arrays chosen by that id. Tapping a deal row stores its price and subtitle, clears every row's
 * highlight and highlights the tapped one, then reveals the price area and scrolls to it once
 * layout has run. The checkout button hands a Bundle of the chosen price, package and course to
 * the activity, so selectedPrice and courseName are the state shared between deal clicks and
 * checkout.
 */
package com.torrenia.englishdost2.payments.screens;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.customViews.CustomTextView;

public class PackageDetailsFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout descriptionArea;
    private ScrollView scrollArea;
    private LinearLayout faqArea;
    private CustomTextView knowMoreTitle;
    private CustomTextView knowMoreText;
    private PackageDetailsListener listener;
    /**
     * Kept from onCreateView so addKnowMoreItems and addDealItems can inflate rows later.
     */
    LayoutInflater inflater;
    private CustomTextView descriptionText;
    private CustomTextView priceText;
    private Button checkoutButton;
    private LinearLayout priceArea;
    private CustomTextView amountText;
    /**
     * Subtitle text of the selected deal row; null until a deal is chosen.
     */
    private String courseName;
    /**
     * Price of the selected deal, parsed from the row's tag; 0 means no deal has been chosen yet.
     */
    private int selectedPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_payment_screen7, container, false);
        knowMoreTitle = (CustomTextView) view.findViewById(R.id.mentor_detail_executive_text_know_more);
        knowMoreText = (CustomTextView) view.findViewById(R.id.mentor_detail_about_executive_text_know_more);
        priceText = (CustomTextView) view.findViewById(R.id.mentor_detail_about_executive_know_more_price_text);
        checkoutButton = (Button) view.findViewById(R.id.mentor_detail_about_executive_know_more_checkout);
        priceArea = (LinearLayout) view.findViewById(R.id.mentor_detail_about_executive_know_more_price_layout);
        amountText = (CustomTextView) view.findViewById(R.id.amount_to_pay);
        scrollArea = (ScrollView) view.findViewById(R.id.scroll_area);
        view.findViewById(R.id.id_cross).setOnClickListener(this);
        descriptionArea = (LinearLayout) view.findViewById(R.id.description_area);
        faqArea = (LinearLayout) view.findViewById(R.id.faq_area);
        // Must be set before populateContent, which calls listener.getPackageId().
        // onActivityCreated runs later, so its assignment alone would come too late here.
        listener = (PackageDetailsListener) getActivity();


        populateContent();

        checkoutButton.setOnClickListener(this);

        //if preselected deal:
        if (selectedPrice != 0) {
            View preSelectedDeal = faqArea.findViewWithTag(String.valueOf(selectedPrice));
            if (preSelectedDeal != null) {
                highlightDeal(preSelectedDeal);
            }
        }


        return view;
    }

    private void populateContent() {
        // Any id other than 1, 2 or 3 leaves the title, description and deal list empty.
        switch (listener.getPackageId()) {
            case 1:
                knowMoreTitle.setText(R.string.english_dost_basic);
                knowMoreText.setText(R.string.know_more_basic_desc);

                addKnowMoreItems(R.array.basic_know_more_desc, R.layout.know_more_inflater, descriptionArea);
                addDealItems(R.array.basic_deals_string,
                        R.array.basic_deals_string_sub,
                        R.array.basic_deals_price,
                        R.layout.know_more_inflater_deals, faqArea);

                break;
            case 2:
                knowMoreTitle.setText(R.string.english_dost_interview_master);
                knowMoreText.setText(R.string.know_more_master_desc);

                addKnowMoreItems(R.array.master_know_more_desc, R.layout.know_more_inflater, descriptionArea);
                addDealItems(R.array.master_deals_string,
                        R.array.master_deals_string_sub,
                        R.array.master_deals_price,
                        R.layout.know_more_inflater_deals, faqArea);

                break;
            case 3:
                knowMoreTitle.setText(R.string.english_dost_executive);
                knowMoreText.setText(R.string.know_more_executive_desc);

                addKnowMoreItems(R.array.executive_know_more_desc, R.layout.know_more_inflater, descriptionArea);
                addDealItems(R.array.executive_deals_string,
                        R.array.executive_deals_string_sub,
                        R.array.executive_deals_price,
                        R.layout.know_more_inflater_deals, faqArea);

                break;
        }
    }

    /**
     * Inflates one row per string in the array without attaching it, sets its text, then adds it
     * to the group. The descriptionText field ends up pointing at the last row.
     */
    private void addKnowMoreItems(int arrayId, int resource, ViewGroup viewGroup) {

        String[] arrayOfStrings = getResources().getStringArray(arrayId);


        for (int i = 0; i < arrayOfStrings.length; i++) {
            View view = inflater.inflate(resource, viewGroup, false);
            descriptionText = (CustomTextView) view.findViewById(R.id.know_more_description);
            descriptionText.setText(arrayOfStrings[i]);
            viewGroup.addView(view);
        }
    }

    private void addDealItems(int descId, int subDescId, int priceId, int resource, ViewGroup viewGroup) {

        String[] dealTitles = getResources().getStringArray(descId);
        String[] dealSubtitles = getResources().getStringArray(subDescId);
        String[] dealPrices = getResources().getStringArray(priceId);
        String[] arrayCourseRates = getResources().getStringArray(R.array.rates);

        // The count comes from the subtitles array, so the titles and prices arrays must be at
        // least as long, or indexing throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < dealSubtitles.length; i++) {
            View view = inflater.inflate(resource, viewGroup, false);
            // The price string becomes the row's tag. dealClickListener parses it back into
            // selectedPrice, and the preselect lookup in onCreateView finds the row by it.
            view.setTag(dealPrices[i]);
            RelativeLayout innerContainer = (RelativeLayout) view.findViewById(R.id.inner_deal_container);
            TextView dealTitleText = (TextView) innerContainer.findViewById(R.id.deal_title_text);
            TextView dealSubtitleText = (TextView) innerContainer.findViewById(R.id.demo_call_text);
            TextView dealPriceText = (TextView) innerContainer.findViewById(R.id.deal_price);
            // A row shows the recommended flag when its price string equals one entry of the
            // shared rates array: index 4 for package 1, index 3 for package 2 and index 5 for
            // package 3.
            if ((listener.getPackageId() == 3 && dealPrices[i].equals(arrayCourseRates[5])) || (listener.getPackageId() == 2 && dealPrices[i].equals(arrayCourseRates[3])) || (listener.getPackageId() == 1 && dealPrices[i].equals(arrayCourseRates[4]))) {
                TextView recommendFlag = (TextView) view.findViewById(R.id.recommend_flag);
                recommendFlag.setVisibility(View.VISIBLE);
            }

            dealTitleText.setText(dealTitles[i]);
            dealSubtitleText.setText(dealSubtitles[i]);

            dealPriceText.setText(getString(R.string.rupee_symbol) + dealPrices[i]);

            view.setOnClickListener(dealClickListener);
            viewGroup.addView(view);
        }

    }

    /**
     * Shared by every deal row, so each tag must be a plain integer string. For example, a tag of
     * "499" becomes selectDeal(499, row); anything else makes parseInt throw
     * NumberFormatException.
     */
    View.OnClickListener dealClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectDeal(Integer.parseInt(v.getTag().toString()), v);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reassigns the listener already set in onCreateView to the same activity.
        listener = (PackageDetailsListener) getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_cross:
                listener.onBackPressed();
                break;
            case R.id.mentor_detail_about_executive_know_more_checkout:
                // The arguments are built at click time, so they carry whichever deal is selected
                // then.
                listener.startCheckout(buildCheckoutArgs());
                break;
            default:
                break;
        }
    }

    /**
     * These keys are read by the later screens: price, mentor_package (the displayed package
     * title) and course (the selected subtitle). selected_view_tag repeats the price as a string.
     * Before any deal is chosen, price is 0 and course is null.
     */
    private Bundle buildCheckoutArgs() {
        Bundle args = new Bundle();
        args.putInt("price", selectedPrice);
        args.putInt("mentor_package_id", listener.getPackageId());
        args.putString("mentor_package", knowMoreTitle.getText().toString());
        args.putString("course", courseName);
        args.putString("selected_view_tag", String.valueOf(selectedPrice));
        return args;
    }

    /**
     * Order matters here. selectedPrice is stored first so showCheckout displays the new amount,
     * and clearSelection runs before highlightDeal so only the tapped row stays highlighted.
     */
    private void selectDeal(int price, View view) {
        selectedPrice = price;
        clearSelection();
        RelativeLayout innerContainer = (RelativeLayout) view.findViewById(R.id.inner_deal_container);
        TextView demoCall = (TextView) innerContainer.findViewById(R.id.demo_call_text);
        courseName = demoCall.getText().toString();

        highlightDeal(view);

        showCheckout(view);
    }

    /**
     * Marks a row as selected by setting the active tick and putting the blue background on its
     * inner container.
     */
    private void highlightDeal(View view) {
        RelativeLayout innerContainer = (RelativeLayout) view.findViewById(R.id.inner_deal_container);
        ImageView selection = (ImageView) innerContainer.findViewById(R.id.deal_selected_tick);
        selection.setImageResource(R.drawable.active_tick);
        innerContainer.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.deals_blue_bg));
    }

    /**
     * Reveals the price area with the amount shown as the rupee symbol, a space and selectedPrice,
     * then scrolls once the new layout is measured.
     */
    private void showCheckout(View view) {
        priceArea.setVisibility(View.VISIBLE);
        scrollToView(view);
        priceArea.setClickable(true);
        amountText.setText(getString(R.string.rupee_symbol) + " " + selectedPrice);
        checkoutButton.setOnClickListener(this);
    }

    /**
     * The price area has only just become visible and has no measured height yet, so scrolling
     * waits for the next global layout pass.
     */
    private void scrollToView(View view) {
        priceArea.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollOnLayoutListener(view));
    }

    private class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private View targetView;

        public ScrollOnLayoutListener(View view) {
            targetView = view;
        }

        @Override
        public void onGlobalLayout() {
            // Scrolls to the row's y position plus the price area's measured height. For example,
            // a row at y 600 with a 150-pixel price area gives a scroll target of 750.
            scrollArea.smoothScrollTo(
                    (int) targetView.getX(),
                    (int) (targetView.getY() + priceArea.getMeasuredHeight()));
            // The listener removes itself so the scroll happens once per selection rather than on
            // every later layout.
            priceArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Resets every deal row to the inactive circle and the green background; each child of the
     * deal area must contain the tick view.
     */
    private void clearSelection() {
        for (int i = 0; i < faqArea.getChildCount(); i++) {
            View view = faqArea.getChildAt(i);
            ImageView selection = (ImageView) view.findViewById(R.id.deal_selected_tick);
            selection.setImageResource(R.drawable.inactive_circle);
            ((ViewGroup) selection.getParent()).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.deals_green_bg));
        }
    }


    @Override
    public String getScreenName() {
        return "FragmentPackageDetails";
    }


    /**
     * Implemented by the host activity. getPackageId must return the id that selects the content,
     * and startCheckout receives the Bundle from buildCheckoutArgs.
     */
    public interface PackageDetailsListener {
        int getPackageId();

        void startCheckout(Bundle args);

        void onBackPressed();
    }

}
