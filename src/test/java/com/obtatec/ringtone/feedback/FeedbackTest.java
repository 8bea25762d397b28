/*
 * Robolectric tests of the feedback conversation, reached through the app's own screens: the main
 * screen, the about screen, then its user_question entry. Developer replies are seeded with
 * Conversation.addDevReplyForTest. Results are read from the reply list, the stored Conversation,
 * and the shadows of the activity and the notification manager. Device.waitFor is used wherever
 * views or notifications can appear later.
 */
package com.obtatec.ringtone.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec.ringtone.Device;
import com.obtatec.ringtone.R;
import com.umeng.fb.model.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Clicks through the route a user takes; each hop gives Device.next the activity whose click
     * started the next screen.
     */
    private static Activity openConversation() throws Exception {
        Activity main = Device.launchAfterConsent("cmcc");
        main.findViewById(R.id.about_button).performClick();
        Activity about = Device.next(main);
        about.findViewById(R.id.user_question).performClick();
        return Device.next(about);
    }

    /** The bubble of a reply row on screen, counted from the first reply. */
    private static TextView bubble(ListView list, int row) {
        // getChildAt counts laid-out child views with the headers first, so with one header, reply
        // row 0 is child 1; rows not yet laid out do not exist, hence the callers' waits.
        return (TextView) list.getChildAt(list.getHeaderViewsCount() + row).findViewById(R.id.umeng_fb_reply_content);
    }

    private static boolean alignedRight(TextView bubble) {
        // getRule gives 0 for an unset rule and RelativeLayout.TRUE (-1) for a set one, so a
        // nonzero value means the bubble is pinned right, which these tests expect for the user's
        // own replies.
        return ((RelativeLayout.LayoutParams) bubble.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0;
    }

    @Test
    public void theUserWritesUnderTheDevelopersReplyAndMonitoringRestarts() throws Exception {
        Conversation.addDevReplyForTest(Device.app(), "Which phone do you use?");
        Activity conversation = openConversation();
        final ListView list = (ListView) conversation.findViewById(R.id.umeng_fb_reply_list);
        // Waits on child views rather than the adapter count, because rows exist only once the
        // list has laid them out.
        Device.waitFor(() -> list.getChildCount() == list.getHeaderViewsCount() + 1);
        assertEquals("Which phone do you use?", bubble(list, 0).getText().toString());
        assertFalse(alignedRight(bubble(list, 0)));

        TextView edit = (TextView) conversation.findViewById(R.id.umeng_fb_reply_content);
        View send = conversation.findViewById(R.id.umeng_fb_send);
        assertFalse(send.isEnabled());
        edit.setText("A tablet");
        assertTrue(send.isEnabled());
        send.performClick();
        // getCount is the adapter's count, headers included, and it already holds the new reply
        // right after the click, before its row is laid out.
        assertEquals(list.getHeaderViewsCount() + 2, list.getCount());
        Device.waitFor(() -> list.getChildCount() == list.getHeaderViewsCount() + 2);
        // The expected text ends in a space, and the match is exact.
        assertEquals("A tablet ", bubble(list, 1).getText().toString());
        assertTrue(alignedRight(bubble(list, 1)));
        View row = list.getChildAt(list.getHeaderViewsCount() + 1);
        assertTrue(((TextView) row.findViewById(R.id.umeng_fb_reply_date)).getText().length() > 0);
        assertEquals("", edit.getText().toString());
        // getNextStartedService pops the earliest unread service start of the run, so
        // MonitorService must be the first service started.
        assertEquals(MonitorService.class.getName(),
                shadowOf(conversation).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aBlankReplyIsNotSent() throws Exception {
        Activity conversation = openConversation();
        ((TextView) conversation.findViewById(R.id.umeng_fb_reply_content)).setText("   ");
        conversation.findViewById(R.id.umeng_fb_send).performClick();
        // Runs pending main-looper tasks so that a toast posted, rather than shown at once, is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Device.app().getString(R.string.umeng_empty_content), ShadowToast.getTextOfLatestToast());
        // A fresh Conversation reads the stored replies, proving the whitespace-only text was
        // never saved, not just refused on screen.
        assertTrue(new Conversation(Device.app()).getReplyList().isEmpty());
    }

    @Test
    public void developerRepliesArrivingElsewhereRaiseANotificationOpeningTheConversation() throws Exception {
        // Two replies are seeded and no conversation screen is opened; the notification must show
        // the later reply's text.
        Conversation.addDevReplyForTest(Device.app(), "Thanks for writing");
        Conversation.addDevReplyForTest(Device.app(), "It is fixed in 1.1");
        Device.launchAfterConsent("cmcc");
        final NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(Device.app().getString(R.string.umeng_feedback_notify_title), shadowOf(n).getContentTitle());
        assertEquals("It is fixed in 1.1", shadowOf(n).getContentText());
        assertEquals(R.drawable.app_crbt, n.getSmallIcon().getResId());
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void developerRepliesStillRaiseANotificationAfterTheConversationWasTurnedAndLeft() throws Exception {
        Activity main = Device.launchAfterConsent("cmcc");
        main.findViewById(R.id.about_button).performClick();
        Activity about = Device.next(main);
        about.findViewById(R.id.user_question).performClick();
        // Built through an ActivityController instead of Device.next so the test can recreate and
        // destroy the activity itself.
        ActivityController<ConversationActivity> conversation = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().visible();
        ((TextView) conversation.get().findViewById(R.id.umeng_fb_reply_content)).setText("Hello");
        conversation.get().findViewById(R.id.umeng_fb_send).performClick();
        // Kept for later: Robolectric only records started services, so the test starts
        // MonitorService with this intent itself.
        Intent monitor = shadowOf(conversation.get()).getNextStartedService();
        // A configuration change such as turning the phone, then a full exit, so any notification
        // that follows must come from the service.
        conversation.recreate();
        conversation.get().finish();
        conversation.pause().stop().destroy();

        Conversation.addDevReplyForTest(Device.app(), "Thanks for writing");
        Robolectric.buildService(MonitorService.class, monitor).create().startCommand(0, 1);
        // Advances the paused main looper by one minute, running any tasks the service posted with
        // delays up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        final NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("Thanks for writing", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void theContactIsSavedAndPrefilledButABlankOneIsNot() throws Exception {
        Activity conversation = openConversation();
        conversation.findViewById(R.id.umeng_fb_conversation_contact_entry).performClick();
        Activity contact = Device.next(conversation);
        ((TextView) contact.findViewById(R.id.umeng_fb_contact_info)).setText("13800138000");
        contact.findViewById(R.id.umeng_fb_save).performClick();
        assertTrue(contact.isFinishing());

        conversation.findViewById(R.id.umeng_fb_conversation_contact_entry).performClick();
        contact = Device.next(conversation);
        TextView info = (TextView) contact.findViewById(R.id.umeng_fb_contact_info);
        assertEquals("13800138000", info.getText().toString());
        // A blank contact is saved next; the third opening still shows the first number.
        info.setText(" ");
        contact.findViewById(R.id.umeng_fb_save).performClick();

        conversation.findViewById(R.id.umeng_fb_conversation_contact_entry).performClick();
        contact = Device.next(conversation);
        assertEquals("13800138000", ((TextView) contact.findViewById(R.id.umeng_fb_contact_info)).getText().toString());
    }
}
