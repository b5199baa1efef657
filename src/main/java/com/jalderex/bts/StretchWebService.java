/*
 * Gives the app one shared client for the provider's web service. Its public methods build JSON
 * bodies or read JSON answers and map them to model objects. Every request goes through getAnswer,
 * post or loadImage, each of which calls report from a finally block, so observers hear about
 * failures that throw as well. getAnswer turns a missing answer into an IOException. post returns
 * null instead, and each caller handles that differently: authenticate makes an error response
 * from it, submitEvent throws, and submitAuditEvent returns false.
 */
package com.jalderex.bts;

import android.content.Context;

import com.jalderex.bts.model.AmbientContext;
import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.GroupEvent;
import com.jalderex.bts.model.PainScale;
import com.jalderex.bts.model.Provider;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.utils.JSONSupport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider's web service, spoken to in JSON through JSONWebClient; the session cookie it sets
 * on authentication is kept by the client's cookie handler. After each request the observers are
 * told whether it succeeded.
 */
public class StretchWebService extends Observable {

    /**
     * Created by the first getInstance call and then shared for the life of the process.
     */
    private static StretchWebService sInstance;

    private JSONWebClient mClient;
    /**
     * The package's versionCode, read once in the constructor and sent with every authentication.
     */
    private int mAppVersion;

    /**
     * The argument that observers receive after each request.
     */
    public static class WebServiceObservation {
        private boolean mSuccessful;

        private WebServiceObservation(boolean successful) {
            mSuccessful = successful;
        }

        public boolean wasSuccessful() {
            return mSuccessful;
        }
    }

    private StretchWebService(Context context) {
        try {
            mClient = new JSONWebClient(context.getString(R.string.web_service_base_url));
            mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            // Neither the client's declared exceptions nor a missing own package can occur.
            throw new IllegalStateException(ex);
        }
    }

    public static StretchWebService getInstance(Context context) {
        if (sInstance == null) {
            // The first caller's context supplies the base URL and version, and contexts passed to
            // later calls are not used.
            sInstance = new StretchWebService(context);
        }

        return sInstance;
    }

    /**
     * The app sends its version so that the service can tell an obsolete app to upgrade.
     */
    public AuthenticationResponse authenticate(AuthenticationRequest request) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("Username", request.getUsername())
                .put("Password", request.getPassword())
                .put("ManualAttempt", request.isManualAttempt())
                .put("AppVersion", mAppVersion);
        JSONObject json = post("Authenticate", body);
        // A missing answer becomes an error response rather than an exception, so sign-in callers
        // always receive a response object.
        return json == null ? AuthenticationResponse.error() : AuthenticationResponse.fromJSON(json);
    }

    public AmbientContext checkAuthenticated() throws IOException, JSONException {
        JSONObject json = getAnswer("CheckAuthenticated");
        // getBoolean, getInt and getString throw JSONException when a field is missing, so a
        // partial answer fails rather than using defaults.
        return new AmbientContext(json.getBoolean("IsAuthenticated"), json.getInt("CurrentRegimeId"),
                JSONSupport.parseDate(json.getString("LastUpdate")));
    }

    public Regime getRegime() throws IOException, JSONException {
        return Regime.fromJSON(getAnswer("Regime"));
    }

    public Provider getProvider() throws IOException, JSONException {
        return Provider.fromJSON(getAnswer("Provider"));
    }

    public ArrayList<PainScale> getPainScales() throws IOException, JSONException {
        // The answer is an object that holds the list under the same name as the path.
        JSONArray array = getAnswer("PainScales").getJSONArray("PainScales");
        ArrayList<PainScale> painScales = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            painScales.add(PainScale.fromJSON(array.getJSONObject(i)));
        }
        return painScales;
    }

    public ArrayList<GroupEvent> getGroupEvents(int regimeID) throws IOException, JSONException {
        // The regime id is appended as a path segment; for example, 12 gives "GroupEvents/12".
        JSONArray array = getAnswer("GroupEvents/" + regimeID).getJSONArray("GroupEvents");
        ArrayList<GroupEvent> groupEvents = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            groupEvents.add(GroupEvent.fromJSON(array.getJSONObject(i)));
        }
        return groupEvents;
    }

    /**
     * Throws when the service does not accept the attempt, so that the caller keeps it pending.
     */
    public void submitEvent(int regimeID, int bodyRegionID, Event event) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("RegimeId", regimeID)
                .put("BodyRegionId", bodyRegionID)
                .put("AttemptDate", JSONSupport.stringifyDate(event.getAttemptDate()))
                .put("PainScaleRanking", event.getPainScaleRanking())
                .put("PainScaleId", event.getPainScaleIdentifier());
        // A null answer from post is turned into an exception here, because callers of submitEvent
        // take an exception to mean the attempt was not accepted.
        if (post("Attempt", body) == null) {
            throw new IOException("attempt not accepted");
        }
    }

    /**
     * Returns true when the service accepted the event.
     */
    public boolean submitAuditEvent(String type, List<String> context, Date date, boolean successful)
            throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("Type", type)
                .put("Context", new JSONArray(context))
                .put("Date", JSONSupport.stringifyDate(date))
                .put("Successful", successful);
        return post("AuditEvent", body) != null;
    }

    /**
     * Writes the image at the given path into output; returns true when it was written.
     */
    public boolean loadImage(String path, OutputStream output) throws IOException, JSONException {
        boolean success = false;
        try {
            success = mClient.executeGET(path, output);
        } finally {
            // Reporting in finally means a thrown IOException is still reported as a failure
            // before it propagates.
            report(success);
        }
        return success;
    }

    private JSONObject getAnswer(String path) throws IOException, JSONException {
        JSONObject json = null;
        try {
            json = mClient.executeGET(path);
        } finally {
            // The report runs before the null check, so an empty answer is counted as a failure
            // and then also thrown.
            report(json != null);
        }
        if (json == null) {
            throw new IOException("no answer from " + path);
        }
        return json;
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        JSONObject json = null;
        try {
            json = mClient.executePOST(path, body);
        } finally {
            report(json != null);
        }
        // Unlike getAnswer, a null answer is returned rather than thrown.
        return json;
    }

    private void report(boolean successful) {
        // setChanged is required, because without it notifyObservers tells no observer.
        setChanged();
        notifyObservers(new WebServiceObservation(successful));
    }
}
