/*
 * Drives a scheduled group from the schedule to a recorded attempt, against the web service that
 * StandInTestBase starts. The test opens today's first group, pages through its exercises and sets
 * the pain bar, then checks the audit events, the feedback dialog and the uploaded attempt. Other
 * tests play an exercise video through Robolectric's shadow media player, including the sign-in a
 * fresh process needs first. The last test follows reminder alarms to their notifications and
 * groups, and back again after a boot. newProcess drops the app's singletons while their files
 * stay, which stands for a restart.
 */
package com.jalderex.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jalderex.bts.model.AuditEvent;
import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.PainScale;
import com.jalderex.bts.stores.AuditEventStore;
import com.jalderex.bts.stores.GroupEventStore;
import com.jalderex.bts.stores.RegimeStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class GroupTest extends StandInTestBase {

    @Test
    public void doingTodaysGroupRecordsItsAttemptAndGivesFeedback() throws Exception {
        // yesterday's attempt was easier, so today's harder one is a worsening trend
        signIn("client");
        GroupEventStore groupEventStore = GroupEventStore.getInstance(mContext);
        // Seeds an attempt one day old with ranking 2. The attempt recorded below at ranking 8 is
        // higher, so the trend is Worsening.
        groupEventStore.addEvent("Lower back", 3, new Event(new Date(System.currentTimeMillis() - 86400000L),
                PainScale.fromJSON(new JSONObject("{Identifier: 2, Ranking: 2}"))));
        MainActivity main = startMain();
        // Waits until the launcher's refresh has uploaded the seeded attempt, before the group
        // screen adds a newer one.
        waitFor(() -> groupEventStore.latestAttempt("Lower back").isSubmitted());

        ScheduledGroupActivity group = openFirstGroupOf(main);
        ViewPager pager = (ViewPager) group.findViewById(R.id.scheduled_group_view_pager);
        // two exercises, then the pain scale
        assertEquals(3, pager.getAdapter().getCount());
        // The looper is idled after each page change so that the pager's callbacks run, and with
        // them the audit logging.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the first page logs its end, and that context carries further values after the
        // first two, so only the prefix is matched.
        assertTrue(auditEvents().containsAll(Arrays.asList("ExerciseStart [7, 101]", "ExerciseStart [7, 102]")));
        assertTrue(auditEvents().stream().anyMatch(event -> event.startsWith("ExerciseEnd [7, 101, ")));

        // the bar starts at the last attempt and snaps to a defined ranking, the lower one on a tie
        SeekBar seekBar = (SeekBar) group.findViewById(R.id.attempt_seek_bar);
        // The bar starts at the seeded attempt's ranking of 2.
        assertEquals(2, seekBar.getProgress());
        // A progress of 7 lies midway between the rankings 6 and 8, so the tie goes to the lower
        // one.
        release(seekBar, 7);
        assertEquals(6, seekBar.getProgress());
        // A progress of 8 is a ranking itself and stays, so the attempt is recorded at 8.
        release(seekBar, 8);
        group.findViewById(R.id.record_attempt_button).performClick();

        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        // Ranking 8 after 2 is worsening, so the message must come from the negative phrases.
        assertTrue(Arrays.asList(mContext.getResources().getStringArray(R.array.trend_negative_phrases))
                .contains(shadowOf(feedback).getMessage().toString()));
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click work finish, so the screen is finishing by the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(group.isFinishing());

        // The ranking check keeps the seeded attempt, which is already submitted, from ending the
        // wait too early.
        waitFor(() -> groupEventStore.latestAttempt("Lower back").isSubmitted()
                && groupEventStore.latestAttempt("Lower back").getPainScaleRanking() == 8);
        // The region is taken from the regime's first scheduled group, whose events should now be
        // the seeded attempt and the new one.
        assertEquals(2, groupEventStore.findGroupEvent(RegimeStore.getInstance(mContext).getRegime()
                .getScheduledGroups().get(0).getGroup().getBodyRegion()).getEvents().size());
        // waitFor keeps idling the main looper until the still-open launcher shows the group as
        // complete.
        waitFor(() -> visibleText(main).contains("Complete!"));
    }

    @Test
    public void theVideoButtonPlaysTheVideoAfterSigningInAgainAndShowsAnErrorWhenTheRetryFails() throws Exception {
        signIn("client");
        // The video button sits on the first exercise's page. Its fragment is found by the tag
        // that FragmentPagerAdapter gives page 0.
        ScheduledGroupActivity group = openFirstGroupOf(startMain());

        // the first page shows the first exercise
        group.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.scheduled_group_view_pager + ":0")
                .getView().findViewById(R.id.exercise_video_image_button).performClick();
        // The button starts VideoActivity with the exercise's video identifier and logs the view.
        Intent video = nextStartedActivity();
        assertEquals(501, video.getIntExtra(VideoActivity.EXTRA_VIDEO_IDENTIFIER, 0));
        assertTrue(auditEvents().contains("VideoViewed [101]"));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every shadow player is recorded as it is created, so the test can drive the player the
        // activity builds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // a call that a real player refuses in its state throws, as it would on a device
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        // Registers the URL the app forms from video_base_url, the identifier and .mp4, with a
        // length of 60 seconds and no preparation delay, so the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext.getString(R.string.video_base_url) + "501.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // a new process has no session yet
        newProcess();
        // The fresh process has no session, so the player is expected to sign in again before it
        // starts.
        VideoActivity player = start(video);
        waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(AuthenticationController.getInstance(mContext).isAuthenticated());

        // The first IO error brings no error dialog; the test expects a retry instead.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.getSupportFragmentManager().findFragmentByTag(VideoActivity.VideoErrorDialogFragment.class.getName()));
        // The retry's error is the second one, and now the error dialog fragment appears.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag(VideoActivity.VideoErrorDialogFragment.class.getName()));
        assertEquals(mContext.getString(R.string.video_error_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theVideoDrawsOnItsSurfaceAndPlaysAgainOnReturnButNotWhileLeft() throws Exception {
        signIn("client");
        // The intent is built directly, so this test doesn't go through the schedule.
        Intent video = new Intent(mContext, VideoActivity.class).putExtra(VideoActivity.EXTRA_VIDEO_IDENTIFIER, 501);
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps the real MediaPlayer objects, so the test can read their state and their private
        // fields.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext.getString(R.string.video_base_url) + "501.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTasks queue on a paused executor, so the test decides when the background sign-in
        // runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        // the surface comes up while the lapsed session is signed in again
        newProcess();
        // The activity is only created here, so the surface can arrive before the sign-in
        // finishes.
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, video).create();
        ShadowSurfaceView.FakeSurfaceHolder surface =
                shadowOf((SurfaceView) screen.get().findViewById(R.id.video_surface_view)).getFakeSurfaceHolder();
        // Calls every registered callback as the system would when the surface appears.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        // The queued sign-in runs only now, after the surface already exists.
        background.runAll();
        screen.start().postCreate(null).resume().visible();
        waitFor(() -> players.size() == 1 && playing(players.get(0)));
        // MediaPlayer.setDisplay keeps the holder in mSurfaceHolder, so this shows the player
        // draws on the created surface.
        assertSame(surface, ReflectionHelpers.getField(players.get(0), "mSurfaceHolder"));

        // leaving releases the player; coming back plays again
        screen.pause().stop();
        screen.restart().resume();
        waitFor(() -> players.size() == 2 && playing(players.get(1)));

        // left while signing in: nothing plays until it is back
        newProcess();
        ActivityController<VideoActivity> left = Robolectric.buildActivity(VideoActivity.class, video).create();
        // The activity leaves before its sign-in has run, so the sign-in finishes while nothing is
        // shown.
        left.start().resume().pause().stop();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // No player was created while the screen was away.
        assertEquals(2, players.size());
        left.restart().resume();
        // Runs any background work that the return queued, and then a third player is expected to
        // play.
        background.runAll();
        waitFor(() -> players.size() == 3 && playing(players.get(2)));
    }

    @Test
    public void remindersOpenTheirGroupsAndABootSchedulesThemAgain() throws Exception {
        signIn("client");
        // Starting the launcher schedules the reminder alarms.
        startMain();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(AlarmManager.class));
        // One alarm is expected per date in the regime's grouping of scheduled groups from today.
        int expected = RegimeStore.getInstance(mContext).getRegime().getScheduledGroupsGroupedByDate(new Date()).size();
        assertTrue(expected > 0);
        assertEquals(expected, alarms.getScheduledAlarms().size());

        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The alarm intent's data names the groups it is for, in its scheme-specific part.
        String alarmGroups = shadowOf(first.operation).getSavedIntent().getData().getSchemeSpecificPart();
        alarms.fireAlarm(first);
        // Idling runs the alarm's receiver, which posts the notification.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The text lists region names, and any after the first are joined by a comma and a space.
        assertTrue(shadowOf(notification).getContentText().toString().matches("(Lower back|Right knee)(, .*)?"));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        UUID[] groups = (UUID[]) open.getSerializableExtra(ScheduledGroupActivity.EXTRA_SCHEDULED_GROUP_IDENTIFIERS);
        // The notification opens the same groups the alarm named, in the same order.
        assertEquals(alarmGroups, TextUtils.join(",", groups));
        // with no earlier attempt there is no trend, and far from the end no feedback: Done closes
        ScheduledGroupActivity opened = start(open);
        ViewPager pager = (ViewPager) opened.findViewById(R.id.scheduled_group_view_pager);
        // The last page holds the pain scale and the record button.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        opened.findViewById(R.id.record_attempt_button).performClick();
        assertTrue(opened.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the regime that Done saves in the background is written before the process ends
        finishBackgroundTasks();
        // Clears the alarms, so that only the boot broadcast can bring them back.
        AlarmController.removeScheduledAlarms(mContext, RegimeStore.getInstance(mContext).getRegime());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A fresh process makes the boot receiver read the regime back from its saved file.
        newProcess();
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot gives back the same number of alarms that the first start made.
        assertEquals(expected, alarms.getScheduledAlarms().size());
    }

    private static boolean playing(MediaPlayer player) {
        return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** Taps the first of today's groups on the schedule and opens the screen it asks for. */
    private ScheduledGroupActivity openFirstGroupOf(MainActivity main) throws Exception {
        ListView schedule = (ListView) main.findViewById(R.id.exercise_list_view);
        // Position 1 is the first group, because the greeting row takes position 0. The row's
        // position doubles as its id.
        schedule.performItemClick(schedule.getAdapter().getView(1, null, schedule), 1, 1);
        // Builds the activity the click asked for, since Robolectric only records the intent.
        ScheduledGroupActivity group = start(nextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        return group;
    }

    /**
     * setProgress alone does not report a lifted finger, so the listener's onStopTrackingTouch is
     * called directly, and the snapping to a ranking happens there.
     */
    private static void release(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    /**
     * Each event becomes its type, a space and its context, so tests can match events as plain
     * strings.
     */
    private List<String> auditEvents() {
        List<String> events = new ArrayList<>();
        for (AuditEvent event : AuditEventStore.getInstance(mContext).getCurrentEvents()) {
            events.add(event.getType() + " " + event.getContext());
        }
        return events;
    }
}
