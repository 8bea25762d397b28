/*
 * Drives the Unicom ring-back-tone flow through Robolectric: the order button on list rows, the
 * sign-in screen with its SMS code, the order screen and the ordered-tones screen. Each test
 * starts from Device.freshStart("unicom") and acts only through views, broadcasts and the main
 * looper. RingServer plays the server side, and the assertions read its login codes and subscriber
 * records (mOpened, mOrdered, mDefaultTone) back. Helpers build the intents the screens pass to
 * each other, and extras() reads back the four values every order screen must receive. Replies
 * arrive asynchronously, so every check of a result first waits through Device.waitFor.
 */
package com.obtatec.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.telephony.GsmAlphabet;
import com.obtatec.ringtone.database.DatabaseHelper;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.server.RingServer;
import com.obtatec.ringtone.unicom.UnicomLoginActivity;
import com.obtatec.ringtone.unicom.UnicomOrderActivity;
import com.obtatec.ringtone.unicom.UnicomPrelistenAdapter;
import com.obtatec.ringtone.unicom.UnicomPrelistenOrderedActivity;
import com.obtatec.ringtone.unicom.UnicomRingtoneActivity;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

/** Unicom ordering: the order button of the lists, sign-in, the order screen and my ring-back tones. */
@RunWith(RobolectricTestRunner.class)
public class UnicomOrderingTest {
    /**
     * Base URL of the stream files. A ring's stream is this base plus its id and ".mp3", and the
     * media shadow is primed under that URL. The played-history record stores the same URL.
     */
    private static final String STREAMS = "http://ringserver.example/files/stream/";
    /**
     * OPENED is used as a subscriber whose ring-back tones are already open, so its order button
     * leads straight to the order screen. NOT_OPENED gets the open offer instead, and its mOpened
     * becomes true only after the offer is accepted.
     */
    private static final String OPENED = "13000000002";
    private static final String NOT_OPENED = "13000000001";

    /**
     * Every test starts from the same Device.freshStart call. Its "unicom" argument is the same
     * carrier name that Device.sim switches back to in the first test.
     */
    @Before
    public void setUp() {
        Device.freshStart("unicom");
    }

    /**
     * Returns null when no activity was started, so assertEquals against a class name fails with a
     * mismatch rather than a NullPointerException.
     */
    private static String startedClass(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Compares by resource text. ShadowToast.showedToast matches any toast shown so far, not just
     * the latest, so a check stays true after later toasts. Checks where order matters use
     * getTextOfLatestToast instead.
     */
    private static boolean toasted(int text) {
        return ShadowToast.showedToast(Device.app().getString(text));
    }

    /** Signs this number in on this SIM, with automatic sign-in, as the login screen stores it. */
    private static void signedIn(String number) {
        // The order button reads this stored number, so calling this before a list is opened
        // decides which path the button takes.
        SharedPreferenceUtils.saveAutoLoginInfo(Device.app(), true, number);
    }

    /** Taps a button that the app guards against a second tap within a second of any earlier one. */
    private static void tapGuarded(View button) {
        // Without pastDoubleTap first, a click that comes soon after an earlier one would be
        // swallowed by the guard, and no dialog or screen would follow.
        Device.pastDoubleTap();
        button.performClick();
    }

    private static AlertDialog alert() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so the exclusion keeps the wait from returning the
        // progress dialog that shows while a request is pending.
        Device.waitFor(() -> Device.dialog() instanceof AlertDialog && !(Device.dialog() instanceof ProgressDialog));
        return (AlertDialog) Device.dialog();
    }

    /** Presses a button of the dialog; the dialog hands the press on through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the looper is what runs the button's listener. Without it, the assertions that
        // follow would see no started activity and no server change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS as the phone's radio hands it over: an SMS-DELIVER PDU, GSM 7-bit text. */
    private static void sms(String from, String text) throws Exception {
        // Builds the message octet by octet. The helper only handles numeric senders, because
        // every character goes through Character.digit.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: "10086" gives 5 and "1065515899" gives 10.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte with the second digit in the high nibble, and F fills an
        // odd count. For example, "10086" becomes "10086F", which is written as 0x01, 0x80, 0xF6.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0); // GSM 7-bit
        pdu.write(new byte[] { 0x42, 0x60, 0x51, 0x21, 0x03, 0x00, 0x00 }); // sent 2024-06-15 12:30:00
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text)); // septet count, then the text
        // The PDU travels in a "pdus" array with format "3gpp", as an SMS_RECEIVED broadcast
        // carries it. The idle afterwards runs the receiver before the caller checks the code
        // field.
        Device.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static UnicomLoginActivity login(Intent extras) {
        // setClass changes the passed intent and returns it, so the caller's extras go to the
        // login screen unchanged.
        return Device.open(UnicomLoginActivity.class, extras.setClass(Device.app(), UnicomLoginActivity.class));
    }

    /** The ring and number that an order screen is asked for. */
    private static List<String> extras(Intent order) {
        // List.of throws on a null element, so a missing extra fails the test with a
        // NullPointerException rather than a quiet mismatch.
        return List.of(order.getStringExtra("ringId"), order.getStringExtra("songName"),
                order.getStringExtra("singerName"), order.getStringExtra("number"));
    }

    private static Intent ring(String id, String song, String singer) {
        // Carries only the ring's three extras. Callers add "number" when the target screen needs
        // it.
        return new Intent().putExtra("ringId", id).putExtra("songName", song).putExtra("singerName", singer);
    }

    /** Types the number and the code that the server sent it. */
    private static void fillIn(UnicomLoginActivity login, String number) throws Exception {
        ((EditText) login.findViewById(R.id.login_number)).setText(number);
        // RingServer.loginCode stays null until the code request reaches the server, so the wait
        // has to come before the code is read and typed.
        login.findViewById(R.id.get_passwrod).performClick();
        Device.waitFor(() -> RingServer.loginCode(number) != null);
        ((EditText) login.findViewById(R.id.login_password)).setText(RingServer.loginCode(number));
    }

    @Test
    public void theOrderButtonChecksTheStoredNumberAndOffersToOpenRingBackTones() throws Exception {
        // With a number whose tones are open, the button should skip every prompt.
        signedIn(OPENED);
        UnicomRingtoneActivity ranking = Device.open(UnicomRingtoneActivity.class,
                new Intent(Device.app(), UnicomRingtoneActivity.class).putExtra("from", "ranking"));
        AutoRefreshListView list = ranking.findViewById(R.id.ring_list);
        // Waits for both the count and a row view, because the count can be right before row 1 is
        // laid out.
        Device.waitFor(() -> Device.rows(list) == 11 && Device.row(list, 1) != null);
        ShadowActivity screen = shadowOf(ranking);
        // Row 1 of the ranking is ring 910000000003. The click shows a dialog while the number is
        // checked, then starts the order screen and dismisses the dialog.
        tapGuarded(Device.row(list, 1).findViewById(R.id.op_bttn));
        assertTrue(Device.dialog().isShowing());
        Device.waitFor(() -> screen.peekNextStartedActivity() != null);
        Intent order = screen.getNextStartedActivity();
        assertEquals(UnicomOrderActivity.class.getName(), startedClass(order));
        assertEquals(List.of("910000000003", "Autumn Leaves", "He Jing", OPENED), extras(order));
        assertNull(Device.dialog());

        // A number without ring-back tones is offered to open them, or to sign in with another number;
        // here from a page of the categories.
        signedIn(NOT_OPENED);
        UnicomRingtoneActivity classes = Device.open(UnicomRingtoneActivity.class,
                new Intent(Device.app(), UnicomRingtoneActivity.class).putExtra("from", "classification"));
        ViewPager pager = classes.findViewById(R.id.tag_content_pager);
        // Page 0 of the tag pager loads when the screen opens, so its list can be read without
        // choosing a tag.
        AutoRefreshListView page = ((TagViewAdapter) pager.getAdapter()).getItem(0).findViewById(R.id.ring_list);
        Device.waitFor(() -> Device.rows(page) == 4 && Device.row(page, 1) != null);
        ShadowActivity categories = shadowOf(classes);
        tapGuarded(Device.row(page, 1).findViewById(R.id.op_bttn));
        // The offer names the number it would open tones for, which is how the assertion tells it
        // apart from other dialogs.
        AlertDialog offer = alert();
        assertEquals(classes.getString(R.string.unicom_open_prompt_title), shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().contains(NOT_OPENED));
        // The neutral button is the other-number choice. It starts sign-in and carries the ring
        // id, 910000000008, so the login can go on to order that ring.
        press(offer, DialogInterface.BUTTON_NEUTRAL);
        Intent other = categories.getNextStartedActivity();
        assertEquals(UnicomLoginActivity.class.getName(), startedClass(other));
        assertEquals("910000000008", other.getStringExtra("ringId"));

        // A second tap brings the offer back. Its positive button opens tones on the server,
        // toasts success, and starts the order screen with the now-opened number.
        tapGuarded(Device.row(page, 1).findViewById(R.id.op_bttn));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        Device.waitFor(() -> categories.peekNextStartedActivity() != null);
        Intent opened = categories.getNextStartedActivity();
        assertEquals(UnicomOrderActivity.class.getName(), startedClass(opened));
        assertEquals(List.of("910000000008", "Jasmine Garden", "Ma Rui", NOT_OPENED), extras(opened));
        assertTrue(toasted(R.string.unicom_open_normal_success));
        assertTrue(RingServer.subscriber(NOT_OPENED).mOpened);
        assertNull(Device.dialog());

        // A number stored while another SIM was in the phone needs a new sign-in.
        SharedPreferenceUtils.saveAutoLoginInfo(Device.app(), false, null);
        // The sign-in is stored while the cmcc SIM is in, and then the unicom SIM is put back. The
        // ranking list opened at the start then treats the number as absent and starts the login
        // screen.
        Device.sim("cmcc");
        signedIn(OPENED);
        Device.sim("unicom");
        tapGuarded(Device.row(list, 1).findViewById(R.id.op_bttn));
        assertEquals(UnicomLoginActivity.class.getName(), startedClass(screen.getNextStartedActivity()));
    }

    @Test
    public void signInWithTheCodeFromTheSmsStoresTheNumberAndGoesOnToOrder() throws Exception {
        UnicomLoginActivity login = login(ring("910000000003", "Autumn Leaves", "He Jing"));
        EditText number = login.findViewById(R.id.login_number);
        EditText code = login.findViewById(R.id.login_password);
        Button get = login.findViewById(R.id.get_passwrod);
        // A ten-digit number leaves the get-code button disabled, while the eleven-digit OPENED
        // enables it.
        number.setText("1300000000");
        assertFalse(get.isEnabled());
        number.setText(OPENED);
        assertTrue(get.isEnabled());
        get.performClick();
        Device.waitFor(() -> toasted(R.string.unicom_get_password_success));
        assertFalse(get.isEnabled());
        // After a code is sent, the button counts down once a second with the seconds left in
        // brackets. One second in it reads "(59)", and after 60 more seconds it shows the plain
        // label and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(login.getString(R.string.unicom_get_password) + "(59)", get.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(login.getString(R.string.unicom_get_password), get.getText().toString());
        assertTrue(get.isEnabled());

        // A six-digit message from 10086 leaves the code field empty.
        sms("10086", "Your code:999999");
        assertEquals("", code.getText().toString());
        // Too short to hold a code: the field stays as it is.
        sms("1065515899", "Your code:123");
        assertEquals("", code.getText().toString());
        // From 1065515899 with the server's code in the text, the field holds exactly that code.
        sms("1065515899", "Your China Unicom sign-in code:" + RingServer.loginCode(OPENED));
        assertEquals(RingServer.loginCode(OPENED), code.getText().toString());

        // Success closes the login screen and starts the order screen with the ring's extras plus
        // the signed-in number.
        login.findViewById(R.id.crbt_login_panel).performClick();
        Device.waitFor(login::isFinishing);
        Intent order = shadowOf(login).getNextStartedActivity();
        assertEquals(UnicomOrderActivity.class.getName(), startedClass(order));
        assertEquals(List.of("910000000003", "Autumn Leaves", "He Jing", OPENED), extras(order));
        // The automatic sign-in checkbox was left as it is, so the number is stored and
        // isNeedLogin becomes false.
        assertEquals(OPENED, SharedPreferenceUtils.getAutoNumber(Device.app()));
        assertFalse(SharedPreferenceUtils.isNeedLogin(Device.app()));
        // 501 is the result this path sets. The order screen closes when its login returns 501, as
        // the order screen test shows.
        assertEquals(501, shadowOf(login).getResultCode());
    }

    @Test
    public void anUnknownNumberGetsNoCodeAndAnExpiredOrWrongCodeSignsNobodyIn() throws Exception {
        // Built through an ActivityController rather than Device.open, so the test can later drive
        // the screen through pause, stop and restart.
        ActivityController<UnicomLoginActivity> screen = Robolectric.buildActivity(UnicomLoginActivity.class,
                ring("910000000003", "Autumn Leaves", "He Jing").setClass(Device.app(), UnicomLoginActivity.class))
                .setup().visible();
        UnicomLoginActivity login = screen.get();
        EditText number = login.findViewById(R.id.login_number);
        View get = login.findViewById(R.id.get_passwrod);
        // 13900000000 has no record on RingServer, so the code request ends in the failure toast.
        number.setText("13900000000");
        get.performClick();
        Device.waitFor(() -> toasted(R.string.unicom_get_password_fail));
        // The number can be corrected and a code asked for again.
        number.setText(OPENED);
        assertTrue(get.isEnabled());

        View signIn = login.findViewById(R.id.crbt_login_panel);
        fillIn(login, OPENED);
        ((EditText) login.findViewById(R.id.login_password)).setText("12345");
        signIn.performClick();
        assertEquals(login.getString(R.string.unicom_login_password_illegel), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.login_password)).setText(RingServer.loginCode(OPENED));
        // Expiring the code on the server makes the otherwise correct code fail with the
        // out-of-time toast. Afterwards the sign-in button is usable again and no number is
        // stored.
        RingServer.expireLoginCode(OPENED);
        signIn.performClick();
        Device.waitFor(() -> toasted(R.string.unicom_login_fail_password_out_of_time));
        assertTrue(signIn.isEnabled());
        assertEquals("", SharedPreferenceUtils.getAutoNumber(Device.app()));

        // The user leaves the screen and comes back while the sign-in is pending; the reply closes its dialog.
        signIn.performClick();
        // A dialog that is still showing proves the request is outstanding while the lifecycle
        // runs, so the reply lands on a restarted screen.
        assertTrue(Device.dialog().isShowing());
        screen.pause().stop().restart().start().resume();
        Device.waitFor(() -> toasted(R.string.unicom_login_fail));
        assertNull(Device.dialog());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInLeadsToMyRingsOrOffersToOpenRingBackTones() throws Exception {
        // go2OrderList together with select_order_tab asks the login to end on the ordered-tones
        // screen with its ordered tab chosen, instead of on an order screen.
        UnicomLoginActivity forMyRings = login(new Intent().putExtra("go2OrderList", true)
                .putExtra("select_order_tab", true));
        fillIn(forMyRings, OPENED);
        ((CheckBox) forMyRings.findViewById(R.id.login_auto_checkbox)).setChecked(false);
        forMyRings.findViewById(R.id.crbt_login_panel).performClick();
        Device.waitFor(forMyRings::isFinishing);
        Intent mine = shadowOf(forMyRings).getNextStartedActivity();
        assertEquals(UnicomPrelistenOrderedActivity.class.getName(), startedClass(mine));
        assertEquals(OPENED, mine.getStringExtra("number"));
        assertTrue(mine.getBooleanExtra("select_order_tab", false));
        // 300 is this path's result. The ordered-tones screen finishes when its login returns 300,
        // as its own test shows.
        assertEquals(300, shadowOf(forMyRings).getResultCode());
        // Without automatic sign-in nothing is kept.
        assertEquals("", SharedPreferenceUtils.getAutoNumber(Device.app()));

        // NOT_OPENED signs in, but its tones are closed, so the open offer appears before anything
        // is forwarded. Accepting it opens the tones on the server and then goes on to the order
        // screen.
        UnicomLoginActivity login = login(ring("910000000003", "Autumn Leaves", "He Jing"));
        fillIn(login, NOT_OPENED);
        login.findViewById(R.id.crbt_login_panel).performClick();
        AlertDialog offer = alert();
        assertTrue(shadowOf(offer).getMessage().toString().contains(NOT_OPENED));
        press(offer, DialogInterface.BUTTON_POSITIVE);
        Device.waitFor(login::isFinishing);
        Intent order = shadowOf(login).getNextStartedActivity();
        assertEquals(UnicomOrderActivity.class.getName(), startedClass(order));
        assertEquals(NOT_OPENED, order.getStringExtra("number"));
        assertTrue(RingServer.subscriber(NOT_OPENED).mOpened);
    }

    /**
     * Every order screen here shows the same song and singer; only the ring id and the number
     * vary.
     */
    private static UnicomOrderActivity orderScreen(String ringId, String number) {
        return Device.open(UnicomOrderActivity.class, ring(ringId, "Autumn Leaves", "He Jing").putExtra("number", number)
                .setClass(Device.app(), UnicomOrderActivity.class));
    }

    @Test
    public void theOrderScreenShowsTheToneThenPlaysOrdersAndSetsItAsDefault() throws Exception {
        // The stream stalls for half a second one second in.
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The MediaInfo lasts 60000 ms with no preparation delay. One second in, the shadow stalls
        // for 500 ms, which is what brings the buffering spinner back a second time.
        stream.scheduleBufferUnderrunAtOffset(1000, 500);
        // Registered under the exact stream URL, so the shadow player serves this info when the
        // order screen plays ring 910000000003.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAMS + "910000000003.mp3"), stream);
        UnicomOrderActivity order = orderScreen("910000000003", OPENED);
        View details = order.findViewById(R.id.info_block);
        Device.waitFor(details::isShown);
        // Reads every text under the content view in order: number line, logout, song, singer,
        // price label and value, validity label and date, and the order label. Any added, lost or
        // moved text fails the check.
        assertEquals(List.of(order.getString(R.string.unicom_order_number) + OPENED, order.getString(R.string.unicom_logout),
                "Autumn Leaves", "He Jing", order.getString(R.string.unicom_order_price_head),
                "3" + order.getString(R.string.order_price), order.getString(R.string.unicom_crbt_validate_head), "2027-12-31",
                order.getString(R.string.unicom_order)), Device.texts(order.findViewById(android.R.id.content)));
        assertFalse(order.findViewById(R.id.load_layout).isShown());

        View state = order.findViewById(R.id.play_state);
        View buffering = order.findViewById(R.id.crbt_buffer_progress);
        // The buffering spinner shows at once. Then the state icon with the stop drawable replaces
        // it, the underrun swaps them back, and resumed playback swaps them again.
        order.findViewById(R.id.play_button).performClick();
        assertTrue(buffering.isShown());
        MediaPlayerManager media = MediaPlayerManager.getInstance(Device.app());
        Device.waitFor(() -> media.isPlaying() && state.isShown());
        assertEquals(R.drawable.music_status_stop, shadowOf(((ImageView) state).getDrawable()).getCreatedFromResId());
        Device.waitFor(() -> buffering.isShown() && !state.isShown());
        Device.waitFor(() -> state.isShown() && !buffering.isShown());

        View orderButton = order.findViewById(R.id.crbt_order_panel);
        // The click toasts that the request was sent and disables the button until the reply. A
        // successful order also sets the ring as the default tone, so both toasts appear and the
        // server records both.
        orderButton.performClick();
        assertTrue(toasted(R.string.toast_order_request_sent));
        assertFalse(orderButton.isEnabled());
        Device.waitFor(() -> toasted(R.string.unicom_set_default_ring));
        assertTrue(toasted(R.string.unicom_crbt_order_ringtone_success));
        assertTrue(RingServer.subscriber(OPENED).mOrdered.contains("910000000003"));
        assertEquals("910000000003", RingServer.subscriber(OPENED).mDefaultTone);
        assertTrue(orderButton.isEnabled());
        assertFalse(order.findViewById(R.id.crbt_request_progress).isShown());

        // Ordered once, it cannot be ordered again.
        orderButton.performClick();
        // The refusal comes only after a reply, so the toast needs a wait.
        Device.waitFor(() -> toasted(R.string.unicom_crbt_already_custom));

        // Switching the number signs in again; the login opens a new order screen, and this one closes.
        order.findViewById(R.id.logout_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(order).getNextStartedActivityForResult();
        assertEquals(UnicomLoginActivity.class.getName(), startedClass(login.intent));
        assertEquals("910000000003", login.intent.getStringExtra("ringId"));
        assertFalse(login.intent.getBooleanExtra("go2OrderList", true));
        shadowOf(order).receiveResult(login.intent, 501, null);
        assertTrue(order.isFinishing());
    }

    @Test
    public void aToneTheServerLacksOrAFullBoxCannotBeOrdered() throws Exception {
        // 910000009999 is not among the server's rings, so the details stay hidden and the network
        // error view shows instead.
        UnicomOrderActivity missing = orderScreen("910000009999", OPENED);
        Device.waitFor(() -> toasted(R.string.unicom_no_toneid));
        assertTrue(missing.findViewById(R.id.network_error).isShown());
        assertFalse(missing.findViewById(R.id.info_block).isShown());

        RingServer.Subscriber me = RingServer.subscriber(OPENED);
        // The loop runs on size, not on i, so it adds only as many ids as the subscriber lacks:
        // i=3 gives 910000000003. The highest id it can reach is 910000000022, so 910000000024 is
        // never among them and the order fails only on the limit.
        for (int i = 3; me.mOrdered.size() < 20; i++) {
            me.mOrdered.add(String.format("9100000000%02d", i));
        }
        UnicomOrderActivity full = orderScreen("910000000024", OPENED);
        Device.waitFor(() -> full.findViewById(R.id.info_block).isShown());
        full.findViewById(R.id.crbt_order_panel).performClick();
        Device.waitFor(() -> toasted(R.string.unicom_over_limit));
        assertFalse(me.mOrdered.contains("910000000024"));
    }

    private static UnicomPrelistenOrderedActivity myRings(String number, boolean orderedTab) {
        return Device.open(UnicomPrelistenOrderedActivity.class, new Intent(Device.app(), UnicomPrelistenOrderedActivity.class)
                .putExtra("number", number).putExtra("select_order_tab", orderedTab));
    }

    /**
     * A row is the default when its current-ring marker shows and its set-default button is
     * hidden. Both must hold, so a half-updated row is not counted.
     */
    private static boolean marked(View row) {
        return row.findViewById(R.id.unicom_current_ring).isShown() && !row.findViewById(R.id.op_bttn).isShown();
    }

    @Test
    public void myRingsPlaysAndOrdersPlayedTonesAndSetsAnOrderedOneAsDefault() throws Exception {
        signedIn(OPENED);
        // Seeds the played history directly with a Unicom record whose URL matches a playable
        // stream.
        DatabaseHelper.PrelistenInfo played = new DatabaseHelper.PrelistenInfo();
        played.mMusicId = "910000000003";
        played.mSongName = "Autumn Leaves";
        played.mSingerName = "He Jing";
        played.mUrl = STREAMS + "910000000003.mp3";
        played.mRemark = "unicom";
        DatabaseHelper.insertRingTone(Device.app(), played);
        Device.playable(STREAMS + "910000000003.mp3", 60000);
        Device.playable(STREAMS + "910000000001.mp3", 60000);
        MediaPlayerManager media = MediaPlayerManager.getInstance(Device.app());

        UnicomPrelistenOrderedActivity mine = myRings(OPENED, false);
        ListView history = mine.findViewById(R.id.prelistened_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Autumn Leaves", "He Jing"), Device.texts(Device.row(history, 0)));
        // The adapter's cursor column INDEX_URL gives back the stored URL unchanged.
        assertEquals(played.mUrl, ((Cursor) history.getAdapter().getItem(0)).getString(UnicomPrelistenAdapter.INDEX_URL));
        Device.row(history, 0).performClick();
        Device.waitFor(media::isPlaying);
        // Since OPENED is signed in, the history row's order button goes straight to the order
        // screen.
        tapGuarded(Device.row(history, 0).findViewById(R.id.op_bttn));
        Device.waitFor(() -> shadowOf(mine).peekNextStartedActivity() != null);
        Intent order = shadowOf(mine).getNextStartedActivity();
        assertEquals(UnicomOrderActivity.class.getName(), startedClass(order));
        assertEquals(List.of("910000000003", "Autumn Leaves", "He Jing", OPENED), extras(order));

        // Selecting set_history switches to the ordered list, which then loads from the server.
        mine.findViewById(R.id.set_history).performClick();
        assertTrue(mine.findViewById(R.id.set_history).isSelected());
        AutoRefreshListView ordered = mine.findViewById(R.id.ordered_list);
        // OPENED holds two ordered tones, and row 0 is marked as the default when the list first
        // opens.
        Device.waitFor(() -> Device.rows(ordered) == 2 && Device.row(ordered, 1) != null && marked(Device.row(ordered, 0)));
        assertEquals(List.of(mine.getString(R.string.unicom_ordered_list_number) + OPENED),
                Device.texts(mine.findViewById(R.id.phoneNumber)));
        // Ordered rows join the song and singer with a hyphen and put the valid_date label before
        // the date.
        assertEquals(List.of("Kite in the Wind-Sun Tao", mine.getString(R.string.valid_date) + "2027-12-31"),
                Device.texts(Device.row(ordered, 1)));
        // Setting row 1 as default moves the mark. The idle lets the list rebind so row 1 gains
        // the marker and row 0 loses it, and the server now records 910000000002.
        tapGuarded(Device.row(ordered, 1).findViewById(R.id.op_bttn));
        Device.waitFor(() -> toasted(R.string.unicom_set_default_ring));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(marked(Device.row(ordered, 1)));
        assertFalse(marked(Device.row(ordered, 0)));
        assertEquals("910000000002", RingServer.subscriber(OPENED).mDefaultTone);

        // A tap on a row's left part plays that tone, and the row then shows its play button.
        Device.row(ordered, 0).findViewById(R.id.left_view).performClick();
        Device.waitFor(() -> media.isPlaying() && Device.row(ordered, 0).findViewById(R.id.play_bttn).isShown());

        // The switch button starts the login for a result, asking to come back to the ordered tab.
        // A 300 result from that login closes this screen.
        mine.findViewById(R.id.switch_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(UnicomLoginActivity.class.getName(), startedClass(login.intent));
        assertTrue(login.intent.getBooleanExtra("go2OrderList", false));
        assertTrue(login.intent.getBooleanExtra("select_order_tab", false));
        shadowOf(mine).receiveResult(login.intent, 300, null);
        assertTrue(mine.isFinishing());
    }

    @Test
    public void theOrderedListPagesAndAnEmptyOneSaysSo() throws Exception {
        RingServer.Subscriber me = RingServer.subscriber(OPENED);
        // Adds 22 ids, 910000000003 through 910000000024, so the list ends at 24 rows: a first
        // page of 20, then 4.
        for (int i = 3; i <= 24; i++) {
            me.mOrdered.add(String.format("9100000000%02d", i));
        }
        AutoRefreshListView ordered = myRings(OPENED, true).findViewById(R.id.ordered_list);
        Device.waitFor(() -> Device.rows(ordered) == 20 && Device.row(ordered, 1) != null && marked(Device.row(ordered, 0)));
        // A new default tone stays the only one marked when the next page comes in.
        tapGuarded(Device.row(ordered, 1).findViewById(R.id.op_bttn));
        Device.waitFor(() -> toasted(R.string.unicom_set_default_ring));
        // Scrolling far past the end asks for the next page. 500 ms of looper time lets the smooth
        // scroll finish before the wait for the load.
        ordered.smoothScrollBy(100000, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Device.waitFor(() -> Device.rows(ordered) == 24);
        // moreContentToLoad being false shows that the 24 rows are all there is.
        assertFalse(ordered.getContentAdapter().moreContentToLoad());
        // getView with a null convertView builds rows that are off screen. The default set before
        // paging is still row 1, and row 0 stays unmarked after the second page is added.
        View last = ordered.getContentAdapter().getView(23, null, ordered);
        assertEquals("Lullaby for You-Ma Rui", Device.texts(last).get(0));
        assertEquals(View.GONE, ordered.getContentAdapter().getView(0, null, ordered)
                .findViewById(R.id.unicom_current_ring).getVisibility());
        assertEquals(View.VISIBLE, ordered.getContentAdapter().getView(1, null, ordered)
                .findViewById(R.id.unicom_current_ring).getVisibility());

        // NOT_OPENED has no ordered tones. The go-to-order prompt shows instead of the reload
        // view, and the switch button stays so another number can sign in.
        UnicomPrelistenOrderedActivity empty = myRings(NOT_OPENED, true);
        View prompt = empty.findViewById(R.id.layout_go_to_order);
        Device.waitFor(prompt::isShown);
        assertEquals(List.of(empty.getString(R.string.unicom_prompt_go_to_order)), Device.texts(prompt));
        assertFalse(empty.findViewById(R.id.click2reload).isShown());
        assertTrue(empty.findViewById(R.id.switch_button).isShown());
    }
}
