/*
 * Opens the devotion and video screens through the menu's cards and checks what each one shows.
 * The video tests use the WebView and WebChromeClient shadows, the connectivity shadow and the
 * window's decor view to observe the page load, the case with no network and full-screen video.
 * Main6Activity is built directly, without a card.
 */
package com.galsavo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void devotionCardShowsDevotionScreen() throws Exception {
        Main4Activity devotion = Robolectric.buildActivity(Main4Activity.class,
                MenuTest.open(MenuTest.launch(), R.id.devotion_holder)).setup().get();
        // The first child under android.R.id.content is taken as the heading, whose text must be
        // the devotion string.
        TextView heading = (TextView) ((ViewGroup) devotion.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(devotion.getString(R.string.devotion), heading.getText().toString());
    }

    private static Main5Activity videoPage() throws Exception {
        return Robolectric.buildActivity(Main5Activity.class,
                MenuTest.open(MenuTest.launch(), R.id.video_holder)).setup().get();
    }

    @Test
    public void videoPageLoadsWithNetworkAndTakesThePageTitle() throws Exception {
        Main5Activity page = videoPage();
        ShadowWebView web = shadowOf(page.mWebView);
        assertEquals("https://video-page.example/watchvid.html", web.getLastLoadedUrl());
        assertTrue(page.mWebView.getSettings().getJavaScriptEnabled());
        assertFalse(page.mWebView.getSettings().getAllowFileAccess());
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand; after it, the
        // activity title must match the page title and the progress bar is gone.
        web.getWebViewClient().onPageFinished(page.mWebView, web.getLastLoadedUrl());
        assertEquals(page.mWebView.getTitle(), page.getTitle());
        assertEquals(View.GONE, page.progressBar.getVisibility());
    }

    @Test
    public void videoPageHidesWebViewWithoutNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before the page is built, so creation sees no connection: the
        // WebView is hidden and no URL is loaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        Main5Activity page = videoPage();
        assertEquals(View.GONE, page.mWebView.getVisibility());
        assertNull(shadowOf(page.mWebView).getLastLoadedUrl());
    }

    @Test
    public void fullScreenVideoCoversTheWindowAndRestoresIt() throws Exception {
        Main5Activity page = videoPage();
        WebChromeClient chrome = shadowOf(page.mWebView).getWebChromeClient();
        FrameLayout decor = (FrameLayout) page.getWindow().getDecorView();
        // A one-element array lets the lambda count onCustomViewHidden calls.
        int[] hidden = {0};
        WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;
        assertNull(chrome.getDefaultVideoPoster());
        // Known flags and portrait orientation are set before the video is shown, so their
        // restoration can be checked afterwards.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        page.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View video = new View(page);
        chrome.onShowCustomView(video, callback);
        // The full-screen view is added as the decor's last child, which draws above the page.
        assertSame(video, decor.getChildAt(decor.getChildCount() - 1));
        assertEquals(3846, decor.getSystemUiVisibility());
        // Orientation is changed while full-screen, so the later return to portrait shows that the
        // value saved at show time is restored, not the current one.
        page.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // A second show while one is shown only hides the first.
        chrome.onShowCustomView(new View(page), callback);
        // The first view is removed and its callback runs once; the flags and orientation return
        // to their values from before the first show.
        assertEquals(-1, decor.indexOfChild(video));
        assertEquals(1, hidden[0]);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        // The child count after that hide is the baseline for the show-and-hide pair below.
        int children = decor.getChildCount();

        chrome.onShowCustomView(video, callback);
        chrome.onHideCustomView();
        // A show followed by onHideCustomView returns the decor to the baseline count, and the
        // callback runs a second time.
        assertEquals(children, decor.getChildCount());
        assertEquals(2, hidden[0]);
    }

    @Test
    public void main6ShowsItsLayout() {
        Main6Activity activity = Robolectric.buildActivity(Main6Activity.class).setup().get();
        // The layout adds a single root view under android.R.id.content.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
