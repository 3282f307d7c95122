/*
 * Builds the side drawer's view and ties it to the host activity: onCreateView inflates the layout
 * and wires the mentor row, onAttach keeps the host as its NavigationDrawerListener, and setUp,
 * called with the activity's DrawerLayout, Toolbar and item list, attaches an
 * ActionBarDrawerToggle and fills the RecyclerView. setUp reads rootView, so it must run after
 * onCreateView. A tap on the mentor row reaches the host through onMentorSelected.
 */
package com.torrenia.englishdost2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.navigation.NavItem;
import com.torrenia.englishdost2.navigation.NavigationDrawerAdapter;

import java.util.List;

/**
 * A left rail {@link Fragment} used for managing user interaction for navigation or other purposes.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerListener callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Both are set only in setUp and stay null until it runs.
     */
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;

    private View rootView;

    private RelativeLayout mentorButton;

    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mentorButton = (RelativeLayout) rootView.findViewById(R.id.mentor);
        mentorButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * @param navDrawerItems The navigation items that need to be displayed in the drawer
     */
    public void setUp(DrawerLayout drawerLayout, Toolbar toolbar, List<NavItem> navDrawerItems) {
        this.drawerLayout = drawerLayout;
        // Passing the toolbar puts the toggle's icon on it; the two string resources are the
        // descriptions the toggle uses for the open and closed states.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_closed) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Registering the toggle as the drawer listener lets it animate its icon as the drawer
        // slides and receive the open and close calls above.
        this.drawerLayout.setDrawerListener(drawerToggle);

        // syncState is posted rather than called at once so it runs after the pending layout, when
        // the drawer's open or closed state is settled, and the icon matches it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });


        drawerList = (RecyclerView) rootView.findViewById(R.id.left_drawer);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        drawerList.setHasFixedSize(true);

        NavigationDrawerAdapter listAdapter = new NavigationDrawerAdapter(getActivity(), navDrawerItems);
        drawerList.setAdapter(listAdapter);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host doesn't implement the listener, the cast fails and attaching the
            // fragment throws.
            callbacks = (NavigationDrawerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DataCommunicator interface");
        }
    }

    /* The host activity implements this interface to handle clicks
     * in the drawer.
     */
    public interface NavigationDrawerListener {
        void onMentorSelected();
    }

    @Override
    public void onClick(View v) {
        // Only the mentor id is handled; clicks from any other view do nothing.
        switch (v.getId()) {
            case R.id.mentor:
                callbacks.onMentorSelected();
                break;
        }
    }
}
