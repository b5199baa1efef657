/*
 * Runs AuthenticationController, the regime, provider, pain-scale, image and group-event stores,
 * and GroupEventUploader against the server held in mServer, using mContext and the base class's
 * sign-in, waiting and process helpers. Each test signs in first, then starts loads or uploads and
 * asserts on what the app reads back. The sign-in tests also check the audit events taken from
 * AuditEventStore. auditEvents reduces those events to a set of "type success" strings, so order
 * and repeats are not checked.
 */
package com.jalderex.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalderex.bts.model.AuditEvent;
import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.Provider;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.stores.AuditEventStore;
import com.jalderex.bts.stores.GroupEventStore;
import com.jalderex.bts.stores.ImageStore;
import com.jalderex.bts.stores.PainScaleStore;
import com.jalderex.bts.stores.ProviderStore;
import com.jalderex.bts.stores.RegimeStore;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class WebServiceTest extends StandInTestBase {

    @Test
    public void signInCachesOnlyGoodCredentialsAndAuditsEachAttempt() throws Exception {
        AuthenticationController controller = AuthenticationController.getInstance(mContext);

        // A refused sign-in must leave nothing cached. It is checked before the good sign-in, so
        // the cache seen later can only come from the good one.
        assertFalse(controller.authenticate("client", "wrong").isAuthenticated());
        assertFalse(controller.hasCachedCredentials());

        AuthenticationResponse response = controller.authenticate("client", "stretch");
        assertTrue(response.isAuthenticated());
        assertEquals("Alex", response.getClient().getClientName());
        // The set holds one entry for the refused attempt and one for the accepted one.
        assertEquals(new HashSet<>(Arrays.asList("AppLogin false", "AppLogin true")), auditEvents());

        // hasCachedCredentials is asked again through getInstance after newProcess, so the cache
        // must hold across that call.
        newProcess();
        assertTrue(AuthenticationController.getInstance(mContext).hasCachedCredentials());
    }

    @Test
    public void aBlockedUserIsRefusedWithItsAuditEvent() {
        // "stretch" is the password that succeeds for "client", so the refusal here has to come
        // from the blocked flag and not from a wrong password.
        AuthenticationResponse response = AuthenticationController.getInstance(mContext).authenticate("blocked", "stretch");

        assertFalse(response.isAuthenticated());
        assertTrue(response.isUserBlocked());
        // A blocked user gives two unsuccessful events, the login and UserBlocked.
        assertEquals(new HashSet<>(Arrays.asList("AppLogin false", "UserBlocked false")), auditEvents());
    }

    @Test
    public void storesReloadAndTellWhenTheyNeedUpdating() throws Exception {
        signIn("client");
        RegimeStore regimeStore = RegimeStore.getInstance(mContext);
        ProviderStore providerStore = ProviderStore.getInstance(mContext);
        PainScaleStore painScaleStore = PainScaleStore.getInstance(mContext);
        // The three loads run without blocking, which is why waitFor polls all three isLoaded
        // flags before any getter is read. The regime store takes a null callback and the provider
        // store an empty one.
        regimeStore.reload(null);
        providerStore.reload(provider -> { });
        painScaleStore.reload();
        waitFor(() -> regimeStore.isLoaded() && providerStore.isLoaded() && painScaleStore.isLoaded());

        Regime regime = regimeStore.getRegime();
        assertEquals(7, regime.getRegimeIdentifier());
        assertEquals(10, regime.getScheduledGroups().size());
        assertEquals(2, regime.getGoals().size());
        Provider provider = providerStore.getProvider();
        assertEquals("Riverside Physiotherapy Ltd", provider.getLegalName());
        assertEquals("Sam Patel", provider.getConsultant().getFullName());
        assertEquals(6, painScaleStore.getPainScales().length);
        assertEquals(0, painScaleStore.getMinimum().getRanking());
        assertEquals(10, painScaleStore.getMaximum().getRanking());

        Date before = new Date(regime.getLastUpdate().getTime() - 1000);
        Date after = new Date(regime.getLastUpdate().getTime() + 1000);
        // With the same identifier 7 and a date one second before the held lastUpdate, no update
        // is needed. Identifier 8 needs one even with the older date, and identifier 7 with a date
        // one second later also needs one.
        assertFalse(regimeStore.needsUpdate(7, before));
        assertTrue(regimeStore.needsUpdate(8, before));
        assertTrue(regimeStore.needsUpdate(7, after));

        // A null date gives false, so having no known date does not by itself force an update.
        assertFalse(providerStore.needsUpdate(null));
        assertFalse(providerStore.needsUpdate(new Date(provider.getLastUpdate().getTime() - 1000)));
        assertTrue(providerStore.needsUpdate(new Date(provider.getLastUpdate().getTime() + 1000)));

        // 3 lies between 2 and 4: the lower one wins
        assertEquals(2, painScaleStore.getClosestPainScale(3).getRanking());
        // An exact ranking such as 8 returns itself, and 12, above the top ranking 10, gives 10.
        assertEquals(8, painScaleStore.getClosestPainScale(8).getRanking());
        assertEquals(10, painScaleStore.getClosestPainScale(12).getRanking());

        // an empty list keeps the scales already held
        ((JSONObject) ReflectionHelpers.getField(mServer, "mPainScales")).put("PainScales", new JSONArray());
        painScaleStore.reload();
        // finishBackgroundTasks is used here, not waitFor, because isLoaded is already true from
        // the first load and would pass at once.
        finishBackgroundTasks();
        assertEquals(6, painScaleStore.getPainScales().length);
    }

    @Test
    public void anImageIsFetchedOnceThenServedFromItsFile() throws Exception {
        signIn("client");
        assertNotNull(ImageStore.getInstance(mContext).getImage(1001));

        // With the server stopped, the image can no longer come from it.
        mServer.stop();
        assertTrue(ImageStore.getInstance(mContext).hasImage(1001));
        // A new ImageStore, not the singleton, still returns the image, so the result cannot rest
        // on the singleton's memory.
        assertNotNull(new ImageStore(mContext).getImage(1001));
    }

    @Test
    public void anAttemptIsUploadedThenReadBack() throws Exception {
        signIn("client");
        RegimeStore.getInstance(mContext).reload(null);
        PainScaleStore.getInstance(mContext).reload();
        // The regime and pain scales must be loaded first, since the event is built from
        // getClosestPainScale(6).
        waitFor(() -> RegimeStore.getInstance(mContext).isLoaded() && PainScaleStore.getInstance(mContext).isLoaded());

        GroupEventStore store = GroupEventStore.getInstance(mContext);
        store.addEvent("Lower back", 3, new Event(new Date(), PainScaleStore.getInstance(mContext).getClosestPainScale(6)));
        // The event is only stored locally here, so it is not yet submitted.
        assertFalse(store.latestAttempt("Lower back").isSubmitted());

        new GroupEventUploader().attemptSync(mContext);
        // The null check keeps waitFor from throwing if latestAttempt has nothing for the region
        // at the moment it polls.
        waitFor(() -> store.latestAttempt("Lower back") != null && store.latestAttempt("Lower back").isSubmitted());
        assertEquals(6, store.latestAttempt("Lower back").getPainScaleRanking());
        // The upload and read-back leave exactly one group event.
        assertEquals(1, store.getGroupEvents().size());
    }

    private Set<String> auditEvents() {
        Set<String> events = new HashSet<>();
        for (AuditEvent event : AuditEventStore.getInstance(mContext).getCurrentEvents()) {
            events.add(event.getType() + " " + event.isSuccessful());
        }
        return events;
    }
}
