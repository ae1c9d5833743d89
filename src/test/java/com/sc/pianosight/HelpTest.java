/*
 * Robolectric tests that open the help screens from the welcome, lessons and song screens and
 * check which asset page each web view shows. The ScreenFlow helpers click, tap, clickRow, next
 * and assertShows start screens, follow started activities and compare web view content. The first
 * test covers the help tabs, the quick guide's paging, a tutorial and the FAQ. The second covers
 * the lessons guide and the song screen's context help and help pager.
 */
package com.sc.pianosight;

import static com.sc.pianosight.ScreenFlow.assertShows;
import static com.sc.pianosight.ScreenFlow.click;
import static com.sc.pianosight.ScreenFlow.clickRow;
import static com.sc.pianosight.ScreenFlow.next;
import static com.sc.pianosight.ScreenFlow.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import app.ui.LyricsChordFragment;
import app.ui2.HelpContentFragment;

import com.sc.pianosightfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help, FAQ, quick guide, tutorials and their pages, and the context help of the screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void theWelcomeScreensHelpOpensItsPages() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();

        HelpActivity help = click(welcome, R.id.btnHelpContent, HelpActivity.class);
        // The help screen has four tabs; clicking the third (index 2) moves the pager to item 2,
        // whose fragment is the lyrics and chords page.
        assertEquals(4, help.tabs.tabs.size());
        help.tabs.g(2).view.performClick();
        assertEquals(2, help.viewPager.getCurrentItem());
        assertTrue(help.viewPager.currentFragment instanceof LyricsChordFragment);

        QuickGuideActivity guide = click(welcome, R.id.btnQuickGuide, QuickGuideActivity.class);
        // The first guide page has no Prev button.
        assertEquals(View.GONE, guide.btnPrev.getVisibility());
        guide.btnNext.performClick();
        assertEquals(guide.getString(R.string.quick_guide_title2), guide.titleView.getText().toString());
        // The second page loads HTML that shows gs2.gif at width 310; opening the asset proves the
        // image exists, since open throws when it is missing.
        assertEquals("<img src=\"gs2.gif\" width=\"310\">", shadowOf(guide.webView).getLastLoadDataWithBaseURL().data);
        guide.getAssets().open("quick_guide/gs2.gif").close();
        // After the first Next the guide is on page 2; 13 more clicks (page 2 to 14) reach page
        // 15, the last, where Next is hidden.
        for (int page = 2; page < 15; page++) {
            guide.btnNext.performClick();
        }
        assertEquals(View.GONE, guide.btnNext.getVisibility());

        TutorialsActivity tutorials = click(welcome, R.id.btnTutorials, TutorialsActivity.class);
        // Tapping the second measure label opens the tutorial page Measures/2.html.
        tap(tutorials.measureLabel2);
        TutorialDetailActivity tutorial = next(tutorials, TutorialDetailActivity.class);
        assertShows(tutorial.contentView, "tutorials/en/Measures/2.html");
        // The free version shows a banner.
        assertEquals(View.VISIBLE, tutorial.adContainer.getVisibility());

        // On the welcome screen the FAQ button shows a panel in place instead of starting a
        // screen.
        welcome.findViewById(R.id.btnFaq).performClick();
        assertEquals(View.VISIBLE, welcome.faqLayout.getVisibility());
        assertShows(welcome.faqWebView, "context_help/en/FAQ.html");

        FAQActivity faq = ScreenFlow.open(welcome, FAQActivity.class);
        tap(faq.faqLabel3);
        // The third FAQ label opens its answer, context_help/en/3.html, on the tutorial detail
        // screen.
        assertShows(next(faq, TutorialDetailActivity.class).contentView, "context_help/en/3.html");
    }

    @Test
    public void theSongScreenAndTheLessonsShowTheirContextHelp() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();
        LessonsActivity lessons = click(welcome, R.id.btnAdultLessons, LessonsActivity.class);
        lessons.findViewById(R.id.btnGuide).performClick();
        assertEquals(View.VISIBLE, lessons.guideLayout.getVisibility());
        assertShows(lessons.contextHelpView, "context_help/en/Learning_steps.html");

        // Group 0, child 1 is the first lesson's first exercise, which opens on the song screen.
        clickRow(lessons, 0, 1);
        SongDetailActivity song = ScreenFlow.openSong(lessons);
        song.findViewById(R.id.btnBeatDividerHelp).performClick();
        assertEquals(View.VISIBLE, song.contextHelpPanel.getVisibility());
        assertShows(song.contextHelpWebView, "context_help/en/Beat_divider.html");
        // Each help button on the song screen loads its own page into the same context help web
        // view.
        song.findViewById(R.id.btnPracticeModeHelp).performClick();
        assertShows(song.contextHelpWebView, "context_help/en/Practice_mode.html");
        song.findViewById(R.id.btnExternalKeyboardHelp).performClick();
        assertShows(song.contextHelpWebView, "context_help/en/Connect_external_keyboard.html");

        song.findViewById(R.id.btnHelp).performClick();
        assertEquals(View.VISIBLE, song.helpPanel.getVisibility());
        ViewPager pages = song.findViewById(R.id.vpHelp);
        assertTrue(pages.currentFragment instanceof HelpContentFragment);
        // The help pager first shows Help_2.html; item 3 shows Help_6.html.
        assertShows((WebView) pages.findViewById(R.id.wvHelpContent), "help/en/Help_2.html");
        pages.setCurrentItem(3);
        assertShows((WebView) pages.findViewById(R.id.wvHelpContent), "help/en/Help_6.html");
    }
}
