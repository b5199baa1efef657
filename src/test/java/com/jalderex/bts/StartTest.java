/*
 * Walks through the app's sign-in, launcher and main tabs against the web service that
 * StandInTestBase starts, one user flow per test. Tests sign in with usernames the server answers
 * differently. They start MainActivity and wait for its refresh to fill the stores, then check
 * visible text, list adapters, observer counts or saved files. newProcess drops the singletons
 * while files stay, so tests can check what survives a restart. Stopping or replacing mServer
 * covers an unreachable service and a lapsed session. The helpers at the end fill the sign-in
 * form, find list rows and scan drawn pixels.
 */
package com.jalderex.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonSyntaxException;
import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.Goal;
import com.jalderex.bts.model.PainScale;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.stores.AuditEventStore;
import com.jalderex.bts.stores.ClientStore;
import com.jalderex.bts.stores.GroupEventStore;
import com.jalderex.bts.stores.ImageStore;
import com.jalderex.bts.stores.PainScaleStore;
import com.jalderex.bts.stores.ProviderStore;
import com.jalderex.bts.stores.RegimeStore;
import com.jalderex.bts.utils.GSONSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.WebServiceStandIn;

public class StartTest extends StandInTestBase {

    @Test
    public void aNewUserSignsInAndSeesTodaysGroups() throws Exception {
        // With no session, the launcher finishes at once and asks for LoginActivity.
        MainActivity launcher = start(new Intent(mContext, MainActivity.class));
        assertTrue(launcher.isFinishing());
        LoginActivity login = start(nextStartedActivity());

        signInOn(login, "client", "stretch");
        // A successful sign-in closes the login screen and starts the launcher.
        waitFor(login::isFinishing);
        MainActivity main = start(nextStartedActivity());

        waitFor(() -> visibleText(main).contains("Lower back"));
        assertTrue(visibleText(main).contains("Today"));
    }

    @Test
    public void aRefusedSignInShowsItsMessageAndStays() throws Exception {
        LoginActivity login = start(new Intent(mContext, LoginActivity.class));
        TextView message = (TextView) login.findViewById(R.id.sign_in_message_text_view);

        // The usernames client, blocked and lapsed each get their own refusal message.
        signInOn(login, "client", "wrong");
        waitFor(() -> message.length() > 0);
        assertEquals(mContext.getString(R.string.sign_in_wrong_credentials), message.getText().toString());

        signInOn(login, "blocked", "stretch");
        waitFor(() -> message.length() > 0);
        assertEquals(mContext.getString(R.string.sign_in_user_blocked), message.getText().toString());

        signInOn(login, "lapsed", "stretch");
        waitFor(() -> message.length() > 0);
        assertEquals(mContext.getString(R.string.sign_in_provider_blocked), message.getText().toString());

        // After every refusal the login screen stays open and starts nothing.
        assertFalse(login.isFinishing());
        assertNull(nextStartedActivity());
    }

    @Test
    public void aRestartSignsInAgainAndUploadsPendingAttempts() throws Exception {
        signIn("client");
        startMain();
        // Records an attempt at the pain scale closest to 4, with no upload yet.
        GroupEventStore.getInstance(mContext).addEvent("Right knee", 5,
                new Event(new Date(), PainScaleStore.getInstance(mContext).getClosestPainScale(4)));

        newProcess();
        // A fresh process signs in again from saved credentials and then uploads the pending
        // attempt.
        start(new Intent(mContext, MainActivity.class));

        waitFor(() -> submitted("Right knee"));
        // The ranking survives the restart through the store's file.
        assertEquals(4, GroupEventStore.getInstance(mContext).latestAttempt("Right knee").getPainScaleRanking());
        // The client record is loaded again after the restart.
        assertEquals("Alex", ClientStore.getInstance(mContext).getClient().getClientName());
    }

    @Test
    public void comingBackWithALapsedSessionSignsInAgain() throws Exception {
        signIn("client");
        MainActivity main = startMain();
        // Counts AppLogin audit events, so one new sign-in can be seen as a count of one more.
        long signIns = appLogins();

        // a new server knows no session
        mServer.stop();
        // The replacement server holds no sessions, so the app's session has lapsed.
        mServer = WebServiceStandIn.start(mContext.getString(R.string.web_service_base_url));
        // Pausing and resuming stands for leaving the app and coming back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        waitFor(() -> appLogins() == signIns + 1);
    }

    @Test
    public void withTheServiceDownTheCachedScheduleStillShows() throws Exception {
        signIn("client");
        startMain();

        newProcess();
        // The server is stopped after the restart, so only the files written by the first start
        // can fill the schedule.
        mServer.stop();
        MainActivity main = start(new Intent(mContext, MainActivity.class));

        waitFor(() -> visibleText(main).contains("Lower back"));
    }

    /**
     * Native graphics mode makes draw fill real pixels, and contains scans those pixels for graph
     * colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void progressDrawsALinePerRegionWithAttemptsAndSavesTickedGoals() throws Exception {
        signIn("client");
        GroupEventStore groupEventStore = GroupEventStore.getInstance(mContext);
        PainScale lowPain = PainScale.fromJSON(new JSONObject("{Identifier: 2, Ranking: 2}"));
        PainScale highPain = PainScale.fromJSON(new JSONObject("{Identifier: 4, Ranking: 6}"));
        // Two attempts for the back and one for the knee, so two regions have attempts.
        groupEventStore.addEvent("Lower back", 3, new Event(new Date(System.currentTimeMillis() - 86400000L), highPain));
        groupEventStore.addEvent("Lower back", 3, new Event(new Date(), lowPain));
        groupEventStore.addEvent("Right knee", 5, new Event(new Date(), lowPain));
        MainActivity main = startMain();
        // Waits for both uploads, so the progress tab sees them as submitted.
        waitFor(() -> submitted("Lower back") && submitted("Right knee"));

        // Item 1 is the progress tab, and its views exist only once the tab is shown.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> main.findViewById(R.id.progress_goal_list_view) != null);

        View graph = ((FrameLayout) main.findViewById(R.id.progress_graph_placeholder)).getChildAt(0);
        // The bitmap takes the size of the laid-out graph view.
        Bitmap picture = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(picture));
        // Two regions have attempts, so exactly two line colours appear and the third does not.
        assertTrue(contains(picture, mContext.getResources().getColor(R.color.graph_color_1)));
        assertTrue(contains(picture, mContext.getResources().getColor(R.color.graph_color_2)));
        assertFalse(contains(picture, mContext.getResources().getColor(R.color.graph_color_3)));
        assertFalse(main.findViewById(R.id.empty_goals_text_view).isShown());

        ListView goals = (ListView) main.findViewById(R.id.progress_goal_list_view);
        waitFor(() -> goals.getChildCount() == 2);
        ((CheckBox) goals.getChildAt(0).findViewById(R.id.goal_check_box)).performClick();
        // Waits until the saved regime file shows the first goal ticked and the second not.
        waitFor(() -> savedGoalCompletion().equals(Arrays.asList(true, false)));
        // the ticked row, bound again to the other goal, leaves the first goal ticked
        goals.getAdapter().getView(1, goals.getChildAt(0), goals);
        assertTrue(RegimeStore.getInstance(mContext).getRegime().getGoals().get(0).isComplete());
    }

    @Test
    public void aTabHearsTheStoresOnlyWhileItsViewIsShown() throws Exception {
        signIn("client");
        MainActivity main = startMain();
        // Shows the progress tab and then the contact tab, idling after each, so each switch
        // completes.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        // the contact tab alone is shown
        assertEquals(0, RegimeStore.getInstance(mContext).countObservers());
        assertEquals(0, GroupEventStore.getInstance(mContext).countObservers());
        assertEquals(1, ProviderStore.getInstance(mContext).countObservers());
        // Back on the schedule tab, RegimeStore has one observer again, and ProviderStore still
        // counts one.
        main.getSupportActionBar().setSelectedNavigationItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ProviderStore.getInstance(mContext).countObservers());
        assertEquals(1, RegimeStore.getInstance(mContext).countObservers());
    }

    @Test
    public void contactRowsDialWriteBrowseAndMap() throws Exception {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:01234 567890"));
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@riverside.example"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://riverside.example"));
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=51.5072,-0.1276(Riverside Physiotherapy Ltd)"));
        // Registers a handler activity for each expected intent, so each one resolves on the
        // simulated device.
        for (Intent intent : new Intent[]{dial, email, web, map}) {
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = "device.apps";
            handler.activityInfo.name = "device.apps.Handler";
            shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(intent, handler);
        }
        signIn("client");
        MainActivity main = startMain();
        main.getSupportActionBar().setSelectedNavigationItem(2);
        waitFor(() -> main.findViewById(R.id.contact_list_view) != null);
        ListView contacts = (ListView) main.findViewById(R.id.contact_list_view);

        // header, contact email, landline, web site, premise landline, mobile, web site, map, FAQ
        assertEquals(9, contacts.getAdapter().getCount());
        assertTrue(visibleText(main).contains("Riverside Physiotherapy Ltd"));
        // Positions follow the row order above: email at 1, landline at 2, web site at 3 and the
        // map at 7.
        assertTapStarts(contacts, 1, email);
        assertTapStarts(contacts, 2, dial);
        assertTapStarts(contacts, 3, web);
        assertTapStarts(contacts, 7, map);
    }

    @Test
    public void theMenuOpensTheExtraInstructionsGreetingTheClient() throws Exception {
        signIn("client");
        MainActivity main = startMain();

        shadowOf(main).clickMenuItem(R.id.action_instructions);
        ExtraInstructionsActivity instructions = start(nextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        // The greeting should name the client and count today's exercises.
        assertEquals("Hello Alex, you have 4 exercises to do today.",
                ((TextView) instructions.findViewById(R.id.greeting_text_view)).getText().toString());
        assertTrue(visibleText(instructions).contains("Warm up for five minutes"));
        instructions.findViewById(R.id.done_button).performClick();
        assertTrue(instructions.isFinishing());
    }

    @Test
    public void signingOutClearsEverythingAndShowsTheSignInScreen() throws Exception {
        signIn("client");
        MainActivity main = startMain();
        // An image is expected for identifier 1001, either already stored or fetchable, before
        // signing out.
        assertTrue(ImageStore.getInstance(mContext).hasImage(1001) || ImageStore.getInstance(mContext).getImage(1001) != null);

        shadowOf(main).clickMenuItem(R.id.action_sign_out);

        // Signing out should clear credentials, every store, the audit events and the stored
        // image. Then it finishes and returns to LoginActivity.
        assertFalse(AuthenticationController.getInstance(mContext).hasCachedCredentials());
        assertFalse(ClientStore.getInstance(mContext).isLoaded());
        assertFalse(RegimeStore.getInstance(mContext).isLoaded());
        assertFalse(ProviderStore.getInstance(mContext).isLoaded());
        assertFalse(PainScaleStore.getInstance(mContext).isLoaded());
        assertFalse(GroupEventStore.getInstance(mContext).isLoaded());
        assertTrue(AuditEventStore.getInstance(mContext).getCurrentEvents().isEmpty());
        assertFalse(ImageStore.getInstance(mContext).hasImage(1001));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAuditPublisherSendsStoredEventsSigningInAgainWhenNeeded() throws Exception {
        signIn("client");
        startMain();
        // Starting the app has stored audit events waiting to be sent.
        assertFalse(AuditEventStore.getInstance(mContext).getCurrentEvents().isEmpty());

        // a new server knows no session, so the first upload fails and the next signs in again
        mServer.stop();
        mServer = WebServiceStandIn.start(mContext.getString(R.string.web_service_base_url));
        waitFor(() -> {
            // Advances the main looper's clock ten seconds each round, so work the app has posted
            // with a delay runs without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return AuditEventStore.getInstance(mContext).getCurrentEvents().isEmpty();
        });
    }

    @Test
    public void theUpcomingButtonExpandsAndCollapsesTheFutureGroups() throws Exception {
        signIn("client");
        MainActivity main = startMain();
        ListView schedule = (ListView) main.findViewById(R.id.exercise_list_view);
        // greeting, two groups today, the button
        assertEquals(4, schedule.getAdapter().getCount());

        // The button row sits at position 3, after the greeting and today's two groups.
        Button button = upcomingButton(schedule);
        assertTrue(button.getText().toString().startsWith("Upcoming: Tomorrow"));
        button.performClick();
        // the next two days hold five groups
        assertEquals(9, schedule.getAdapter().getCount());
        // The button is fetched again from the adapter, because the list has changed, and a second
        // click collapses it back to four rows.
        upcomingButton(schedule).performClick();
        assertEquals(4, schedule.getAdapter().getCount());
    }

    @Test
    public void anEndedRegimeShowsTheCompletionText() throws Exception {
        // The finished user's regime has ended, so the schedule shows one row with the completion
        // text.
        signIn("finished");
        MainActivity main = startMain();

        waitFor(() -> visibleText(main).contains("Congratulations!"));
        assertEquals(1, ((ListView) main.findViewById(R.id.exercise_list_view)).getAdapter().getCount());
    }

    /** The goals' completion in the regime that the store saved, empty while it is being written. */
    private List<Boolean> savedGoalCompletion() {
        // A missing file gives an empty list.
        List<Boolean> completion = new ArrayList<>();
        try {
            Regime saved = GSONSupport.fromFile(mContext, "regime.json", Regime.class);
            for (Goal goal : saved == null ? new ArrayList<Goal>() : saved.getGoals()) {
                completion.add(goal.isComplete());
            }
        } catch (JsonSyntaxException partlyWritten) {
            completion.clear();
        }
        return completion;
    }

    private long appLogins() {
        // Only AppLogin events count, so other audit events don't affect the comparison.
        return AuditEventStore.getInstance(mContext).getCurrentEvents().stream()
                .filter(event -> event.getType().equals("AppLogin")).count();
    }

    private boolean submitted(String bodyRegionName) {
        Event latest = GroupEventStore.getInstance(mContext).latestAttempt(bodyRegionName);
        // latestAttempt can be null for a region with no attempts, so null counts as not
        // submitted.
        return latest != null && latest.isSubmitted();
    }

    private static void signInOn(LoginActivity login, String username, String password) {
        ((TextView) login.findViewById(R.id.sign_in_message_text_view)).setText(null);
        ((EditText) login.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    private static Button upcomingButton(ListView schedule) {
        // Builds a fresh view for row 3, the upcoming button row, and does not use a child on
        // screen.
        return (Button) schedule.getAdapter().getView(3, null, schedule).findViewById(R.id.future_scheduled_groups_button);
    }

    private static void assertTapStarts(ListView list, int position, Intent expected) {
        // The position doubles as the row id. Only the started intent's action and data are
        // compared.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = nextStartedActivity();
        assertEquals(expected.getAction(), started.getAction());
        assertEquals(expected.getData(), started.getData());
    }

    /**
     * Needs one pixel that matches the colour exactly, alpha included. Blended edge pixels don't
     * count.
     */
    private static boolean contains(Bitmap picture, int colour) {
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                if (picture.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
