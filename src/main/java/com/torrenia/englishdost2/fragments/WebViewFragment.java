/*
 * Shows a web page inside a fragment with a progress bar over it. newInstance stores the address
 * in the arguments, onCreateView builds the WebView with JavaScript on and loads that address, and
 * the WebViewClient shows the bar while a page loads and hands links on one host to the host
 * activity through Callbacks.onLinkSelected instead of loading them.
 */
package com.torrenia.englishdost2.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.payments.screens.BaseFragment;

public class WebViewFragment extends BaseFragment {

    private WebView webView;
    private String url;
    private Callbacks callbacks;
    private ProgressBar progressBar;

    public WebViewFragment() {
        super();
    }

    /**
     * The fragment should be built here: onCreateView reads the "URL" argument, and a fragment
     * made with the bare constructor has no arguments bundle for it to read.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);
        webView = (WebView)rootView.findViewById(R.id.webview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links to the app's own host are handed to the activity, others load here
                Uri uri = Uri.parse(url);
                // Putting the literal on the left also covers a URL with no host, where getHost
                // returns null and the link loads in place.
                if("lessons.example".equals(uri.getHost())) {
                    callbacks.onLinkSelected(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // set progress gone here
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        };
        webView.setWebViewClient(client);
        // The second argument is the default, used only when the bundle has no "URL" key.
        url = getArguments().getString("URL", "https://www.instamojo.com/SampleStore/android-link/");
        webView.loadUrl(url);
        return rootView;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement Callbacks makes this cast, and so the attach, fail.
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DataCommunicator interface");
        }
    }


    /* The host activity implements this interface to receive
     * links selected in the web view.
     */
    public interface Callbacks {
        void onLinkSelected(String url);
    }

}
