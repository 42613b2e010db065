/*
 * Opens the guide screen from the menu and checks the image URL it loads for each start language
 * and that zoom controls are on. It also checks that a task is scheduled 3000 ms after loading
 * ends, and that both the on-screen back button and the back key finish the guide.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class WebviewActivityTest extends AppTest {

    @Test
    public void howToPlayShowsTheGuideOfTheLanguageAndZoomsOutAfterLoading() {
        MenuActivity menu = start(1);
        tap(menu, "How to Play");
        WebviewActivity guide = next(WebviewActivity.class);
        WebView web = guide.findViewById(R.id.webView);
        assertEquals("How to Play", text(guide, R.id.text1));
        assertEquals("https://guide.example/upload_dir/f3d45b85858a779c2f014563292e0361.png", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getBuiltInZoomControls());

        // The test calls the client's onPageFinished itself to set off what follows loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The next main-looper task must be due 3000 ms from now; subtracting uptimeMillis turns
        // its absolute time into that delay.
        assertEquals(Duration.ofMillis(3000), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(android.os.SystemClock.uptimeMillis()));
        settle();

        tap(guide, "戻る");
        assertTrue(guide.isFinishing());
        tap(menu, "How to Play");
        guide = next(WebviewActivity.class);
        // The hardware back key must finish the guide too, and the final assert checks that no
        // further activity was started.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void japaneseShowsTheJapaneseGuide() {
        // With start(0) the menu label is Japanese, and the guide loads a different image URL.
        tap(start(0), "遊び方");
        WebviewActivity guide = next(WebviewActivity.class);
        assertEquals("https://guide.example/upload_dir/4625c9250570e78493e06c9ccac8d96f.png", shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
