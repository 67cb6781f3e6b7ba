/*
 * Drives the menu activity under Robolectric, starting it from the package's launch intent the way
 * a launcher would. The tests check that the four cards are visible, that each card starts the
 * expected screen with the fade transition, and that back must be pressed twice to exit. launch
 * and open are static so that PlayerTest and ScreensTest can reach their screens through the same
 * menu clicks. Every test launches its own fresh menu.
 */
package com.galsavo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Starts the app as the launcher does: the activity that the manifest's launcher intent names. */
    static Main3Activity launch() throws ClassNotFoundException {
        // The activity class is read from the manifest's launcher intent rather than named here,
        // so the test follows whatever the manifest marks as launcher; the cast below fails if
        // that is not Main3Activity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.galsavo.radio");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent is handed to the controller so that getIntent in the activity returns it, and
        // setup runs the lifecycle through resume before the activity is returned.
        return (Main3Activity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Clicks a card and returns the intent that it started. */
    static Intent open(Main3Activity menu, int card) {
        menu.findViewById(card).performClick();
        // getNextStartedActivity takes the oldest intent not yet read, and returns null if the
        // click started nothing; a caller that then reads getComponent would throw.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void launcherOpensMenuWithFourCards() throws Exception {
        Main3Activity menu = launch();
        for (int card : new int[]{R.id.podcast_holder, R.id.worship_holder, R.id.devotion_holder, R.id.video_holder})
            assertEquals(View.VISIBLE, menu.findViewById(card).getVisibility());
    }

    @Test
    public void cardsOpenTheirScreensWithTheZoomTransition() throws Exception {
        Main3Activity menu = launch();
        assertEquals(Main2Activity.class.getName(), open(menu, R.id.podcast_holder).getComponent().getClassName());
        // setActivityContent is static on Main2Activity, so it keeps the value from the last card
        // clicked: 0 after podcast and 1 after worship.
        assertEquals(0, Main2Activity.setActivityContent);
        // Bungee.zoom overrides the pending transition with fade_in and fade_out, so fade_in as
        // the enter animation shows the click went through it.
        assertEquals(android.R.anim.fade_in, shadowOf(menu).getPendingTransitionEnterAnimationResourceId());
        assertEquals(Main2Activity.class.getName(), open(menu, R.id.worship_holder).getComponent().getClassName());
        assertEquals(1, Main2Activity.setActivityContent);
        assertEquals(Main4Activity.class.getName(), open(menu, R.id.devotion_holder).getComponent().getClassName());
        assertEquals(Main5Activity.class.getName(), open(menu, R.id.video_holder).getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        Main3Activity menu = launch();
        menu.onBackPressed();
        assertEquals(menu.getString(R.string.back_messages), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void backAfterMoreThanTwoSecondsOnlyHints() throws Exception {
        Main3Activity menu = launch();
        // backPress holds the time of the previous press; 2500 ms ago is outside the two-second
        // window, so this press counts as a first press and only shows one toast.
        menu.backPress = System.currentTimeMillis() - 2500;
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
