/*
 * Starts three local servers for the backend, chat and payments, and sets each one's URL as a
 * system property before the launcher activity opens. The finally block stops them however the run
 * ends. The run loops: it opens the current intent's activity, lets the main looper run, prints
 * the screen's visible texts, and takes the next started intent as the next screen. When a screen
 * starts nothing but holds a ViewPager, it swipes one page at a time until a page starts
 * something. find and collect walk the view tree depth-first, and save draws the last screen's
 * decor view into a bitmap.
 */
package com.torrenia.englishdost2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.instamojo.api.InstamojoServerStub;
import com.tordemex.konotor.server.ChatServerStub;
import com.torrenia.englishdost2.server.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Not a test: runs the app in its host, Robolectric, as a user opens it (see README). Starts the
 * stand-in servers on this machine, launches the launcher activity, follows every screen the app
 * opens (swiping through pagers), prints each screen's texts and saves the last one as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        BackendStub backend = new BackendStub();
        // The URL is read from the server only after start, and set before any screen runs.
        backend.start(0);
        System.setProperty("backend.url", backend.url());
        ChatServerStub chat = new ChatServerStub();
        chat.start(0);
        System.setProperty("konotor.server.url", chat.url());
        InstamojoServerStub payments = new InstamojoServerStub();
        payments.start(0);
        System.setProperty("instamojo.api.url", payments.url());
        try {
            // Done before the launcher opens, because screens may bind the TTS service while they
            // start.
            TestSupport.bindTtsService();
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            // At most 12 screens are followed, which bounds a chain of screens that keep starting
            // another. The loop ends early once a screen and all of its pages start nothing and
            // intent is null.
            for (int step = 0; step < 12 && intent != null; step++) {
                screen = TestSupport.open(intent);
                // Two seconds of main-looper time let posted and delayed work run before the texts
                // are read and started intents are checked.
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                print(screen);
                // nextStarted pops the oldest started intent. A non-null one becomes the next
                // screen and also ends the page loop below.
                intent = TestSupport.nextStarted();
                ViewPager pager = find(screen.getWindow().getDecorView(), ViewPager.class);
                // Page 0 is already showing, so swiping starts at 1. For example, a 4-page adapter
                // gets pages 1, 2 and 3, unless one of them starts a screen first.
                for (int page = 1; intent == null && pager != null && page < pager.getAdapter().getCount(); page++) {
                    pager.setCurrentItem(page);
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                    print(screen);
                    intent = TestSupport.nextStarted();
                }
            }
            // Only the last opened screen is saved, after its pages were swiped, so the PNG shows
            // the final page reached.
            save(screen, "target/app-start.png");
        } finally {
            // Stopped in the reverse of the order they were started.
            payments.stop();
            chat.stop();
            backend.stop();
        }
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("[screen] " + screen.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible view is skipped together with its whole subtree, so hidden layouts add no
        // text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing. Texts are joined in depth-first order, each after " | ", so
        // a screen with "Hi" and an empty label prints " | Hi".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static <T> T find(View view, Class<T> type) {
        // Returns the first match in pre-order, the view itself before its children, or null when
        // none matches. Unlike collect, it also searches invisible views.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(Activity screen, String path) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The bitmap is sized from the decor view's laid-out size. The class's NATIVE graphics
        // mode lets draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] saved " + path);
    }
}
