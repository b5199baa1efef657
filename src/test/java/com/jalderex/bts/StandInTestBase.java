package com.jalderex.bts;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;

import com.jalderex.bts.start.StartApp;
import com.jalderex.bts.stores.AuditEventStore;
import com.jalderex.bts.stores.ClientStore;
import com.jalderex.bts.stores.GroupEventStore;
import com.jalderex.bts.stores.ImageStore;
import com.jalderex.bts.stores.PainScaleStore;
import com.jalderex.bts.stores.ProviderStore;
import com.jalderex.bts.stores.RegimeStore;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServiceStandIn;

/**
 * Runs the app under Robolectric against the web service stand-in, started at the port that the
 * app's base URL names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    protected Context mContext;
    protected WebServiceStandIn mServer;

    @Before
    public void startStandIn() throws Exception {
        newProcess();
        mContext = RuntimeEnvironment.getApplication();
        mServer = WebServiceStandIn.start(mContext.getString(R.string.web_service_base_url));
    }

    @After
    public void stopStandIn() {
        mServer.stop();
    }

    /**
     * Forgets the app's singletons as a new process would; its files stay.
     */
    protected static void newProcess() throws Exception {
        Class<?>[] singletons = {StretchWebService.class, AuthenticationController.class, AuditEventPublisher.class,
                AuditEventStore.class, ClientStore.class, GroupEventStore.class, ImageStore.class,
                PainScaleStore.class, ProviderStore.class, RegimeStore.class};
        for (Class<?> singleton : singletons) {
            Field field = singleton.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Runs the main looper, where background tasks deliver their results, until the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Background tasks run one after another, so once an empty one has run, those started before it
     * have too; their results are then delivered on the main looper.
     */
    protected static void finishBackgroundTasks() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                return null;
            }
        }.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void signIn(String username) {
        assertTrue(AuthenticationController.getInstance(mContext).authenticate(username, "stretch").isAuthenticated());
    }

    /**
     * Starts an activity from an intent as the system would: a finished activity goes no further.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends ActionBarActivity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /**
     * Starts the launcher, signed in, and waits for its refresh to fill the stores.
     */
    protected MainActivity startMain() throws Exception {
        MainActivity activity = start(new Intent(mContext, MainActivity.class));
        waitFor(() -> RegimeStore.getInstance(mContext).isLoaded() && ProviderStore.getInstance(mContext).isLoaded()
                && PainScaleStore.getInstance(mContext).isLoaded() && GroupEventStore.getInstance(mContext).isLoaded());
        return activity;
    }

    protected static String visibleText(android.app.Activity activity) {
        return StartApp.visibleText(activity.getWindow().getDecorView());
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
