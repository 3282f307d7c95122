/*
 * Fragment that shows one splash page chosen by a screen number. newInstance stores the number in
 * the arguments, and onCreate reads it back, so it survives re-creation of the fragment.
 * onCreateView maps 0 to 3 to three splash layouts and a loading layout, and any other number to
 * the first splash layout.
 */
package com.torrenia.englishdost2.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrenia.englishdost2.R;

public class SplashFragment  extends Fragment {

    /**
     * Stays 0 when no arguments are set, which selects splash_screen2.
     */
    private int screenNumber;

    public static SplashFragment newInstance(int screenNumber){
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        args.putInt("SPLASH_SCREEN_NUMBER", screenNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state){
        super.onCreate(state);

        if(getArguments() != null)
            screenNumber = getArguments().getInt("SPLASH_SCREEN_NUMBER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = null;
        // Example: screen number 3 inflates the loading layout; 7 falls to default and inflates
        // splash_screen1.
        switch (screenNumber){
            case 0:
                root = inflater.inflate(R.layout.splash_screen2, container, false);
                break;

            case 1:
                root = inflater.inflate(R.layout.splash_screen3, container, false);
                break;

            case 2:
                root = inflater.inflate(R.layout.splash_screen4, container, false);
                break;

            case 3:
                root = inflater.inflate(R.layout.loading, container, false);
                break;

            default:
                root = inflater.inflate(R.layout.splash_screen1, container, false);
                break;

        }

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



}
