/*
 * Stand-in for the provider's web service, which can't be had here: written from the app's
 * StretchWebService calls and its models' JSON. It serves the accounts, regime, provider and pain
 * scales in stubs/webservice/data (dates there are days from the day the server starts, so the
 * schedule is always current), keeps a session per sign-in in a cookie that every other call
 * needs, stores submitted attempts and audit events in memory, draws each image as a small
 * solid-colour PNG that differs by path, and logs one line per request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStandIn {
    private static final File DATA = new File("stubs/webservice/data");
    private static final String SESSION_COOKIE = "BTS-Session";
    private static final Set<String> DATE_FIELDS = Set.of("StartDate", "EndDate", "ActualDate", "FirstPaymentDate");
    private static final Pattern DATE = Pattern.compile("/Date\\((\\d+)([+-]\\d{4})?\\)/");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer mServer;
    private final JSONObject mAccounts;
    private final JSONObject mRegime;
    private final JSONObject mProvider;
    private final JSONObject mPainScales;
    private final Calendar mToday = Calendar.getInstance();
    private final String mStarted = date(System.currentTimeMillis());
    private final Map<String, JSONObject> mSessions = new ConcurrentHashMap<>();
    /** Attempts per "username/regime", then per body region: pairs of date and ranking. */
    private final Map<String, Map<Integer, List<long[]>>> mAttempts = new ConcurrentHashMap<>();
    private final List<JSONObject> mAuditEvents = new ArrayList<>();

    private WebServiceStandIn(int port) throws IOException, JSONException {
        mAccounts = read("accounts.json");
        mRegime = read("regime.json");
        mProvider = read("provider.json");
        mPainScales = read("painscales.json");
        mToday.set(Calendar.HOUR_OF_DAY, 0);
        mToday.set(Calendar.MINUTE, 0);
        mToday.set(Calendar.SECOND, 0);
        mToday.set(Calendar.MILLISECOND, 0);

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Starts the server on 127.0.0.1 at the port of the given base URL, the app's setting.
     */
    public static WebServiceStandIn start(String baseURL) throws IOException, JSONException {
        return new WebServiceStandIn(URI.create(baseURL).getPort());
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String type = "application/json";
        byte[] body = new byte[0];
        try {
            JSONObject account = mSessions.get(sessionOf(exchange));
            Object answer;
            if (path.equals("Authenticate")) {
                answer = authenticate(exchange, new JSONObject(readBody(exchange)));
            } else if (path.equals("CheckAuthenticated")) {
                answer = ambientContext(account);
            } else if (account == null) {
                answer = 401;
            } else if (path.equals("Regime")) {
                answer = withDates(mRegime, account.getInt("DayShift"));
            } else if (path.equals("Provider")) {
                answer = withDates(mProvider, 0);
            } else if (path.equals("PainScales")) {
                answer = mPainScales;
            } else if (path.startsWith("GroupEvents/")) {
                answer = groupEvents(account, Integer.parseInt(path.substring("GroupEvents/".length())));
            } else if (path.equals("Attempt")) {
                answer = storeAttempt(account, new JSONObject(readBody(exchange)));
            } else if (path.equals("AuditEvent")) {
                answer = storeAuditEvent(new JSONObject(readBody(exchange)));
            } else if (path.equals("Logo") || path.startsWith("Image/") || path.startsWith("RegionImage/")) {
                type = "image/png";
                answer = image(path);
            } else if (path.startsWith("Video/") && new File(DATA, path).isFile()) {
                type = "video/mp4";
                answer = Files.readAllBytes(new File(DATA, path).toPath());
            } else {
                answer = 404;
            }

            if (answer instanceof Integer) {
                status = (Integer) answer;
            } else {
                body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException ex) {
            status = 400;
        }

        System.out.println("stand-in: " + exchange.getRequestMethod() + " /" + path + " " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private JSONObject authenticate(HttpExchange exchange, JSONObject request) throws JSONException {
        JSONObject account = null;
        JSONArray accounts = mAccounts.getJSONArray("Accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("Username").equals(request.optString("Username"))) {
                account = accounts.getJSONObject(i);
            }
        }
        boolean obsolete = request.optInt("AppVersion") < mAccounts.getInt("MinimumAppVersion");
        boolean passwordMatches = account != null && account.getString("Password").equals(request.optString("Password"));
        boolean userBlocked = passwordMatches && account.optBoolean("UserBlocked");
        boolean providerBlocked = passwordMatches && account.optBoolean("ProviderBlocked");
        boolean authenticated = passwordMatches && !obsolete && !userBlocked && !providerBlocked;

        if (authenticated) {
            String session = UUID.randomUUID().toString();
            mSessions.put(session, account);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
        }

        return new JSONObject()
                .put("Success", true)
                .put("Authenticated", authenticated)
                .put("UserBlocked", userBlocked)
                .put("ProviderBlocked", providerBlocked)
                .put("AppObsolete", obsolete)
                .put("AppUpgradeMessage", obsolete ? mAccounts.getString("AppUpgradeMessage") : "")
                .put("CurrentRegimeId", mRegime.getInt("Identifier"))
                .put("LastUpdate", mStarted)
                .put("LastThemeUpdate", mStarted)
                .put("ClientName", authenticated ? account.getString("ClientName") : "")
                .put("ClientSurname", authenticated ? account.getString("ClientSurname") : "")
                .put("SubscriberName", authenticated ? account.getString("SubscriberName") : "");
    }

    private JSONObject ambientContext(JSONObject account) throws JSONException {
        return new JSONObject()
                .put("IsAuthenticated", account != null)
                .put("CurrentRegimeId", mRegime.getInt("Identifier"))
                .put("LastUpdate", mStarted);
    }

    /**
     * A copy of the data in which each date field's day number becomes that day's date.
     */
    private JSONObject withDates(JSONObject data, int dayShift) throws JSONException {
        JSONObject copy = new JSONObject(data.toString());
        resolveDates(copy, dayShift);
        return copy;
    }

    private void resolveDates(Object node, int dayShift) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (String key : iterable(object.keys())) {
                if (DATE_FIELDS.contains(key)) {
                    Calendar day = (Calendar) mToday.clone();
                    day.add(Calendar.DAY_OF_MONTH, object.getInt(key) + dayShift);
                    object.put(key, date(day.getTimeInMillis()));
                } else {
                    resolveDates(object.get(key), dayShift);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                resolveDates(array.get(i), dayShift);
            }
        }
    }

    private JSONObject storeAttempt(JSONObject account, JSONObject attempt) throws JSONException {
        Matcher matcher = DATE.matcher(attempt.getString("AttemptDate"));
        if (!matcher.matches()) {
            throw new JSONException("bad AttemptDate");
        }
        long[] event = {Long.parseLong(matcher.group(1)), attempt.getInt("PainScaleRanking")};
        mAttempts.computeIfAbsent(account.getString("Username") + "/" + attempt.getInt("RegimeId"), k -> new TreeMap<>())
                .computeIfAbsent(attempt.getInt("BodyRegionId"), k -> new ArrayList<>())
                .add(event);
        return new JSONObject().put("Success", true);
    }

    /**
     * The attempts of one regime, grouped by body region, oldest first.
     */
    private JSONObject groupEvents(JSONObject account, int regimeID) throws JSONException {
        JSONArray groupEvents = new JSONArray();
        Map<Integer, List<long[]>> regions = mAttempts.getOrDefault(account.getString("Username") + "/" + regimeID, Map.of());
        for (Map.Entry<Integer, List<long[]>> region : regions.entrySet()) {
            List<long[]> attempts = new ArrayList<>(region.getValue());
            attempts.sort(Comparator.comparingLong(attempt -> attempt[0]));
            JSONArray events = new JSONArray();
            for (long[] attempt : attempts) {
                events.put(new JSONObject().put("AttemptDate", date(attempt[0])).put("PainScaleRanking", attempt[1]));
            }
            groupEvents.put(new JSONObject().put("BodyRegion", regionName(region.getKey())).put("Events", events));
        }
        return new JSONObject().put("GroupEvents", groupEvents);
    }

    private String regionName(int bodyRegionID) throws JSONException {
        JSONArray groups = mRegime.getJSONArray("Groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getInt("BodyRegionID") == bodyRegionID) {
                return groups.getJSONObject(i).getString("BodyRegion");
            }
        }
        return "Region " + bodyRegionID;
    }

    private synchronized JSONObject storeAuditEvent(JSONObject auditEvent) throws JSONException {
        mAuditEvents.add(auditEvent);
        return new JSONObject().put("Success", true);
    }

    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = java.awt.Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static String sessionOf(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(SESSION_COOKIE)) {
                    return parts[1];
                }
            }
        }
        return "";
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JSONObject read(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    private static String date(long milliseconds) {
        return "/Date(" + milliseconds + "+0000)/";
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        List<T> items = new ArrayList<>();
        iterator.forEachRemaining(items::add);
        return items;
    }
}
