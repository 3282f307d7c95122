/*
 * Shows the level map with its navigation drawer and drives the background music for it. onCreate
 * loads every conversation result, splits the levels into pages of ten and hands both to
 * LevelPageAdapter. EventBus delivers drawer taps, level taps, sound toggles and the music-loaded
 * signal to the onEventMainThread handlers, but only between onStart and onStop. The music
 * handlers share musicStreamId, so only one background stream plays at a time.
 */
package com.torrenia.englishdost2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.tordemex.konotor.Konotor;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.events.MusicToggleEvent;
import com.torrenia.englishdost2.events.NavItemClickedEvent;
import com.torrenia.englishdost2.fragments.NavigationDrawerFragment;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.levels.LevelPageAdapter;
import com.torrenia.englishdost2.media.CharacterCatalog;
import com.torrenia.englishdost2.model.LevelClickEvent;
import com.torrenia.englishdost2.navigation.NavDividerItem;
import com.torrenia.englishdost2.navigation.NavIconItem;
import com.torrenia.englishdost2.navigation.NavItem;
import com.torrenia.englishdost2.navigation.NavToggleItem;
import com.torrenia.englishdost2.payments.ActivityPayment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Home screen: the level map with the drawer. Passed levels show their stars, the current level
 * pulses and the rest are locked. The drawer's sound switch plays or stops the background music.
 */
public class ActivityListOfConversationPage extends ActivityBase implements NavigationDrawerFragment.NavigationDrawerListener {

    /**
     * Created in onCreate and left null if loading fails there, which is why onDestroy checks it.
     */
    private LevelPageAdapter levelPageAdapter;
    /**
     * Id of the playing background stream; 0 means nothing is playing, and stopMusic resets it to
     * 0.
     */
    private int musicStreamId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_conversation_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The order here sets the positions in NavItemClickedEvent, so the first three entries
        // must stay Share, Feedback and Rate us to match that handler's switch.
        List<NavItem> navItems = new ArrayList<>();
        navItems.add(new NavIconItem("Share", R.drawable.nav_share));
        navItems.add(new NavIconItem("Feedback", R.drawable.nav_feedback));
        navItems.add(new NavIconItem("Rate us", R.drawable.nav_rate));
        navItems.add(new NavDividerItem());
        navItems.add(new NavToggleItem("Sound"));
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout), toolbar, navItems);

        try {
            // Sorting by conversation_id keeps the results in level order for the adapter.
            List<ConversationResult> results = getDatabaseHelper().getConversationResultDao()
                    .queryBuilder().orderBy("conversation_id", true).query();
            for (ConversationResult result : results) {
                // Refreshing loads each result's conversation from its own table, so the adapter
                // can read more than the id.
                getDatabaseHelper().getConversationDao().refresh(result.getConversation());
            }
            ArrayList<Integer> pages = new ArrayList<>();
            long conversationCount = getDatabaseHelper().getConversationDao().countOf();
            // Ten levels per page, rounded up: 25 conversations give (25 - 1) / 10 = 2, so pages
            // 0, 1 and 2. With 0 conversations, long division gives -1 / 10 = 0, so there is still
            // one page.
            for (int page = 0; page <= (conversationCount - 1) / 10; page++) {
                pages.add(page);
            }
            levelPageAdapter = new LevelPageAdapter(pages, this);
            levelPageAdapter.setConversations(results);
            RecyclerView levelList = (RecyclerView) findViewById(R.id.levelList);
            // Reversed, so the pages climb: page 0 at the bottom, where the map opens.
            levelList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
            levelList.setAdapter(levelPageAdapter);
        } catch (Exception e) {
            // Any database failure is logged and the screen is closed instead of showing a partial
            // map.
            getLogger().logUncaughtException(e);
            exitOnError();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sticky registration means a music-loaded Boolean posted before this screen started is
        // still delivered.
        EventBus.getDefault().registerSticky(this);
        SoundPlayer.getInstance(this).loadSounds();
    }

    @Override
    protected void onStop() {
        // The music is stopped before unregistering, so it does not keep playing while the screen
        // is hidden.
        stopMusic();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (levelPageAdapter != null) {
            levelPageAdapter.clearAnimation();
        }
        super.onDestroy();
    }

    /** SoundPlayer posts true once the background music has loaded. */
    public void onEventMainThread(Boolean musicLoaded) {
        // The sticky event is dropped first, so the next registerSticky in onStart does not
        // deliver it again.
        EventBus.getDefault().removeStickyEvent(musicLoaded);
        if (musicLoaded && isSoundOn()) {
            playMusic();
        }
    }

    public void onEventMainThread(MusicToggleEvent event) {
        // Any state other than ON stops the music.
        if (event.getSoundState() == CharacterCatalog.SoundState.ON) {
            playMusic();
        } else {
            stopMusic();
        }
    }

    /** Drawer icon rows, by position: 0 Share, 1 Feedback, 2 Rate us. */
    public void onEventMainThread(NavItemClickedEvent event) {
        switch (event.getPosition()) {
            case 0:
                startActivity(new Intent(this, ActivityShare.class));
                break;
            case 1:
                Konotor.getInstance(this).launchFeedbackScreen(this);
                break;
            case 2:
                openPlayStore();
                break;
        }
    }

    /**
     * A tapped level opens its intro page when its result row says unlocked: the drag-and-drop
     * intro in drag-and-drop mode (ONOFF 2), the spoken intro otherwise. The event carries the
     * zero-based level index, so the conversation id is one more.
     */
    public void onEventMainThread(LevelClickEvent event) {
        try {
            List<ConversationResult> results = getDatabaseHelper().getConversationResultDao()
                    .queryForEq("conversation_id", event.getLevel() + 1);
            // A missing result row is treated the same as a locked level, and the tap does
            // nothing.
            if (results.isEmpty() || !results.get(0).isUnlocked()) {
                return;
            }
            Conversation conversation = getDatabaseHelper().getConversationDao().queryForId(event.getLevel() + 1);
            Intent intent = new Intent(this, getOnOffMode() == 2
                    ? ActivityDragDropIntroPage.class : ActivityConversationIntroPage.class);
            intent.putExtra("conversation", conversation);
            intent.putExtra("conversationID", conversation.getId());
            startActivity(intent);
        } catch (Exception e) {
            getLogger().logUncaughtException(e);
            exitOnError();
        }
    }

    private void playMusic() {
        // Stopping first ends any stream already playing, so repeated toggles or load events never
        // stack two loops.
        stopMusic();
        musicStreamId = SoundPlayer.getInstance(this).play(this, R.raw.layoutpage_bg, 1f, -1);
    }

    private void stopMusic() {
        // The guard skips the stop call when no stream was ever started.
        if (musicStreamId != 0) {
            SoundPlayer.getInstance(this).stop(musicStreamId);
            musicStreamId = 0;
        }
    }

    @Override
    public void onMentorSelected() {
        startActivity(new Intent(this, ActivityPayment.class));
    }
}
