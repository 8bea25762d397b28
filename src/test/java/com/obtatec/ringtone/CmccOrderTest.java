/*
 * Robolectric tests of the ring-back tone flows on the cmcc variant: ordering from lists and the
 * order screen, opening the line or membership along the way, the delayed order service, retries
 * after failed requests, sign-in by SMS code, presenting tones to contacts, the my-tones screen
 * and SIM environment start-up. Each test starts from Device.freshStart.
 * RingServer.subscriber(imsi) exposes the server's live state (opened, VIP, ordered tones,
 * presents), which tests edit to set up cases and read to check results. Screens load off the main
 * thread, so checks wait with Device.waitFor, and timed work is driven by idling the main looper
 * for set durations.
 */
package com.obtatec.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cmsc.cmmusic.init.InitCmmInterface;
import com.obtatec.ringtone.cmcc.CmccEnvInterfaceUtil;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.common.CrbtOp;
import com.obtatec.ringtone.database.DatabaseHelper;
import com.obtatec.ringtone.host.ContactsProvider;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.server.RingServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CmccOrderTest {
    /**
     * Base of the tone stream URLs, one file per music id with an .mp3 suffix; tests register the
     * ones they play through Device.playable.
     */
    private static final String STREAMS = "http://ringserver.example/files/stream/";

    @Before
    public void setUp() {
        Device.freshStart("cmcc");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * ShadowToast keeps the latest toast, so this turns true as soon as the most recent toast has
     * this text.
     */
    private static boolean toasted(int res) {
        return Device.app().getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * True once the list has an adapter, a first row on screen, and exactly count data rows.
     * Headers and footers are subtracted because a ListView's adapter count includes them.
     */
    private static boolean rowsShown(ListView list, int count) {
        return list.getAdapter() != null && Device.row(list, 0) != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count;
    }

    /** The extras CrbtOp gives the order screen for a ring of the lists, on the phone's CMCC SIM. */
    private static Intent orderIntent(String musicId, String song, String singer) {
        return new Intent(Device.app(), CmccCrbtOrderActivity.class).putExtra("imsi", Device.IMSI_CMCC)
                .putExtra("serverUrl", "http://ringserver.example/music/cmcc").putExtra("musicId", musicId)
                .putExtra("songName", song).putExtra("singerName", singer).putExtra("from", "source_sub:1");
    }

    /** Opens the order screen and waits for the tone's details. */
    private static CmccCrbtOrderActivity orderScreen(String musicId, String song, String singer) throws Exception {
        // The details block appears only after the tone info reply, so tests can read prices and
        // texts right after this returns.
        CmccCrbtOrderActivity order = Device.open(CmccCrbtOrderActivity.class, orderIntent(musicId, song, singer));
        Device.waitFor(() -> order.findViewById(R.id.info_block).isShown());
        return order;
    }

    /** Taps the order button and waits for the toast of the reply. */
    private static void order(Activity order, int toast) throws Exception {
        // The wait ends on the reply's toast, not on server state, so asserts on RingServer follow
        // only after it.
        order.findViewById(R.id.crbt_order_panel).performClick();
        Device.waitFor(() -> toasted(toast));
    }

    private static List<String> ordered(String imsi) {
        // The server's live list of ordered tone ids for that IMSI; a test can remove an entry to
        // reset a case without reopening screens.
        return RingServer.subscriber(imsi).mOrdered;
    }

    @Test
    public void aRowOrdersThroughTheSimChooserOnAnOpenedLine() throws Exception {
        // Two CMCC SIMs, so the row's order button first asks which slot to use, and second_item
        // picks slot 2.
        Device.sim("dualcmcc");
        Device.playable(STREAMS + "600900000001.mp3", 30000);
        CmccRingtoneActivity home = Device.open(CmccRingtoneActivity.class, new Intent(Device.app(), CmccRingtoneActivity.class));
        ListView list = home.findViewById(R.id.recommend_list);
        // Waits for the 20 recommended rows and for CmccEnvInterfaceUtil to report a finished SIM
        // init before tapping a row.
        Device.waitFor(() -> rowsShown(list, 20) && CmccEnvInterfaceUtil.simInitSuccess());
        Device.row(list, 0).findViewById(R.id.op_bttn).performClick();
        Device.dialog().findViewById(R.id.second_item).performClick();
        // Choosing a slot closes the chooser before the order screen starts, and the slot's IMSI
        // travels in the intent.
        assertNull(Device.dialog());
        CmccCrbtOrderActivity order = (CmccCrbtOrderActivity) Device.next(home);
        assertEquals(Device.IMSI_CMCC_2, order.getIntent().getStringExtra("imsi"));
        Device.waitFor(() -> order.findViewById(R.id.info_block).isShown());
        // The first seven texts of the screen in layout order: song, singer, tone price, validity
        // and slot 2's own number.
        assertEquals(List.of("Morning Light", "Lin Hai", "Tone price:", "2 CNY", "Valid until:", "2027-12-31",
                "Your number: 13800000002"), Device.texts(order.findViewById(android.R.id.content)).subList(0, 7));
        assertEquals(List.of("2 CNY in total", "Order"), List.of(text(order, R.id.total_price), text(order, R.id.to_order)));
        // This line is open, so no monthly fee or VIP box is shown, and the not-opened tip stays
        // fully transparent.
        assertFalse(order.findViewById(R.id.price_month_layout).isShown());
        assertFalse(order.findViewById(R.id.crbt_order_vip_block).isShown());
        assertEquals(0f, order.findViewById(R.id.not_open_text).getAlpha(), 0f);

        // Prelistening must start the shared MediaPlayerManager and show the play-state view.
        order.findViewById(R.id.play_button).performClick();
        MediaPlayerManager media = MediaPlayerManager.getInstance(Device.app());
        Device.waitFor(() -> media.isPlaying() && order.findViewById(R.id.play_state).isShown());

        // Slot 2's line already has this tone; then it has not; then its line is closed.
        order(order, R.string.crbt_already_custom);
        // Editing the live list turns the same tap into a successful order, without leaving the
        // screen.
        ordered(Device.IMSI_CMCC_2).remove("600900000001");
        order(order, R.string.crbt_order_ringtone_success);
        assertTrue(ordered(Device.IMSI_CMCC_2).contains("600900000001"));
        // Changes the live subscriber, so the very next order sees a closed line; that reply must
        // end in the generic failure toast.
        RingServer.subscriber(Device.IMSI_CMCC_2).mOpened = false;
        order(order, R.string.toast_order_failed);
    }

    @Test
    public void aLineNotOpenedOpensAndOrdersInOneStepWithTheFeeOfTheVipSwitch() throws Exception {
        // The line is not open, so the screen adds the 5 CNY monthly fee to the 3 CNY tone price,
        // 8 in total, and the button offers to open and order.
        CmccCrbtOrderActivity order = orderScreen("600900000003", "City Lights", "Zhou Min");
        assertEquals("5 CNY a month", text(order, R.id.price_month));
        assertEquals("8 CNY in total", text(order, R.id.total_price));
        assertEquals("Open and order", text(order, R.id.to_order));
        // The not-opened tip fades in; after two seconds of main-looper time it must be fully
        // opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1f, order.findViewById(R.id.not_open_text).getAlpha(), 0f);
        assertEquals(order.getString(R.string.crbt_not_open_tip), text(order, R.id.not_open_text));
        // One tap opens the line and orders the tone; with the VIP switch off it does not make the
        // subscriber a member.
        order(order, R.string.crbt_one_key_order_success);
        RingServer.Subscriber me = RingServer.subscriber(Device.IMSI_CMCC);
        assertTrue(me.mOpened && !me.mVip && me.mOrdered.contains("600900000003"));

        // After RingServer.reset the subscriber's line is unopened again, as the asserts below
        // show, and the VIP switch is now on.
        RingServer.reset();
        RingServer.setVipSwitch(true);
        order = orderScreen("600900000003", "City Lights", "Zhou Min");
        // With the switch on, the fee block names the membership at 6 CNY a month: 3 + 6 = 9 CNY
        // in total.
        assertEquals(List.of("Ring-back tone membership:", "6 CNY a month", "9 CNY in total"),
                Device.texts(order.findViewById(R.id.crbt_price_block)));
        // Now the same one-tap order also makes the subscriber a VIP member.
        order(order, R.string.crbt_one_key_order_success);
        me = RingServer.subscriber(Device.IMSI_CMCC);
        assertTrue(me.mOpened && me.mVip && me.mOrdered.contains("600900000003"));
    }

    @Test
    public void theVipBoxOpensMembershipAndTheToneIsOrderedAMinuteLater() throws Exception {
        // Switch on and line already open, so only the 3 CNY tone is charged until the VIP box is
        // ticked.
        RingServer.setVipSwitch(true);
        RingServer.subscriber(Device.IMSI_CMCC).mOpened = true;
        CmccCrbtOrderActivity order = orderScreen("600900000003", "City Lights", "Zhou Min");
        assertEquals("3 CNY in total", text(order, R.id.total_price));
        // Ticking the box raises the total from 3 to 4 CNY and changes the button to Open and
        // order.
        order.findViewById(R.id.crbt_order_vip_block).performClick();
        assertTrue(((CheckBox) order.findViewById(R.id.crbt_order_checkbox)).isChecked());
        assertEquals(List.of("4 CNY in total", "Open and order"),
                List.of(text(order, R.id.total_price), text(order, R.id.to_order)));
        // The membership comes first, with its own toast; the tone itself is not ordered yet, as
        // the check at 59 seconds shows.
        order(order, R.string.crbt_open_vip_success);
        assertTrue(RingServer.subscriber(Device.IMSI_CMCC).mVip);

        // The screen hands the tone to CmccCrbtOrderService with the IMSI. Robolectric only
        // records started services, so the test builds and starts it by hand with that same
        // intent.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Device.IMSI_CMCC, service.getStringExtra("imsi"));
        Robolectric.buildService(CmccCrbtOrderService.class, service).create().startCommand(0, 1);
        // The service waits a full minute: at 59 seconds the tone is still not ordered, and one
        // more second triggers the order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(ordered(Device.IMSI_CMCC).contains("600900000003"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Device.waitFor(() -> toasted(R.string.crbt_order_ringtone_success));
        assertTrue(ordered(Device.IMSI_CMCC).contains("600900000003"));

        // Already a member: the tone is ordered at once.
        order = orderScreen("600900000004", "Blue River", "Lin Hai");
        ((CheckBox) order.findViewById(R.id.crbt_order_checkbox)).setChecked(true);
        // With membership already on, a ticked box skips the delay and the tone is ordered at
        // once.
        order(order, R.string.crbt_order_ringtone_success);
        assertTrue(ordered(Device.IMSI_CMCC).contains("600900000004"));
    }

    @Test
    public void twoDelayedOrdersWithinAMinuteEachOrderTheirOwnTone() throws Exception {
        // The line is open, so each delayed order can succeed on its own.
        RingServer.subscriber(Device.IMSI_CMCC).mOpened = true;
        // The same service instance receives both starts, with start ids 1 and 2.
        CmccCrbtOrderService service = Robolectric.buildService(CmccCrbtOrderService.class).create().get();
        Intent first = new Intent(Device.app(), CmccCrbtOrderService.class).putExtra("imsi", Device.IMSI_CMCC);
        // Copies of one intent share the IMSI but carry different mMusicId extras.
        service.onStartCommand(new Intent(first).putExtra("mMusicId", "600900000003"), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The second start comes 30 seconds after the first, so each tone's minute ends at a
        // different time: the first at 60 s, the second at 90 s.
        service.onStartCommand(new Intent(first).putExtra("mMusicId", "600900000004"), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Device.waitFor(() -> ordered(Device.IMSI_CMCC).contains("600900000003"));
        // At 60 seconds only the first tone is ordered; the second still has 30 seconds left, and
        // the next 30 seconds order it. A start must neither cancel the earlier tone nor replace
        // it.
        assertFalse(ordered(Device.IMSI_CMCC).contains("600900000004"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Device.waitFor(() -> ordered(Device.IMSI_CMCC).contains("600900000004"));
    }

    @Test
    public void anUnreachableServerOffersTheRetry() throws Exception {
        // Sets the JVM's HTTP proxy port to 1, where nothing is expected to listen, so the tone
        // info request fails.
        System.setProperty("http.proxyPort", "1");
        CmccCrbtOrderActivity order = Device.open(CmccCrbtOrderActivity.class,
                orderIntent("600900000003", "City Lights", "Zhou Min"));
        View retry = order.findViewById(R.id.network_error);
        Device.waitFor(retry::isShown);
        assertEquals(order.getString(R.string.network_error_tip), text(order, R.id.network_error));
        // A failed load shows only the retry text; the tone details stay hidden.
        assertFalse(order.findViewById(R.id.info_block).isShown());

        // RingServer.start comes before the retry, so the second request succeeds.
        RingServer.start();
        retry.performClick();
        Device.waitFor(() -> order.findViewById(R.id.info_block).isShown());
        // Once the details show, the loading view must be gone as well.
        assertFalse(order.findViewById(R.id.load_layout).isShown());
    }

    @Test
    public void aPrelistenRefusedWithAnotherCodeOffersTheRetry() throws Exception {
        // The server knows no such subscriber and answers every request so.
        byte[] refusal = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><resCode>999999</resCode>"
                + "<resMsg>unknown subscriber</resMsg></response>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free loopback port; that port then goes into the proxy
        // setting so every request reaches this server.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            // The length given is the exact byte count, so the body is sent with a fixed length.
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, refusal.length);
            exchange.getResponseBody().write(refusal);
            exchange.close();
        });
        refusing.start();
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        CmccCrbtOrderActivity order = Device.open(CmccCrbtOrderActivity.class,
                orderIntent("600900000003", "City Lights", "Zhou Min"));
        View retry = order.findViewById(R.id.network_error);
        Device.waitFor(retry::isShown);
        // Stopped once the retry shows, before RingServer.start takes over for the retry.
        refusing.stop(0);
        assertEquals(order.getString(R.string.network_error_tip), text(order, R.id.network_error));
        // A reply with another result code is treated like a network failure: the retry text shows
        // and the present entry stays disabled.
        assertFalse(order.findViewById(R.id.present_layout).isEnabled());

        RingServer.start();
        retry.performClick();
        Device.waitFor(() -> order.findViewById(R.id.info_block).isShown());
    }

    /** The SMS-DELIVER PDU (no SMSC, UCS-2 text) a phone hands on in SMS_RECEIVED. */
    private static byte[] smsPdu(String from, String body) {
        // Field order follows the 3GPP SMS-DELIVER layout, which format "3gpp" tells the platform
        // to parse.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMSC information length 0, so no service-centre address follows.
        pdu.write(0);
        // First octet: message type SMS-DELIVER.
        pdu.write(0x04);
        // The sender length counts digits, not bytes: "10658803" gives 8.
        pdu.write(from.length());
        // Type-of-address octet of the sender.
        pdu.write(0x81);
        // An odd digit count is padded with F so the last byte is full.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Digits are packed as swapped semi-octets, the second of each pair in the high
            // nibble, so "10" becomes 0x01. The sender must be digits only: Character.digit
            // returns -1 for a plus sign, which would spoil the byte.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        // Protocol identifier 0.
        pdu.write(0);
        // Data coding scheme 0x08, UCS-2 text, which is why the body is encoded as UTF-16BE.
        pdu.write(0x08);
        // The service-centre time stamp: seven fixed bytes, the same in every message built here.
        pdu.writeBytes(new byte[] { 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 });
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user-data length counts bytes and is written as a single byte, so a body
        // must stay within 140 bytes (70 characters). The sign-in text below is 38 characters, 76
        // bytes.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    @Test
    public void aSimWithoutTheCmccEnvironmentSignsInWithTheSmsCodeBeforeOrdering() throws Exception {
        // The ranking list holds 11 rows here.
        CmccRankingActivity ranking = Device.open(CmccRankingActivity.class, new Intent(Device.app(), CmccRankingActivity.class));
        ListView list = ranking.findViewById(R.id.ring_list);
        Device.waitFor(() -> rowsShown(list, 11));
        // Ordering on a SIM without the environment opens the sign-in screen instead of the order
        // screen.
        Device.row(list, 0).findViewById(R.id.op_bttn).performClick();
        CmccLoginActivity login = (CmccLoginActivity) Device.next(ranking);
        Intent asked = login.getIntent();
        // The sign-in screen receives the tone's extras, kept so it can forward them after
        // sign-in.
        assertEquals("600900000001", asked.getStringExtra("musicId"));

        Button getCode = login.findViewById(R.id.get_passwrod);
        // Get code stays disabled until a number is typed.
        assertFalse(getCode.isEnabled());
        ((EditText) login.findViewById(R.id.login_number)).setText("13800000001");
        assertTrue(getCode.isEnabled());
        // The code is sent for the typed number, which must report success in a toast.
        getCode.performClick();
        Device.waitFor(() -> toasted(R.string.unicom_get_password_success));
        // One second into the countdown the button is disabled and its label holds a two-digit
        // count in the fifties.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().matches("Get code\\(5\\d\\)"));
        // The six-character code that the InitCmmInterface stub issued for this number.
        String code = InitCmmInterface.issuedCode("13800000001");

        EditText password = login.findViewById(R.id.login_password);
        // Changes only the sixth character, 0 to 1 and anything else to 0, so the wrong code
        // differs from the right one in a single place.
        password.setText(code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        login.findViewById(R.id.crbt_login_panel).performClick();
        Device.waitFor(() -> toasted(R.string.unicom_login_fail));
        // A failed sign-in hides the progress and starts no screen.
        assertFalse(login.findViewById(R.id.crbt_request_progress).isShown());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // A message of the service number with fewer than six characters after the colon holds no code.
        Intent notice = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { smsPdu("10658803", "China Mobile music:Hello") })
                .putExtra("format", "3gpp");
        // Cleared first, so the assert proves the broadcast wrote nothing.
        password.setText("");
        Device.app().sendBroadcast(notice);
        // Idling runs the SMS receiver on the main looper before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", password.getText().toString());

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { smsPdu("10658803", "China Mobile music sign-in code:" + code) })
                .putExtra("format", "3gpp");
        // A message from the service number with the full code after the colon fills the password
        // field.
        Device.app().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, password.getText().toString());
        login.findViewById(R.id.crbt_login_panel).performClick();
        // Signing in with the filled code starts the order screen.
        Device.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent order = shadowOf(login).getNextStartedActivity();
        assertEquals(CmccCrbtOrderActivity.class.getName(), order.getComponent().getClassName());
        // Every extra the ranking screen passed must reach the order screen unchanged.
        for (String key : new String[] { "imsi", "serverUrl", "musicId", "songName", "singerName", "from" }) {
            assertEquals(asked.getStringExtra(key), order.getStringExtra(key));
        }

        // Sixty more seconds end the countdown: the label returns to Get code and the button is
        // enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Get code", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
    }

    /**
     * Adds a contact as the contacts app does: a raw contact with a name and a phone number of that
     * type. Returns the raw contact's id.
     */
    private static long contact(String name, String number, int type) {
        ContentResolver cr = Device.app().getContentResolver();
        // An empty raw contact; its id ties the data rows below to it.
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        // With a null number the contact has only a name, and the friend list must leave it out.
        if (number != null) {
            v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, number);
            v.put(Phone.TYPE, type);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        return raw;
    }

    /**
     * The extras the present screen reads: the CMCC SIM, the tone, the friend's name and number,
     * the song, the singer and a source tag.
     */
    private static Intent presentIntent(String musicId) {
        return new Intent(Device.app(), CmccPresentCrbtActivity.class).putExtra("imsi", Device.IMSI_CMCC)
                .putExtra("musicId", musicId).putExtra("name", "Amy").putExtra("number", "13800000002")
                .putExtra("songName", "Song").putExtra("singerName", "Singer").putExtra("from", "source:10");
    }

    @Test
    public void aToneIsPresentedToAFriendWithCrbtAfterOpeningTheGiversLine() throws Exception {
        // Installs the test contacts provider before any rows are written.
        ContactsProvider.install();
        // Five contacts. Only the two mobile numbers, one written with +86 and one without, must
        // be listed; the 130 number, the home-type number and the contact with no number must not.
        contact("Bob", "+8613800000003", Phone.TYPE_MOBILE);
        contact("Amy", "13800000002", Phone.TYPE_MOBILE);
        contact("Cathy", "13000000001", Phone.TYPE_MOBILE);
        contact("Dan", "13900000009", Phone.TYPE_HOME);
        contact("Eve", null, 0);
        CmccCrbtOrderActivity order = orderScreen("600900000003", "City Lights", "Zhou Min");
        order.findViewById(R.id.present_layout).performClick();
        CmccFriendListActivity friends = (CmccFriendListActivity) Device.next(order);
        ListView list = friends.findViewById(R.id.ordered_list);
        // The list is filled asynchronously; two rows means the filter has already run.
        Device.waitFor(() -> rowsShown(list, 2));
        assertEquals(friends.getString(R.string.only_cmcc_friends), text(friends, R.id.notify_text));
        // Rows appear in name order with name and number as stored, +86 prefix included.
        assertEquals(List.of("Amy", "13800000002"), Device.texts(Device.row(list, 0)));
        assertEquals(List.of("Bob", "+8613800000003"), Device.texts(Device.row(list, 1)));

        // Bob has no ring-back tones to receive one.
        Device.row(list, 1).performClick();
        // Tapping a friend without ring-back tones shows a dialog with the present-friend message
        // and starts nothing.
        Device.waitFor(() -> Device.dialog() != null);
        assertTrue(Device.texts(Device.dialog().getWindow().getDecorView())
                .contains(friends.getString(R.string.present_friend_message)));
        Device.dialog().dismiss();
        assertNull(shadowOf(friends).peekNextStartedActivity());

        // Amy has; the giver's own line is not opened yet.
        Device.row(list, 0).performClick();
        // The giver's line is closed, so the next screen is the open-first one.
        Device.waitFor(() -> shadowOf(friends).peekNextStartedActivity() != null);
        CmccPresentOpenCrbtActivity openFirst = (CmccPresentOpenCrbtActivity) Device.next(friends);
        // The prompt ends with the 5 CNY monthly fee for opening the line.
        Device.waitFor(() -> text(openFirst, R.id.present_open_crbt_prompt).endsWith("Monthly fee: 5 CNY"));
        openFirst.findViewById(R.id.present_button).performClick();
        // Opening the line finishes this screen and goes on to the present screen.
        Device.waitFor(openFirst::isFinishing);
        assertTrue(RingServer.subscriber(Device.IMSI_CMCC).mOpened);
        CmccPresentCrbtActivity present = (CmccPresentCrbtActivity) Device.next(openFirst);
        Device.waitFor(() -> text(present, R.id.present_price).length() > 0);
        // The present screen shows the friend as name(number), the payer's own number, the
        // validity and the 3 CNY tone price.
        assertEquals(List.of("To:", "Amy(13800000002)", "City Lights", "Zhou Min", "Paid by:", "13800000001",
                "Valid until:", "2027-12-31", "Tone price:", "3 CNY", "Present"),
                Device.texts(present.findViewById(android.R.id.content)));
        present.findViewById(R.id.present_button).performClick();
        Device.waitFor(() -> toasted(R.string.present_success));
        // The server stores the present under the friend's number and the tone id, with the
        // payer's number as its value.
        assertEquals("13800000001", RingServer.subscriber("13800000002").mPresents.get("600900000003"));
        // Presenting the same tone again is refused as already existing.
        present.findViewById(R.id.present_button).performClick();
        Device.waitFor(() -> toasted(R.string.present_error_already_exist));

        CmccPresentCrbtActivity noCopyright = Device.open(CmccPresentCrbtActivity.class, presentIntent("600900000024"));
        Device.waitFor(() -> text(noCopyright, R.id.present_price).length() > 0);
        noCopyright.findViewById(R.id.present_button).performClick();
        Device.waitFor(() -> toasted(R.string.present_error_copyright));
    }

    private static Intent friendsIntent() {
        return new Intent(Device.app(), CmccFriendListActivity.class).putExtra("imsi", Device.IMSI_CMCC)
                .putExtra("musicId", "600900000003").putExtra("songName", "City Lights")
                .putExtra("singerName", "Zhou Min").putExtra("from", "source_sub:1");
    }

    @Test
    public void theFriendTappedIsTheOneOfferedThoughTheListScrolledBeforeTheReply() throws Exception {
        ContactsProvider.install();
        contact("Amy", "13800000002", Phone.TYPE_MOBILE);
        // Thirty more contacts, 13900000010 to 13900000039, so the list holds 31 rows and scrolls.
        for (int i = 10; i < 40; i++) {
            contact("Friend " + i, "139000000" + i, Phone.TYPE_MOBILE);
        }
        CmccFriendListActivity friends = Device.open(CmccFriendListActivity.class, friendsIntent());
        ListView list = friends.findViewById(R.id.ordered_list);
        Device.waitFor(() -> rowsShown(list, 31));
        Device.row(list, 0).performClick();
        // The user scrolls to the end at once; the rows now shown reuse the tapped row's view.
        list.setSelection(30);
        // Forcing measure and layout makes the ListView rebind its recycled views to the new rows
        // before the reply to the tap arrives.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        Device.waitFor(() -> shadowOf(friends).peekNextStartedActivity() != null);
        Intent openFirst = shadowOf(friends).getNextStartedActivity();
        // The open-first screen must get the friend that was tapped, not the contact whose row now
        // sits in the reused view.
        assertEquals(List.of("Amy", "13800000002"),
                List.of(openFirst.getStringExtra("name"), openFirst.getStringExtra("number")));
    }

    @Test
    public void aFriendWhoseEmailOfTheSameTypeComesFirstIsListedWithTheMobile() throws Exception {
        ContactsProvider.install();
        ContentResolver cr = Device.app().getContentResolver();
        // A contact with a name only; the e-mail and phone rows are added to it below.
        long fay = contact("Fay", null, 0);
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, fay);
        v.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        v.put(Email.ADDRESS, "fay@example.com");
        // Email.TYPE_WORK and Phone.TYPE_MOBILE share the value 2, so a type match alone would
        // also pick this e-mail row, which is inserted before the phone row.
        v.put(Email.TYPE, Email.TYPE_WORK);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, fay);
        v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, "13900000005");
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        CmccFriendListActivity friends = Device.open(CmccFriendListActivity.class, friendsIntent());
        ListView list = friends.findViewById(R.id.ordered_list);
        Device.waitFor(() -> rowsShown(list, 1));
        // The single row must show the mobile number and not the e-mail address.
        assertEquals(List.of("Fay", "13900000005"), Device.texts(Device.row(list, 0)));
    }

    @Test
    public void presentingARingOpensTheFriendListForTheChosenSim() throws Exception {
        // A ring built by hand; only the id, name and singer are set.
        RingJSONResponse ring = new RingJSONResponse();
        ring.mRingId = "600900000003";
        ring.mRingName = "City Lights";
        ring.mSingerName = "Zhou Min";
        CmccPrelistenOrderedActivity mine = Device.open(CmccPrelistenOrderedActivity.class,
                new Intent(Device.app(), CmccPrelistenOrderedActivity.class));
        // With one CMCC SIM, startPresentCrbt goes straight to the friend list for that SIM.
        new CrbtOp(mine).startPresentCrbt(ring);
        Intent friends = shadowOf(mine).getNextStartedActivity();
        assertEquals(CmccFriendListActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(List.of(Device.IMSI_CMCC, "600900000003", "City Lights", "Zhou Min"),
                List.of(friends.getStringExtra("imsi"), friends.getStringExtra("musicId"),
                        friends.getStringExtra("songName"), friends.getStringExtra("singerName")));

        // With two CMCC SIMs a chooser appears first, and the chosen slot's IMSI is passed on.
        Device.sim("dualcmcc");
        new CrbtOp(mine).startPresentCrbt(ring);
        Device.dialog().findViewById(R.id.second_item).performClick();
        friends = shadowOf(mine).getNextStartedActivity();
        assertEquals(CmccFriendListActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(Device.IMSI_CMCC_2, friends.getStringExtra("imsi"));
    }

    @Test
    public void withTheVipSwitchOnTheGiverOpensMembershipBeforePresenting() throws Exception {
        RingServer.setVipSwitch(true);
        // Opens the open-first screen directly with a price extra of 5.
        Intent intent = presentIntent("600900000003").setClass(Device.app(), CmccPresentOpenCrbtActivity.class)
                .putExtra("price", 5);
        CmccPresentOpenCrbtActivity openFirst = Device.open(CmccPresentOpenCrbtActivity.class, intent);
        // With the VIP switch on, the prompt must show the 6 CNY membership fee, not the passed
        // price.
        Device.waitFor(() -> text(openFirst, R.id.present_open_crbt_prompt).endsWith("Monthly fee: 6 CNY"));
        openFirst.findViewById(R.id.present_button).performClick();
        Device.waitFor(openFirst::isFinishing);
        // Opening here makes the giver a VIP member and goes on to the present screen.
        assertTrue(RingServer.subscriber(Device.IMSI_CMCC).mVip);
        assertEquals(CmccPresentCrbtActivity.class.getName(),
                shadowOf(openFirst).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePresentScreenStaysBlankWithoutTheToneAndPresentsWithoutASource() throws Exception {
        Intent noTone = presentIntent("600900000003");
        // Without musicId the screen fills nothing, so the recipient field stays empty.
        noTone.removeExtra("musicId");
        CmccPresentCrbtActivity blank = Device.open(CmccPresentCrbtActivity.class, noTone);
        assertEquals("", text(blank, R.id.people_be_presented));

        // The line is open, so the present goes straight through.
        RingServer.subscriber(Device.IMSI_CMCC).mOpened = true;
        Intent noSource = presentIntent("600900000003");
        // Without the from extra, presenting must still succeed.
        noSource.removeExtra("from");
        CmccPresentCrbtActivity present = Device.open(CmccPresentCrbtActivity.class, noSource);
        Device.waitFor(() -> text(present, R.id.present_price).length() > 0);
        present.findViewById(R.id.present_button).performClick();
        Device.waitFor(() -> toasted(R.string.present_success));
    }

    @Test
    public void myCrbtsListThePlayedTonesAndTheOrderedOnesOfTheChosenSim() throws Exception {
        Device.sim("dualcmcc");
        // A played tone stored as prelisten history with the cmcc remark, which the history tab
        // lists.
        DatabaseHelper.PrelistenInfo played = new DatabaseHelper.PrelistenInfo();
        played.mMusicId = "600900000002";
        played.mSongName = "Summer Rain";
        played.mSingerName = "Chen Yu";
        played.mRemark = "cmcc";
        DatabaseHelper.insertRingTone(Device.app(), played);
        // Both tones are made playable: the history row and the first ordered row are played
        // below.
        Device.playable(STREAMS + "600900000002.mp3", 30000);
        Device.playable(STREAMS + "600900000001.mp3", 30000);
        CmccPrelistenOrderedActivity mine = Device.open(CmccPrelistenOrderedActivity.class,
                new Intent(Device.app(), CmccPrelistenOrderedActivity.class));
        ListView history = mine.findViewById(R.id.prelistened_list);
        Device.waitFor(() -> rowsShown(history, 1));
        assertEquals(List.of("Summer Rain", "Chen Yu"), Device.texts(Device.row(history, 0)));
        // History is the selected tab when the screen opens.
        assertTrue(mine.findViewById(R.id.prelisten_history).isSelected());
        Device.row(history, 0).performClick();
        MediaPlayerManager media = MediaPlayerManager.getInstance(Device.app());
        Device.waitFor(media::isPlaying);

        // On two SIMs, ordering from history asks for a slot; first_item gives slot 1's IMSI and
        // the source:10 tag.
        Device.row(history, 0).findViewById(R.id.op_bttn).performClick();
        Device.dialog().findViewById(R.id.first_item).performClick();
        Intent order = shadowOf(mine).getNextStartedActivity();
        assertEquals(List.of(Device.IMSI_CMCC, "600900000002", "source:10"), List.of(order.getStringExtra("imsi"),
                order.getStringExtra("musicId"), order.getStringExtra("from")));

        // Switching to the ordered tab also asks for a slot; slot 2's box holds two tones.
        mine.findViewById(R.id.set_history).performClick();
        Device.dialog().findViewById(R.id.second_item).performClick();
        ListView ordered = mine.findViewById(R.id.ordered_list);
        Device.waitFor(() -> rowsShown(ordered, 2));
        assertTrue(mine.findViewById(R.id.set_history).isSelected());
        // The header shows slot 2's number followed by the ordered-phone-number label.
        assertEquals("13800000002" + mine.getString(R.string.ordered_phone_number), text(mine, R.id.phoneNumber));
        // An ordered row shows the name, the singer after a dash, and the validity.
        assertEquals(List.of("Morning Light", "-Lin Hai", "Valid until 2027-12-31"), Device.texts(Device.row(ordered, 0)));
        Device.row(ordered, 0).performClick();
        // Tapping an ordered row plays it and shows that row's play button.
        Device.waitFor(() -> media.isPlaying() && Device.row(ordered, 0).findViewById(R.id.play_bttn).isShown());
    }

    @Test
    public void anEmptyHistoryAndBoxPromptToOrderAndAFailedLoadOffersReload() throws Exception {
        CmccPrelistenOrderedActivity mine = Device.open(CmccPrelistenOrderedActivity.class,
                new Intent(Device.app(), CmccPrelistenOrderedActivity.class));
        // With no history, the go-to-order prompt shows the no-prelistened text.
        View prompt = mine.findViewById(R.id.layout_go_to_order);
        assertTrue(prompt.isShown());
        assertEquals(mine.getString(R.string.cmcc_no_prelistened), text(mine, R.id.promt_text));

        // The unreachable proxy again, so loading the ordered box fails.
        System.setProperty("http.proxyPort", "1");
        mine.findViewById(R.id.set_history).performClick();
        View reload = mine.findViewById(R.id.reload);
        Device.waitFor(reload::isShown);
        // A failed load shows a network toast as well as the reload button.
        assertTrue(toasted(R.string.network_exception));

        RingServer.start();
        // The server is running again, so the reload succeeds.
        reload.performClick();
        // An empty box reuses the prompt with the go-to-order text, and the list stays hidden.
        Device.waitFor(prompt::isShown);
        assertEquals(mine.getString(R.string.cmcc_prompt_go_to_order), text(mine, R.id.promt_text));
        assertFalse(mine.findViewById(R.id.ordered_list).isShown());
    }

    @Test
    public void anInitAskedForWithoutNetworkLetsTheNextOneRun() throws Exception {
        // With no network, an init is refused at once with a try-later toast.
        Device.network(false);
        CmccEnvInterfaceUtil.initCMCCEnv(Device.app(), true);
        assertTrue(toasted(R.string.initing_try_later));
        // Waits until no thread named CmccEnvInterfaceUtil is alive, so the refused attempt has
        // fully ended before the next one.
        Device.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "CmccEnvInterfaceUtil".equals(t.getName())));
        assertFalse(CmccEnvInterfaceUtil.simInitSuccess());

        // Once the network is back, the next init must not be blocked by the refused one and must
        // succeed.
        Device.network(true);
        CmccEnvInterfaceUtil.initCMCCEnv(Device.app(), true);
        Device.waitFor(CmccEnvInterfaceUtil::simInitSuccess);
    }

    @Test
    public void theBootStartsTheSimCheckThatInitialisesTheCmccEnvironment() throws Exception {
        // Every stored SIM flag is set to done first, so the check must visibly reset them.
        SharedPreferences simInfo = Device.app().getSharedPreferences("sim_info", 0);
        simInfo.edit().putString("sim_init", "true").putString("cmcc_env_init_done", "true")
                .putString("sim1_init_success", "true").commit();
        // BootReceiver answers this broadcast by starting CheckSimService.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CheckSimService.class.getName(), check.getComponent().getClassName());

        // Robolectric only records started services, so the check is built and started by hand.
        Robolectric.buildService(CheckSimService.class, check).create().startCommand(0, 1);
        // Starting the check resets all three flags to false at once.
        assertEquals(List.of("false", "false", "false"), List.of(simInfo.getString("sim_init", null),
                simInfo.getString("cmcc_env_init_done", null), simInfo.getString("sim1_init_success", null)));
        // Init begins five seconds after the start: it is not done at 4.9 seconds and is done once
        // the last 100 ms pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(CmccEnvInterfaceUtil.simInitSuccess());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Device.waitFor(CmccEnvInterfaceUtil::simInitSuccess);
        // A finished init writes sim_init back as true.
        assertEquals("true", simInfo.getString("sim_init", null));
    }
}
