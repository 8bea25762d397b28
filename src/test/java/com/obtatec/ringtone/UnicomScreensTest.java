/*
 * Checks the Unicom browsing screens under Robolectric: the home list with its banners and menu,
 * the ranking and the tag-paged categories, banner and topic pages, prelisten from a row, and
 * search with its hot and history words. Each test starts from Device.freshStart("unicom"), opens
 * a screen through Device and waits for its list to load from RingServer. It then reads row texts
 * or the intents the screen starts. Rows that need not be on screen are built through the list's
 * content adapter.
 */
package com.obtatec.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.server.RingServer;
import com.obtatec.ringtone.topic.SpecialTopicActivity;
import com.obtatec.ringtone.unicom.UnicomLoginActivity;
import com.obtatec.ringtone.unicom.UnicomPrelistenOrderedActivity;
import com.obtatec.ringtone.unicom.UnicomRingtoneActivity;
import com.obtatec.ringtone.unicom.UnicomSearchActivity;
import com.obtatec.ringtone.unicom.UnicomSpreadActivity;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.view.LineBreakLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnicomScreensTest {
    /**
     * Device.playable is given this base plus a ring id and ".mp3" for each ring a test plays.
     */
    private static final String STREAMS = "http://ringserver.example/files/stream/";

    @Before
    public void setUp() {
        Device.freshStart("unicom");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so clicks made one after another each
     * see their own intent.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The "from" extra chooses the list the shared UnicomRingtoneActivity shows, here "ranking" or
     * "classification".
     */
    private static UnicomRingtoneActivity screen(String from) {
        return Device.open(UnicomRingtoneActivity.class,
                new Intent(Device.app(), UnicomRingtoneActivity.class).putExtra("from", from));
    }

    /** The texts of the row that the list's adapter makes for this position, shown or not. */
    private static List<String> rowTexts(AutoRefreshListView list, int position) {
        // Passing a null convertView makes the adapter build a new row, so positions beyond the
        // visible ones can be read.
        return Device.texts(list.getContentAdapter().getView(position, null, list));
    }

    @Test
    public void homeListsTheNewRingsAndLeadsToTheOtherScreens() throws Exception {
        UnicomRingtoneActivity home = Device.home(UnicomRingtoneActivity.class);
        AutoRefreshListView list = home.findViewById(R.id.recommend_list);
        // Only the first two texts are compared, because a row carries more than the song and
        // singer.
        assertEquals(List.of("River Lantern", "Liu Fang"), Device.texts(Device.row(list, 0)).subList(0, 2));
        // Ring 11 has no singer.
        assertEquals(List.of("Lucky Cat", home.getString(R.string.unicom_friend_provide)), rowTexts(list, 10));
        // Scrolling to the end loads the next page, for 22 rows in all.
        Device.scrollToEnd(list);
        Device.waitFor(() -> Device.rows(list) == 22);
        assertEquals(List.of("Old Town", "Sun Tao"), rowTexts(list, 21));

        // The category and ranking tiles reopen UnicomRingtoneActivity with "from" naming the list
        // they stand for.
        home.findViewById(R.id.classification).performClick();
        assertEquals("classification", started(home).getStringExtra("from"));
        home.findViewById(R.id.ranking).performClick();
        assertEquals("ranking", started(home).getStringExtra("from"));

        // A RoboMenu filled by the activity's own onCreateOptionsMenu lets the items be selected
        // directly.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.search));
        assertEquals(UnicomSearchActivity.class.getName(), Device.startedClass(home));
        // Without a stored number, online_bell goes to the login with go2OrderList, so sign-in
        // ends on the ordered-tones screen.
        home.onOptionsItemSelected(menu.findItem(R.id.online_bell));
        Intent login = started(home);
        assertEquals(UnicomLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("go2OrderList", false));
        // Once this SIM has logged in with a number, "my rings" opens straight away.
        SharedPreferenceUtils.saveAutoLoginInfo(Device.app(), true, "13000000002");
        home.onOptionsItemSelected(menu.findItem(R.id.online_bell));
        Intent mine = started(home);
        assertEquals(UnicomPrelistenOrderedActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("13000000002", mine.getStringExtra("number"));
    }

    @Test
    public void bannersOpenTheirPagesTheirLinkAndTheTopics() throws Exception {
        UnicomRingtoneActivity home = Device.home(UnicomRingtoneActivity.class);
        Gallery gallery = home.findViewById(R.id.spread_gallery);
        for (int i = 0; i < 3; i++) {
            // The first three covers are server banners loaded as 560-pixel-wide bitmaps. The
            // fourth is the local more_spread_cover drawable, which leads to the topics.
            assertEquals(560, Device.bitmapWidth(Device.cover(gallery, i)));
        }
        assertEquals(R.drawable.more_spread_cover, shadowOf(Device.cover(gallery, 3).getDrawable()).getCreatedFromResId());

        // Banner 2 is a link banner: tapping it starts ACTION_VIEW on its page URL instead of a
        // screen of the app.
        Intent link = Device.tapCover(home, 2);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://ringserver.example/files/topic/203.html", link.getDataString());
        // The topics page lists five topics, and the fourth topic image starts the spread page for
        // banner 204.
        SpecialTopicActivity topics = Device.open(SpecialTopicActivity.class, Device.tapCover(home, 3));
        LinearLayout items = topics.findViewById(R.id.topic_layout);
        assertEquals(5, items.getChildCount());
        items.getChildAt(3).findViewById(R.id.topic_image).performClick();
        Intent fourth = shadowOf(topics).getNextStartedActivityForResult().intent;
        assertEquals(UnicomSpreadActivity.class.getName(), fourth.getComponent().getClassName());
        assertEquals("204", fourth.getStringExtra("bannerId"));

        // Banner 0 opens a spread page whose title, title image and three rings come from the
        // server.
        Intent intent = Device.tapCover(home, 0);
        assertEquals(UnicomSpreadActivity.class.getName(), intent.getComponent().getClassName());
        UnicomSpreadActivity page = Device.open(UnicomSpreadActivity.class, intent);
        AutoRefreshListView list = page.findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 3));
        assertEquals("Fresh picks", page.getActionBar().getTitle());
        assertEquals(560, Device.bitmapWidth(page.findViewById(R.id.image_title)));
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            names.add(rowTexts(list, i).get(0));
        }
        assertEquals(List.of("River Lantern", "Red Bicycle", "Rainy Street"), names);
    }

    @Test
    public void rankingListsChartFourWithoutMenuAndARowOffersOrdering() throws Exception {
        UnicomRingtoneActivity ranking = screen("ranking");
        AutoRefreshListView list = ranking.findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 11));
        assertEquals("Autumn Leaves", rowTexts(list, 1).get(0));
        assertEquals("Soft Rain", rowTexts(list, 10).get(0));
        // Eleven rows with nothing more to load.
        assertFalse(list.getContentAdapter().moreContentToLoad());
        Menu menu = new RoboMenu(ranking);
        ranking.onCreateOptionsMenu(menu);
        // The ranking adds no options menu items.
        assertEquals(0, menu.size());

        // Without a stored number, the order button asks for a login first.
        Device.pastDoubleTap();
        Device.row(list, 1).findViewById(R.id.op_bttn).performClick();
        Intent login = started(ranking);
        assertEquals(UnicomLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login gets the ring id and go2OrderList false, so it goes on to order that ring.
        assertEquals("910000000003", login.getStringExtra("ringId"));
        assertFalse(login.getBooleanExtra("go2OrderList", true));
    }

    @Test
    public void classesShowTheSevenTagsAndLoadAPageWhenItIsShown() throws Exception {
        Device.playable(STREAMS + "910000000005.mp3", 60000);
        UnicomRingtoneActivity screen = screen("classification");
        LinearLayout tags = screen.findViewById(R.id.tag_list);
        // There are seven tag tabs, and the first shows the tag_classic text.
        assertEquals(7, tags.getChildCount());
        assertEquals(List.of(screen.getString(R.string.tag_classic)), Device.texts(tags.getChildAt(0)));
        TagViewAdapter pages = (TagViewAdapter) ((ViewPager) screen.findViewById(R.id.tag_content_pager)).getAdapter();
        AutoRefreshListView first = pages.getItem(0).findViewById(R.id.ring_list);
        AutoRefreshListView fifth = pages.getItem(4).findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(first, 4));
        assertEquals("Jasmine Garden", rowTexts(first, 1).get(0));
        // Pages other than the first get no adapter until their tag is chosen.
        assertNull(fifth.getContentAdapter());

        // Choosing a tag moves the selected state to its title and loads its page.
        tags.getChildAt(4).performClick();
        assertTrue(tags.getChildAt(4).findViewById(R.id.tag_title).isSelected());
        assertFalse(tags.getChildAt(0).findViewById(R.id.tag_title).isSelected());
        Device.waitFor(() -> Device.listed(fifth, 3));
        assertEquals("Harbour Lights", Device.texts(Device.row(fifth, 0)).get(0));

        // A row of the page in view plays.
        Device.row(fifth, 0).performClick();
        MediaPlayerManager media = MediaPlayerManager.getInstance(Device.app());
        Device.waitFor(() -> media.isPlaying() && Device.prelistened("910000000005", "unicom"));
    }

    @Test
    public void aTapOnARowPlaysItsToneAndASecondTapStopsIt() throws Exception {
        Device.playable(STREAMS + "910000000001.mp3", 60000);
        AutoRefreshListView list = screen("ranking").findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 11));
        Device.playsAndStops(list, "910000000001", "unicom");
    }

    @Test
    public void prelistenNeedsAToneTheServerKnowsAndAServerThatAnswers() throws Exception {
        // A banner of the other carrier lists tones that the Unicom server does not know.
        UnicomSpreadActivity page = Device.open(UnicomSpreadActivity.class, new Intent(Device.app(), UnicomSpreadActivity.class)
                .putExtra("bannerId", "101").putExtra("bannerName", "New this week"));
        AutoRefreshListView list = page.findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 4));
        MediaPlayerManager media = MediaPlayerManager.getInstance(Device.app());
        Device.row(list, 0).performClick();
        Device.waitFor(() -> page.getString(R.string.unicom_no_toneid).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, media.getMediaStatus());
        Device.waitFor(() -> !Device.row(list, 0).findViewById(R.id.init_progress).isShown());

        // The phone keeps its network, but the ring server cannot be reached.
        int port;
        // Binding port 0 gets a free port, and try-with-resources closes it at once, so nothing
        // listens there afterwards.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // With the proxy port set to the closed port, the ring lookup cannot reach the server and
        // the network message is toasted.
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            Device.row(list, 1).performClick();
            Device.waitFor(() -> page.getString(R.string.unicom_net_exception_or_ring_not_found)
                    .equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The finally block calls RingServer.start whether or not the wait passed.
            RingServer.start();
        }
        assertEquals(0, media.getMediaStatus());
        Device.waitFor(() -> !Device.row(list, 1).findViewById(R.id.init_progress).isShown());
    }

    private static UnicomSearchActivity search() {
        return Device.open(UnicomSearchActivity.class, new Intent(Device.app(), UnicomSearchActivity.class));
    }

    @Test
    public void searchListsWhatAChipOrTheBoxAsksForPageByPage() throws Exception {
        UnicomSearchActivity search = search();
        LineBreakLayout hot = search.findViewById(R.id.hotwords_layout);
        Device.waitFor(() -> hot.getChildCount() == 8);
        assertEquals(List.of("Liu Fang", "Sun Tao", "Rain", "Moon", "Lucky", "Tea", "Spring", "Paper"), Device.chips(hot));
        // A hot-word chip only fills in the query, and the search button runs it. The search
        // layout is hidden once the results show.
        hot.getChildAt(0).performClick();
        search.findViewById(R.id.search_button).performClick();
        AutoRefreshListView list = search.findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(list, 6));
        assertFalse(search.findViewById(R.id.search_layout).isShown());
        assertEquals(List.of("River Lantern", "Liu Fang"), Device.texts(Device.row(list, 0)).subList(0, 2));

        // A fresh screen: "a" matches 24 rings, shown as 20 and then 4 more after scrolling.
        search = search();
        ((EditText) search.findViewById(R.id.search_edit)).setText("a");
        search.findViewById(R.id.search_button).performClick();
        AutoRefreshListView all = search.findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.listed(all, 20));
        Device.scrollToEnd(all);
        Device.waitFor(() -> Device.rows(all) == 24);
        // A third screen shows the history chips with the latest query first: "a", then the chip's
        // "Liu Fang".
        assertEquals(List.of("a", "Liu Fang"), Device.chips(search().findViewById(R.id.history_words_layout)));
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() throws Exception {
        UnicomSearchActivity search = search();
        ((EditText) search.findViewById(R.id.search_edit)).setText("nothing like this");
        search.findViewById(R.id.search_button).performClick();
        View empty = search.findViewById(R.id.layout_go_to_order);
        // An empty result shows the search_empty text in layout_go_to_order and leaves the list
        // with no rows.
        Device.waitFor(empty::isShown);
        assertEquals(List.of(search.getString(R.string.search_empty)), Device.texts(empty));
        assertEquals(0, Device.rows(search.findViewById(R.id.ring_list)));
    }
}
