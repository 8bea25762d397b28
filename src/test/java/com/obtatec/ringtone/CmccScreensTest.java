/*
 * Robolectric tests that drive the CMCC screens end to end: the home banners and recommended list,
 * category tags, ranking, banner pages, the "more" topic list, search and the prelisten history
 * provider. Each test opens a screen through the Device helper, waits on list rows, chips or
 * toasts with Device.waitFor, and then asserts on views, started intents or MediaPlayerManager
 * state. Tests change shared conditions through Device.network, Device.sim and
 * RingServer.setBannerLimit, and setUp resets them before each test. Intents are checked through
 * Robolectric shadows, not by running the started screens, except where a test opens the next
 * screen itself.
 */
package com.obtatec.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.obtatec.ringtone.database.RingToneProvider;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.server.RingServer;
import com.obtatec.ringtone.topic.SpecialTopicActivity;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.view.LineBreakLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CmccScreensTest {
    /**
     * Stream file URLs are built from this base plus the music id and ".mp3". Tests pass that URL
     * to Device.playable with 60000 before tapping a row that should play.
     */
    private static final String STREAMS = "http://ringserver.example/files/stream/";

    /**
     * Runs before every test, so changes a test makes to the network, SIM or banner limit apply
     * only to that test.
     */
    @Before
    public void setUp() {
        Device.freshStart("cmcc");
    }

    /**
     * Reads from the Robolectric shadow the resource id the ImageView's drawable was built from.
     * This tells a placeholder resource such as default_spread_cover or more_spread_cover apart
     * from a downloaded bitmap.
     */
    private static int drawableRes(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeShowsTheBannersAndPagesTheRecommendedList() throws Exception {
        CmccRingtoneActivity home = Device.home(CmccRingtoneActivity.class);
        Gallery gallery = home.findViewById(R.id.spread_gallery);
        TabWidget marks = home.findViewById(R.id.spread_mark);
        // The first three covers must already hold downloaded 560-pixel-wide pictures, and the
        // fourth must be the fixed "more" cover.
        for (int i = 0; i < 3; i++) {
            assertEquals(560, Device.bitmapWidth(Device.cover(gallery, i)));
        }
        assertEquals(R.drawable.more_spread_cover, drawableRes(Device.cover(gallery, 3)));
        int selected = gallery.getSelectedItemPosition();
        // Advancing the main looper by ten seconds of simulated time lets the gallery advance on
        // its own timer, so the selection must move past where it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(gallery.getSelectedItemPosition() > selected);
        // There are four marks, one for each cover including "more", so the selected mark is the
        // gallery position modulo 4. For example, position 5 selects mark 1.
        assertTrue(marks.getChildAt(gallery.getSelectedItemPosition() % 4).isSelected());

        AutoRefreshListView list = home.findViewById(R.id.recommend_list);
        // The first two texts of the first row are the tone title and the singer.
        assertEquals(List.of("Morning Light", "Lin Hai"), Device.texts(Device.row(list, 0)).subList(0, 2));
        Device.scrollToEnd(list);
        // Scrolling to the end loads the next page. The home list holds 20 rows at first, as the
        // banner test waits for, and reaches 22 after the scroll.
        Device.waitFor(() -> Device.rows(list) == 22);

        home.findViewById(R.id.classification).performClick();
        assertEquals(CmccClassificationActivity.class.getName(), Device.startedClass(home));
        home.findViewById(R.id.ranking).performClick();
        assertEquals(CmccRankingActivity.class.getName(), Device.startedClass(home));
        // RoboMenu lets the test inflate and use the options menu without an action bar. The diy
        // entry must stay hidden on this screen.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.diy).isVisible());
        home.onOptionsItemSelected(menu.findItem(R.id.search));
        assertEquals(CmccSearchActivity.class.getName(), Device.startedClass(home));
        home.onOptionsItemSelected(menu.findItem(R.id.online_bell));
        assertEquals(CmccPrelistenOrderedActivity.class.getName(), Device.startedClass(home));
    }

    @Test
    public void pagingStopsAfterAShortPage() throws Exception {
        CmccRingtoneActivity home = Device.home(CmccRingtoneActivity.class);
        AutoRefreshListView list = home.findViewById(R.id.recommend_list);
        // Before any paging, the adapter reports that more content can still be loaded.
        assertTrue(list.getContentAdapter().moreContentToLoad());
        Device.scrollToEnd(list);
        // The second page brought only 2 rows (20 to 22). The test waits for that load to finish
        // before checking that the adapter has stopped offering more.
        Device.waitFor(() -> Device.rows(list) == 22 && !list.getContentAdapter().isLoadingMore());
        assertFalse(list.getContentAdapter().moreContentToLoad());
        // A second scroll to the end must start no load, must keep the loading footer hidden and
        // must leave the row count at 22.
        Device.scrollToEnd(list);
        assertFalse(list.getContentAdapter().isLoadingMore());
        assertFalse(home.findViewById(R.id.loading_layout).isShown());
        assertEquals(22, Device.rows(list));
    }

    @Test
    public void bannersShowOnlyWhenThereAreAtLeastThree() throws Exception {
        // With the server limited to two banners, the home screen still builds three marks, but
        // cover 0 keeps the default placeholder instead of a downloaded picture.
        RingServer.setBannerLimit(2);
        CmccRingtoneActivity home = Device.open(CmccRingtoneActivity.class, new Intent(Device.app(), CmccRingtoneActivity.class));
        AutoRefreshListView list = home.findViewById(R.id.recommend_list);
        // Waiting for the 20 list rows gives the banner request time to finish before the
        // placeholder is checked.
        Device.waitFor(() -> Device.listed(list, 20));
        Gallery gallery = home.findViewById(R.id.spread_gallery);
        assertEquals(3, ((TabWidget) home.findViewById(R.id.spread_mark)).getChildCount());
        assertEquals(R.drawable.default_spread_cover, drawableRes(Device.cover(gallery, 0)));

        // With exactly three banners, the test waits until cover 2 holds a real 560-wide bitmap.
        // Tapping that cover must then start the banner page.
        RingServer.setBannerLimit(3);
        CmccRingtoneActivity three = Device.open(CmccRingtoneActivity.class, new Intent(Device.app(), CmccRingtoneActivity.class));
        Gallery covers = three.findViewById(R.id.spread_gallery);
        Device.waitFor(() -> Device.cover(covers, 2).getDrawable() instanceof BitmapDrawable && Device.bitmapWidth(Device.cover(covers, 2)) == 560);
        assertEquals(3, ((TabWidget) three.findViewById(R.id.spread_mark)).getChildCount());
        assertEquals(CmccSpreadActivity.class.getName(), Device.tapCover(three, 2).getComponent().getClassName());
    }

    @Test
    public void aPageThatCannotLoadOffersReload() throws Exception {
        CmccRingtoneActivity home = Device.home(CmccRingtoneActivity.class);
        AutoRefreshListView list = home.findViewById(R.id.recommend_list);
        // With the network off, the paging request fails. The list must then show its click2reload
        // view with only the no_network text.
        Device.network(false);
        Device.scrollToEnd(list);
        View reload = home.findViewById(R.id.click2reload);
        assertTrue(reload.isShown());
        assertEquals(List.of(home.getString(R.string.no_network)), Device.texts(reload));

        // After the network returns, a click on the reload view must fetch the missing page,
        // giving 22 rows.
        Device.network(true);
        reload.performClick();
        Device.waitFor(() -> Device.rows(list) == 22);
    }

    @Test
    public void categoriesShowTheSevenTagsAndLoadAPageWhenItIsShown() throws Exception {
        CmccClassificationActivity screen = Device.open(CmccClassificationActivity.class,
                new Intent(Device.app(), CmccClassificationActivity.class));
        LinearLayout tags = screen.findViewById(R.id.tag_list);
        assertEquals(7, tags.getChildCount());
        assertEquals(List.of(screen.getString(R.string.tag_classic)), Device.texts(tags.getChildAt(0)));
        // The pager adapter builds every tag page up front, but only the shown page loads: the
        // fifth page has no content adapter until its tag is chosen.
        TagViewAdapter pages = (TagViewAdapter) ((ViewPager) screen.findViewById(R.id.tag_content_pager)).getAdapter();
        AutoRefreshListView first = pages.getItem(0).findViewById(R.id.ring_list);
        AutoRefreshListView fifth = pages.getItem(4).findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(first, 4));
        assertNull(fifth.getContentAdapter());

        // Choosing a tag selects only that tag's title, loads its page, and animates the indicator
        // toward it.
        tags.getChildAt(4).performClick();
        assertTrue(tags.getChildAt(4).findViewById(R.id.tag_title).isSelected());
        assertFalse(tags.getChildAt(0).findViewById(R.id.tag_title).isSelected());
        Device.waitFor(() -> Device.listed(fifth, 3));
        assertEquals("Dancing Stars", Device.texts(Device.row(fifth, 0)).get(0));
        View indicator = screen.findViewById(R.id.tag_indicator);
        Animation slide = indicator.getAnimation();
        // The animation is initialized with the indicator and tag-row sizes. It is started at the
        // current time and then sampled 1000 ms later, past its end. The final translation must
        // match the fifth tag's x within half a pixel.
        slide.initialize(indicator.getWidth(), indicator.getHeight(), tags.getWidth(), tags.getHeight());
        Transformation end = new Transformation();
        slide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), end);
        slide.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        assertEquals(tags.getChildAt(4).getX(), matrix[Matrix.MTRANS_X], 0.5f);
    }

    @Test
    public void aTagChosenWhileTheShownPageLoadsGetsOnlyItsOwnTones() throws Exception {
        // Opening offline leaves the first page without rows. The reload and the tag change then
        // run back to back, so both requests are in flight together.
        Device.network(false);
        CmccClassificationActivity screen = Device.open(CmccClassificationActivity.class,
                new Intent(Device.app(), CmccClassificationActivity.class));
        LinearLayout tags = screen.findViewById(R.id.tag_list);
        TagViewAdapter pages = (TagViewAdapter) ((ViewPager) screen.findViewById(R.id.tag_content_pager)).getAdapter();
        AutoRefreshListView first = pages.getItem(0).findViewById(R.id.ring_list);
        AutoRefreshListView fifth = pages.getItem(4).findViewById(R.id.ring_list);
        Device.network(true);
        first.findViewById(R.id.click2reload).performClick();
        tags.getChildAt(4).performClick();
        // The first page must end with its own 4 rows and the fifth with its own 3. The fifth
        // page's first title checks that the two responses were not swapped.
        Device.waitFor(() -> Device.rows(first) == 4 && Device.listed(fifth, 3));
        assertEquals("Dancing Stars", Device.texts(Device.row(fifth, 0)).get(0));
    }

    @Test
    public void aToneTappedJustBeforeAnotherTagIsChosenPlaysOnItsPageAndIsKept() throws Exception {
        Device.playable(STREAMS + "600900000001.mp3", 60000);
        CmccClassificationActivity screen = Device.open(CmccClassificationActivity.class,
                new Intent(Device.app(), CmccClassificationActivity.class));
        LinearLayout tags = screen.findViewById(R.id.tag_list);
        TagViewAdapter pages = (TagViewAdapter) ((ViewPager) screen.findViewById(R.id.tag_content_pager)).getAdapter();
        AutoRefreshListView first = pages.getItem(0).findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(first, 4));
        // The row tap is followed at once by a tag change that moves to another page.
        Device.row(first, 0).performClick();
        tags.getChildAt(4).performClick();
        MediaPlayerManager media = MediaPlayerManager.getInstance(Device.app());
        // Playback must still start, and a prelisten record for this id under "cmcc" must be
        // written.
        Device.waitFor(() -> media.isPlaying() && Device.prelistened("600900000001", "cmcc"));
        // The media status listener must stay the first page's adapter, the page where the tone
        // was tapped, not the newly shown one.
        assertSame(first.getContentAdapter(), media.getMediaStatusListener());
    }

    @Test
    public void aTapOnARowPlaysItsToneAndASecondTapStopsIt() throws Exception {
        Device.playable(STREAMS + "600900000001.mp3", 60000);
        CmccRankingActivity ranking = Device.open(CmccRankingActivity.class, new Intent(Device.app(), CmccRankingActivity.class));
        AutoRefreshListView list = ranking.findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 11));
        // Device.playsAndStops taps the row twice, checking that the first tap plays the tone and
        // the second stops it.
        Device.playsAndStops(list, "600900000001", "cmcc");
    }

    @Test
    public void aPrelistenHistoryRowUpdatedByItsIdLeavesTheOtherRows() {
        ContentResolver resolver = Device.app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("remark", "cmcc");
        values.put("date", 1L);
        values.put("music_id", "600900000001");
        // Both rows share date 1 and differ only by music_id. The insert returns the item URI of
        // the first row, which the update then targets.
        Uri first = resolver.insert(RingToneProvider.Prelistens.CONTENT_URI, values);
        values.put("music_id", "600900000002");
        resolver.insert(RingToneProvider.Prelistens.CONTENT_URI, values);

        ContentValues date = new ContentValues();
        date.put("date", 2L);
        // Updating through the item URI must touch exactly one row.
        assertEquals(1, resolver.update(first, date, null, null));
        // Sorting by music_id makes the row order fixed: 600900000001 must now have date 2, and
        // 600900000002 must keep date 1.
        try (Cursor c = resolver.query(RingToneProvider.Prelistens.CONTENT_URI, new String[] { "music_id", "date" },
                null, null, "music_id")) {
            assertTrue(c.moveToNext());
            assertEquals(2, c.getLong(1));
            assertTrue(c.moveToNext());
            assertEquals(1, c.getLong(1));
        }
    }

    @Test
    public void rankingPlaysNothingWhenTheToneArrivesWhilePaused() throws Exception {
        Device.playable(STREAMS + "600900000001.mp3", 60000);
        ActivityController<CmccRankingActivity> ranking = Robolectric.buildActivity(CmccRankingActivity.class,
                new Intent(Device.app(), CmccRankingActivity.class)).setup().visible();
        AutoRefreshListView list = ranking.get().findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 11));
        MediaPlayerManager media = MediaPlayerManager.getInstance(Device.app());
        Device.row(list, 0).performClick();
        // The screen is paused right after the tap, before the tone is prepared. The test waits
        // for the status to leave 1 and expects it to settle at 0 with nothing playing.
        ranking.pause();
        Device.waitFor(() -> media.getMediaStatus() != 1);
        assertEquals(0, media.getMediaStatus());
        assertFalse(media.isPlaying());
    }

    @Test
    public void prelistenNeedsAToneTheServerKnowsAndACmccSim() throws Exception {
        // A banner of the other carrier lists tones that the CMCC prelisten does not know.
        CmccSpreadActivity page = Device.open(CmccSpreadActivity.class, new Intent(Device.app(), CmccSpreadActivity.class)
                .putExtra("bannerId", "201").putExtra("bannerName", "Fresh picks"));
        AutoRefreshListView list = page.findViewById(R.id.ring_list);
        // Banner 201's rows come from the server, but the first tapped tone is unknown to the
        // prelisten lookup. This gives the song_not_found toast and leaves the media status at 0.
        Device.waitFor(() -> Device.listed(list, 3));
        Device.row(list, 0).performClick();
        Device.waitFor(() -> page.getString(R.string.song_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, MediaPlayerManager.getInstance(Device.app()).getMediaStatus());

        // Without a CMCC SIM, a tap must toast the SIM message and must keep the row's media
        // controls hidden.
        Device.sim("none");
        Device.row(list, 1).performClick();
        assertEquals(page.getString(R.string.toast_prelisten_no_cmcc_sim), ShadowToast.getTextOfLatestToast());
        assertFalse(Device.row(list, 1).findViewById(R.id.media_control_layout).isShown());
    }

    /**
     * Each call opens a new search screen, so later checks see what the earlier screen saved.
     */
    private static CmccSearchActivity search() {
        return Device.open(CmccSearchActivity.class, new Intent(Device.app(), CmccSearchActivity.class));
    }

    @Test
    public void searchListsWhatAChipOrTheBoxAsksForAndKeepsTheHistory() throws Exception {
        CmccSearchActivity search = search();
        LineBreakLayout hot = search.findViewById(R.id.hotwords_layout);
        // The server returns eight hot words. With no past searches, the history block stays
        // hidden.
        Device.waitFor(() -> hot.getChildCount() == 8);
        assertFalse(search.findViewById(R.id.search_histroy_layout).isShown());
        // Tapping a chip copies its word into the search box. Searching then hides the search
        // panel and lists 6 rows, with the singer as the first row's second text.
        hot.getChildAt(Device.chips(hot).indexOf("Lin Hai")).performClick();
        assertEquals("Lin Hai", ((EditText) search.findViewById(R.id.search_edit)).getText().toString());
        search.findViewById(R.id.search_button).performClick();
        AutoRefreshListView list = search.findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 6));
        assertFalse(search.findViewById(R.id.search_layout).isShown());
        assertEquals("Lin Hai", Device.texts(Device.row(list, 0)).get(1));

        search = search();
        ((EditText) search.findViewById(R.id.search_edit)).setText("nothing like this");
        search.findViewById(R.id.search_button).performClick();
        // A query that matches nothing shows the go-to-order layout with only the search_empty
        // text.
        View empty = search.findViewById(R.id.layout_go_to_order);
        Device.waitFor(empty::isShown);
        assertEquals(List.of(search.getString(R.string.search_empty)), Device.texts(empty));

        search = search();
        LineBreakLayout history = search.findViewById(R.id.history_words_layout);
        // History chips list the newest query first.
        assertEquals(List.of("nothing like this", "Lin Hai"), Device.chips(history));
        search.findViewById(R.id.clear_history).performClick();
        assertEquals(0, history.getChildCount());
        // Clearing the history empties the chips on the current screen, and a new screen also
        // starts empty, so the clear is persisted.
        assertEquals(0, search().<LineBreakLayout>findViewById(R.id.history_words_layout).getChildCount());
    }

    @Test
    public void hotWordsAreFetchedOnceADayAndSearchNeedsACmccSim() throws Exception {
        // Storing a cached hot-word list together with its save time makes the screen show the
        // cache (only "Summer") rather than fetch from the server.
        SharedPreferenceUtils.saveStrListToPref(Device.app(), "cmcc_hotwords", new ArrayList<String>(List.of("Summer")));
        SharedPreferenceUtils.saveHotWordsTimeToPref(Device.app());
        CmccSearchActivity search = search();
        ((EditText) search.findViewById(R.id.search_edit)).setText("summer");
        search.findViewById(R.id.search_button).performClick();
        AutoRefreshListView list = search.findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 1));
        assertEquals(List.of("Summer"), Device.chips(search.findViewById(R.id.hotwords_layout)));

        // Resetting hotWordsTime to 0 in the "search" preferences marks the cache as stale, so the
        // next screen fetches all eight words again.
        Device.app().getSharedPreferences("search", 0).edit().putLong("hotWordsTime", 0).commit();
        LineBreakLayout hot = search().findViewById(R.id.hotwords_layout);
        Device.waitFor(() -> hot.getChildCount() == 8);

        // With another carrier's SIM, starting a search must toast the CMCC SIM message.
        Device.sim("unicom");
        search = search();
        ((EditText) search.findViewById(R.id.search_edit)).setText("rain");
        search.findViewById(R.id.search_button).performClick();
        assertEquals(search.getString(R.string.toast_prelisten_no_cmcc_sim), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBannerOpensItsPageWithItsPictureAndRings() throws Exception {
        // Tapping cover 0 yields the intent for banner 101. Opening the page from that intent must
        // show the banner's name as title, a 560-wide header image, and the same first tone as the
        // home list.
        Intent intent = Device.tapCover(Device.home(CmccRingtoneActivity.class), 0);
        assertEquals("101", intent.getStringExtra("bannerId"));
        CmccSpreadActivity page = Device.open(CmccSpreadActivity.class, intent);
        AutoRefreshListView list = page.findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 4));
        assertEquals("New this week", page.getActionBar().getTitle());
        assertEquals(560, Device.bitmapWidth(page.findViewById(R.id.image_title)));
        assertEquals(List.of("Morning Light", "Lin Hai"), Device.texts(Device.row(list, 0)).subList(0, 2));
    }

    @Test
    public void theMoreCoverShowsEveryBannerAndEachOpensItsPageOrLink() throws Exception {
        SpecialTopicActivity topics = Device.open(SpecialTopicActivity.class, Device.tapCover(Device.home(CmccRingtoneActivity.class), 3));
        LinearLayout items = topics.findViewById(R.id.topic_layout);
        // The topic list built from the "more" cover has five children, and the first four carry
        // 560-wide banner pictures.
        assertEquals(5, items.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(560, Device.bitmapWidth(items.getChildAt(i).findViewById(R.id.topic_image)));
        }
        // The fourth banner opens its topic page as an ACTION_VIEW link. The first opens its
        // banner page for a result, passing bannerId 101.
        items.getChildAt(3).findViewById(R.id.topic_image).performClick();
        Intent link = shadowOf(topics).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://ringserver.example/files/topic/104.html", link.getDataString());
        items.getChildAt(0).findViewById(R.id.topic_image).performClick();
        ShadowActivity.IntentForResult page = shadowOf(topics).getNextStartedActivityForResult();
        assertEquals(CmccSpreadActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("101", page.intent.getStringExtra("bannerId"));
    }
}
