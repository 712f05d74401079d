// Part of the stand-in for the Twitter API used by tests and by the start command (not app code).
// HTTP server, transport rules and routing of the stand-in.
package stubs.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

/** The stand-in Twitter server: one port on 127.0.0.1 serves REST, OAuth, images and the admin calls. */
public final class TwitterStubServer {

    // ================================================================== request / response plumbing

    /** One parsed request. params = query parameters merged with form or multipart text parameters. */
    static final class Req {
        HttpExchange ex;
        String method, path, rawPath;
        final Map<String, String> params = new LinkedHashMap<>();
        final List<String[]> signParams = new ArrayList<>();   // query + form pairs, for --strict-oauth
        final Map<String, FilePart> files = new LinkedHashMap<>();
        final Map<String, String> oauth = new LinkedHashMap<>();
        byte[] body = new byte[0];
        String contentType = "";
        Matcher m;                       // the route's path match (groups = path parameters)
        StubState.User user;             // the authenticated user (API routes)
        StubState.App app;               // the consumer app, when known

        String param(String k) {
            return params.get(k);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object (admin calls and DM send); form params as a fallback. */
        JSONObject json() {
            String t = bodyText().trim();
            if (t.startsWith("{")) return new JSONObject(t);
            return new JSONObject(new LinkedHashMap<>(params));
        }
    }

    record FilePart(String name, String filename, String contentType, byte[] bytes) {}

    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        StubStreams.Conn stream;         // set: a user stream to serve after the headers

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Resp header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    static Resp json(int status, Object jsonValue) {
        return new Resp(status, "application/json; charset=utf-8", jsonValue.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Resp text(int status, String s) {
        return new Resp(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Resp html(int status, String s) {
        return new Resp(status, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** An error answer: JSON {"errors":[…]} for API routes, text/plain for the OAuth token endpoints. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status, code;
        final boolean plain;

        ApiError(int status, int code, String message, boolean plain) {
            super(message);
            this.status = status;
            this.code = code;
            this.plain = plain;
        }
    }

    static ApiError err(int status, int code, String message) {
        return new ApiError(status, code, message, false);
    }

    static ApiError plainErr(int status, String message) {
        return new ApiError(status, 0, message, true);
    }

    interface Handler {
        Resp handle(Req r) throws Exception;
    }

    /**
     * kind: API = OAuth access token required; PUBLIC = no auth (token endpoints check for themselves);
     * ECHO = the long-tweet service: the token of X-Verify-Credentials-Authorization (else Authorization) names the user.
     */
    enum Kind { API, PUBLIC, ADMIN, ECHO }

    record Route(String method, Pattern path, Kind kind, Handler handler) {}

    // ================================================================== server state

    private static final String BUNDLED_SEED = "/stubs/twitter/seed.json";

    private final StubState state = new StubState();
    private final StubJson json;
    private final StubStreams streams = new StubStreams();
    private final StubActions actions;
    private final StubApi api;
    private final List<Route> routes = new ArrayList<>();
    private final List<JSONObject> requestLog = new ArrayList<>();
    private final String startSeed;     // seed used by POST /_stub/reset with an empty body
    private final Path seedDir;         // where seed file names resolve (null = classpath /stubs/twitter/)
    private final boolean strictOAuth;
    private HttpServer http;
    private ExecutorService pool;
    private String baseUrl;

    private TwitterStubServer(String startSeed, Path seedDir, boolean strictOAuth, String publicBase, int port)
            throws IOException {
        this.startSeed = startSeed;
        this.seedDir = seedDir;
        this.strictOAuth = strictOAuth;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        json = new StubJson(state, publicBase != null ? stripSlash(publicBase) : baseUrl);
        actions = new StubActions(state, json, streams);
        api = new StubApi(state, json, actions);
        addRoutes();
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "twitter-stub-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
    }

    // ================================================================== public API

    /** Starts on 127.0.0.1:port (0 = a free port) seeded with seedJson (null = the bundled seed). */
    public static TwitterStubServer start(int port, String seedJson) throws IOException {
        return start(port, seedJson, null, null, false);
    }

    static TwitterStubServer start(int port, String seedJson, Path seedDir, String publicBase, boolean strictOAuth)
            throws IOException {
        String seed = seedJson != null ? seedJson : bundledSeed();
        TwitterStubServer s = new TwitterStubServer(seed, seedDir, strictOAuth, publicBase, port);
        synchronized (s.state) {
            s.state.load(seed, seedDir);
        }
        s.http.start();
        return s;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Clears all state (the id counter too), then seeds (null = the bundled seed). */
    public void reset(String seedJsonOrNull) {
        try {
            String seed = seedJsonOrNull != null ? seedJsonOrNull : bundledSeed();
            synchronized (state) {
                streams.dropAll();
                state.clear();
                state.load(seed, seedJsonOrNull != null ? seedDir : null);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("bad seed: " + e.getMessage(), e);
        }
    }

    /** Headless approval in the PIN flow: approves requestToken for screenName and returns the 7-digit PIN. */
    public String approve(String requestToken, String screenName) {
        synchronized (state) {
            StubState.RequestToken rt = state.requestToken(requestToken);
            if (rt == null) throw new IllegalArgumentException("unknown or expired request token: " + requestToken);
            StubState.User u = state.userByScreenName(screenName);
            if (u == null) throw new IllegalArgumentException("unknown user: " + screenName);
            return state.approve(rt, u);
        }
    }

    /** The JSON dump of all state (same as GET /_stub/state). */
    public String stateJson() {
        synchronized (state) {
            return json.dump().toString();
        }
    }

    /**
     * Performs an admin action (e.g. {"as":"bob","action":"favorite","id":11}) with the
     * same state changes and stream lines as the real call; returns the created or changed object's JSON.
     * A refused action throws IllegalStateException("status/code message").
     */
    public String act(String actJson) {
        synchronized (state) {
            try {
                return actions.act(new JSONObject(actJson), seedDir).toString();
            } catch (ApiError e) {
                throw new IllegalStateException(e.status + "/" + e.code + " " + e.getMessage(), e);
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /** The open user streams (same as GET /_stub/streams): {"streams":[{"user_id","screen_name","connections","lines_sent"}]}. */
    public String streamsJson() {
        return streams.json().toString();
    }

    /** Seconds of silence after which each user stream gets a bare CRLF (default 10). */
    public void setKeepaliveSeconds(double seconds) {
        streams.keepaliveMillis = (long) (seconds * 1000);
    }

    public void stop() {
        streams.dropAll();
        http.stop(0);
        pool.shutdownNow();
    }

    /** Sets the twitter4j System properties that point it at the stand-in (call before twitter4j is first used). */
    public static void pointTwitter4jAt(String baseUrl) {
        String b = stripSlash(baseUrl);
        System.setProperty("twitter4j.restBaseURL", b + "/1.1/");
        System.setProperty("twitter4j.userStreamBaseURL", b + "/1.1/");
        System.setProperty("twitter4j.streamBaseURL", b + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", b + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", b + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", b + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", b + "/oauth/authenticate");
        // not read by twitter4j 4.0.7 itself: the app's client builder copies it into setUploadBaseURL
        System.setProperty("twitter4j.uploadBaseURL", b + "/1.1/");
    }

    /** Start command: --port N --seed FILE [--keepalive SECONDS] [--public-base URL] [--strict-oauth]. */
    public static void main(String[] args) throws Exception {
        int port = 0;
        String seedFile = null, publicBase = null;
        boolean strict = false;
        double keepalive = 10;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--seed" -> seedFile = args[++i];
                case "--public-base" -> publicBase = args[++i];
                case "--strict-oauth" -> strict = true;
                case "--keepalive" -> keepalive = Double.parseDouble(args[++i]);
                case "--state-file" -> {
                    i++;
                    System.err.println("twitter stub: " + args[i - 1] + " is not supported yet; ignored");
                }
                default -> throw new IllegalArgumentException("unknown argument: " + args[i]);
            }
        }
        String seed = null;
        Path dir = null;
        if (seedFile != null) {
            Path p = Path.of(seedFile).toAbsolutePath();
            seed = Files.readString(p, StandardCharsets.UTF_8);
            dir = p.getParent();
        }
        TwitterStubServer s = start(port, seed, dir, publicBase, strict);
        s.setKeepaliveSeconds(keepalive);
        System.out.println("TWITTER_STUB_READY " + s.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ================================================================== routes

    private void route(String method, String pathRegex, Kind kind, Handler h) {
        routes.add(new Route(method, Pattern.compile(pathRegex), kind, h));
    }

    private void addRoutes() {
        // ---- OAuth 1.0a PIN flow
        route("POST", "/oauth/request_token", Kind.PUBLIC, this::requestToken);
        route("GET", "/oauth/(authorize|authenticate)", Kind.PUBLIC, this::authorizePage);
        route("POST", "/oauth/(authorize|authenticate)", Kind.PUBLIC, this::authorizeSubmit);
        route("POST", "/oauth/access_token", Kind.PUBLIC, this::accessToken);

        // ---- REST v1.1
        route("GET", "/1.1/account/verify_credentials.json", Kind.API, r -> json(200, json.user(r.user, r.user)));
        route("GET", "/1.1/users/show.json", Kind.API, r -> json(200, json.user(userParam(r), r.user)));
        route("GET", "/1.1/statuses/show/(\\d+)\\.json", Kind.API, api::show);
        route("GET", "/1.1/statuses/show\\.json", Kind.API, r -> {
            r.m = Pattern.compile("(\\d+)").matcher(String.valueOf(r.param("id")));
            if (!r.m.matches()) throw err(400, 38, "id parameter is missing.");
            return api.show(r);
        });
        route("GET", "/1.1/statuses/retweets/(\\d+)\\.json", Kind.API, api::retweets);
        route("POST", "/1.1/statuses/update\\.json", Kind.API, api::update);
        route("POST", "/1.1/statuses/update_with_media\\.json", Kind.API, api::updateWithMedia);
        route("POST", "/1.1/statuses/retweet/(\\d+)\\.json", Kind.API, api::retweet);
        route("POST", "/1.1/statuses/unretweet/(\\d+)\\.json", Kind.API, api::unretweet);
        route("POST", "/1.1/statuses/destroy/(\\d+)\\.json", Kind.API, api::destroy);
        route("POST", "/1.1/favorites/create\\.json", Kind.API, api::favoriteCreate);
        route("POST", "/1.1/favorites/destroy\\.json", Kind.API, api::favoriteDestroy);
        route("GET", "/1.1/statuses/mentions_timeline\\.json", Kind.API, api::mentions);
        route("GET", "/1.1/statuses/home_timeline\\.json", Kind.API, api::home);
        route("GET", "/1.1/statuses/user_timeline\\.json", Kind.API, api::userTimeline);
        route("GET", "/1.1/search/tweets\\.json", Kind.API, api::search);
        route("POST", "/1.1/media/upload\\.json", Kind.API, api::upload);
        route("POST", "/1.1/lists/create\\.json", Kind.API, api::listCreate);
        route("POST", "/1.1/lists/update\\.json", Kind.API, api::listUpdate);
        route("POST", "/1.1/lists/members/create\\.json", Kind.API, api::listMemberCreate);
        route("POST", "/1.1/lists/members/destroy\\.json", Kind.API, api::listMemberDestroy);
        route("GET", "/1.1/lists/members\\.json", Kind.API, api::listMembers);
        route("GET", "/1.1/lists/list\\.json", Kind.API, api::lists);
        route("GET", "/1.1/lists/show\\.json", Kind.API, api::listShow);
        route("POST", "/1.1/account/update_profile\\.json", Kind.API, api::updateProfile);
        route("POST", "/1.1/account/update_profile_image\\.json", Kind.API, api::updateProfileImage);
        route("POST", "/1.1/account/update_profile_banner\\.json", Kind.API, api::updateProfileBanner);
        route("POST", "/1.1/direct_messages/events/new\\.json", Kind.API, api::dmNew);
        route("GET", "/1.1/direct_messages/events/list\\.json", Kind.API, api::dmList);
        route("GET", "/1.1/direct_messages/events/show\\.json", Kind.API, api::dmShow);

        // ---- user stream
        route("POST|GET", "/1.1/user\\.json", Kind.API, this::userStream);

        // ---- short links and the long-tweet service (other outside servers the app talks to)
        route("GET|HEAD", "/r/([^/]+)", Kind.PUBLIC, api::shortLink);
        route("POST", "/2/posts", Kind.ECHO, api::longPostCreate);
        route("GET", "/l/(\\d+)", Kind.PUBLIC, api::longPostShow);

        // ---- images
        route("GET", "/profile_images/(\\d+)/(\\d+)(?:_(?:normal|bigger|mini|400x400))?\\.(?:png|jpe?g|gif)",
                Kind.PUBLIC, this::profileImage);
        route("GET", "/profile_banners/(\\d+)/(\\d+)"
                + "(?:/(?:web|web_retina|mobile|mobile_retina|ipad|ipad_retina|300x100|600x200|1500x500))?",
                Kind.PUBLIC, this::banner);
        route("GET", "/media/(\\d+)\\.\\w+(?::(?:thumb|small|medium|large|orig))?", Kind.PUBLIC, this::mediaBytes);

        // ---- admin
        route("GET", "/_stub/health", Kind.ADMIN, r -> json(200, new JSONObject().put("ok", true).put("port", port())));
        route("POST", "/_stub/reset", Kind.ADMIN, r -> {
            String body = r.bodyText();
            streams.dropAll();
            state.clear();
            state.load(body.isBlank() ? startSeed : body, seedDir);
            return json(200, new JSONObject().put("ok", true).put("last_id", state.lastId));
        });
        route("POST", "/_stub/seed", Kind.ADMIN, r -> {
            state.load(r.bodyText(), seedDir);
            return json(200, new JSONObject().put("ok", true).put("last_id", state.lastId));
        });
        route("GET", "/_stub/state", Kind.ADMIN, r -> json(200, json.dump()));
        route("POST", "/_stub/act", Kind.ADMIN, r -> json(200, actions.act(r.json(), seedDir)));
        route("GET", "/_stub/streams", Kind.ADMIN, r -> json(200, streams.json()));
        route("GET", "/_stub/requests", Kind.ADMIN, r -> {
            synchronized (requestLog) {
                return json(200, new JSONObject().put("requests", new JSONArray(requestLog)));
            }
        });
        route("DELETE", "/_stub/requests", Kind.ADMIN, r -> {
            synchronized (requestLog) {
                int n = requestLog.size();
                requestLog.clear();
                return json(200, new JSONObject().put("ok", true).put("cleared", n));
            }
        });
        route("POST", "/_stub/authorize", Kind.ADMIN, r -> {
            JSONObject b = r.json();
            StubState.RequestToken rt = state.requestToken(StubState.str(b, "oauth_token"));
            if (rt == null) throw err(404, 89, "Unknown or expired request token.");
            StubState.User u = state.userByScreenName(StubState.str(b, "screen_name"));
            if (u == null) throw err(404, 50, "User not found.");
            return json(200, new JSONObject().put("pin", state.approve(rt, u)));
        });
    }

    // ================================================================== OAuth handlers

    private Resp requestToken(Req r) throws Exception {
        StubState.App app = state.appFor(r.oauth.get("oauth_consumer_key"));
        if (app == null) throw plainErr(401, "Could not authenticate you.");
        verifySignature(r, app, "");
        StubState.RequestToken rt = state.newRequestToken(app, r.oauth.get("oauth_callback"));
        return text(200, "oauth_token=" + rt.token + "&oauth_token_secret=" + rt.secret + "&oauth_callback_confirmed=true");
    }

    private Resp authorizePage(Req r) {
        StubState.RequestToken rt = state.requestToken(r.param("oauth_token"));
        if (rt == null) return html(401, page("Error", "<p id=\"error\">Invalid or expired request token.</p>"));
        return html(200, authorizeForm(rt, null));
    }

    private Resp authorizeSubmit(Req r) {
        StubState.RequestToken rt = state.requestToken(r.param("oauth_token"));
        if (rt == null) return html(401, page("Error", "<p id=\"error\">Invalid or expired request token.</p>"));
        if (r.params.containsKey("cancel")) {
            state.requestTokens.remove(rt.token);
            return html(200, page("Access denied", "<p id=\"denied\">You have denied " + esc(rt.app.name)
                    + " access to your account.</p>"));
        }
        StubState.User u = state.userByScreenName(r.param("screen_name"));
        if (u == null) return html(200, authorizeForm(rt, "Unknown user."));
        // A seeded user without a password is approved for whatever password is submitted, an
        // empty one included. The real authorize page always requires the account's own
        // credentials before it issues a PIN.
        if (u.password != null && !u.password.equals(r.param("password")))
            return html(200, authorizeForm(rt, "Wrong password."));
        String pin = state.approve(rt, u);
        if (!"oob".equals(rt.callback)) {
            String sep = rt.callback.contains("?") ? "&" : "?";
            return new Resp(302, "text/html; charset=utf-8", new byte[0])
                    .header("Location", rt.callback + sep + "oauth_token=" + rt.token + "&oauth_verifier=" + pin);
        }
        return html(200, page("Authorized", "<div id=\"oauth_pin\"><p><span id=\"code-desc\">Next, return to "
                + esc(rt.app.name) + " and enter this PIN to complete the authorization process:</span>"
                + "<kbd aria-labelledby=\"code-desc\"><code>" + pin + "</code></kbd></p></div>"));
    }

    private String authorizeForm(StubState.RequestToken rt, String error) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Authorize <b id=\"app_name\">").append(esc(rt.app.name)).append("</b> to use your account?</p>");
        if (error != null) sb.append("<p id=\"error\">").append(esc(error)).append("</p>");
        sb.append("<form method=\"post\" action=\"/oauth/authorize\">")
                .append("<input type=\"hidden\" name=\"oauth_token\" value=\"").append(esc(rt.token)).append("\">")
                .append("<label for=\"screen_name\">Account</label> <select id=\"screen_name\" name=\"screen_name\">");
        for (StubState.User u : state.users.values())
            sb.append("<option value=\"").append(esc(u.screenName)).append("\">@").append(esc(u.screenName))
                    .append(" (").append(esc(u.name)).append(")</option>");
        sb.append("</select><br><label for=\"password\">Password</label> ")
                .append("<input type=\"password\" id=\"password\" name=\"password\"><br>")
                .append("<input type=\"submit\" id=\"allow\" value=\"Authorize app\"> ")
                .append("<input type=\"submit\" id=\"cancel\" name=\"cancel\" value=\"Cancel\">")
                .append("</form>");
        return page("Authorize " + rt.app.name, sb.toString());
    }

    private Resp accessToken(Req r) throws Exception {
        StubState.RequestToken rt = state.requestToken(r.oauth.get("oauth_token"));
        String ck = r.oauth.get("oauth_consumer_key");
        if (rt == null || (ck != null && !ck.equals(rt.app.consumerKey))) throw plainErr(401, "Invalid request token.");
        verifySignature(r, rt.app, rt.secret);
        String verifier = r.param("oauth_verifier") != null ? r.param("oauth_verifier") : r.oauth.get("oauth_verifier");
        if (rt.verifier == null || !rt.verifier.equals(verifier))
            throw plainErr(401, "Error processing your OAuth request: Invalid oauth_verifier parameter");
        state.requestTokens.remove(rt.token);
        StubState.AccessToken at = state.accessTokenFor(rt.user, rt.app);
        return text(200, "oauth_token=" + at.token + "&oauth_token_secret=" + at.secret
                + "&user_id=" + at.user.id + "&screen_name=" + at.user.screenName);
    }

    /** REST auth: the oauth_token maps to the user; 401/89 otherwise. */
    private void authenticate(Req r) throws Exception {
        // A request with no oauth_consumer_key is accepted here, and the app is then taken from
        // the access token alone. The real API rejects any request that lacks a consumer key.
        // Without --strict-oauth, the token lookup is the only check applied.
        String ck = r.oauth.get("oauth_consumer_key");
        StubState.App app = ck == null ? null : state.appFor(ck);
        if (ck != null && app == null) throw err(401, 32, "Could not authenticate you.");
        StubState.AccessToken at = state.accessToken(r.oauth.get("oauth_token"));
        if (at == null || (app != null && at.app != null && at.app != app))
            throw err(401, 89, "Invalid or expired token.");
        r.app = app != null ? app : at.app;
        if (strictOAuth) verifySignature(r, r.app, at.secret);
        r.user = at.user;
    }

    /** The long-tweet service's OAuth Echo: the token of X-Verify-Credentials-Authorization (else Authorization); 401 otherwise. */
    private void authenticateEcho(Req r) {
        String echo = r.ex.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization");
        Map<String, String> oauth = r.oauth;
        if (echo != null && echo.regionMatches(true, 0, "OAuth ", 0, 6)) {
            oauth = new LinkedHashMap<>();
            Matcher m = Pattern.compile("([\\w.-]+)\\s*=\\s*\"([^\"]*)\"").matcher(echo.substring(6));
            while (m.find()) oauth.put(dec(m.group(1)), dec(m.group(2)));
        }
        StubState.AccessToken at = state.accessToken(oauth.get("oauth_token"));
        if (at == null) throw err(401, 89, "Invalid or expired token.");
        r.user = at.user;
        r.app = at.app;
    }

    /** User stream: registers the connection (first line: the friends list); dispatch serves it without the lock. */
    private Resp userStream(Req r) {
        StubStreams.Conn c = streams.open(r.user, "user".equals(r.param("with")));
        JSONArray friends = new JSONArray();
        for (StubState.Follow f : state.follows) if (f.follower() == r.user.id) friends.put(f.followee());
        c.queue.offer(new JSONObject().put("friends", friends).toString());
        Resp resp = new Resp(200, "application/json; charset=utf-8", new byte[0]);
        resp.stream = c;
        return resp;
    }

    /** --strict-oauth: HMAC-SHA1 check; a no-op otherwise. */
    private void verifySignature(Req r, StubState.App app, String tokenSecret) throws Exception {
        // Without --strict-oauth, no signature is checked, so a request carrying any known token
        // passes. The real API always verifies the HMAC-SHA1 signature. Even in strict mode, only
        // the signature is compared: oauth_timestamp freshness and oauth_nonce reuse are never
        // checked, unlike the real API.
        if (!strictOAuth) return;
        boolean tokenEndpoint = r.path.startsWith("/oauth/");
        String sig = r.oauth.get("oauth_signature");
        if (app == null || app.consumerSecret == null || sig == null) throw authFailure(tokenEndpoint);
        List<String[]> ps = new ArrayList<>();
        for (Map.Entry<String, String> e : r.oauth.entrySet())
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
                ps.add(new String[] {enc(e.getKey()), enc(e.getValue())});
        for (String[] p : r.signParams) ps.add(new String[] {enc(p[0]), enc(p[1])});
        ps.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder norm = new StringBuilder();
        for (String[] p : ps) norm.append(norm.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        String host = String.valueOf(r.ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":(80|443)$", "");
        String base = r.method + "&" + enc("http://" + host + r.rawPath) + "&" + enc(norm.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        String key = enc(app.consumerSecret) + "&" + enc(tokenSecret == null ? "" : tokenSecret);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(sig)) throw authFailure(tokenEndpoint);
    }

    private static ApiError authFailure(boolean tokenEndpoint) {
        return tokenEndpoint ? plainErr(401, "Could not authenticate you.") : err(401, 32, "Could not authenticate you.");
    }

    // ================================================================== API helpers

    /** The user named by user_id or screen_name: 400/38 if neither is given, 404/50 if unknown. */
    private StubState.User userParam(Req r) {
        StubState.User u;
        if (r.param("user_id") != null) {
            try {
                u = state.user(Long.parseLong(r.param("user_id")));
            } catch (NumberFormatException e) {
                u = null;
            }
        } else if (r.param("screen_name") != null) {
            u = state.userByScreenName(r.param("screen_name"));
        } else {
            throw err(400, 38, "user_id or screen_name parameter is missing.");
        }
        if (u == null) throw err(404, 50, "User not found.");
        return u;
    }

    // ================================================================== images

    private Resp profileImage(Req r) {
        // The size suffix (_normal, _bigger, _mini, _400x400) and the file extension must match
        // the route but do not change the answer. Every variant returns the same stored bytes with
        // the stored content type, whereas the real image host serves a differently sized image
        // for each suffix.
        StubState.User u = state.user(Long.parseLong(r.m.group(1)));
        if (u == null || u.profileImage.imgId != Long.parseLong(r.m.group(2))) return notFound();
        return image(u.profileImage.type, u.profileImage.bytes);
    }

    private Resp banner(Req r) {
        // As with profile images, every banner size name (web, mobile, 1500x500 and so on) returns
        // the one stored image unchanged. The real host serves a separately sized banner for each.
        StubState.User u = state.user(Long.parseLong(r.m.group(1)));
        if (u == null || u.banner == null || u.banner.imgId != Long.parseLong(r.m.group(2))) return notFound();
        return image(u.banner.type, u.banner.bytes);
    }

    /**
     * The :thumb, :small, :medium, :large and :orig suffixes and the extension are ignored, so
     * each returns the original upload. The real media host scales the image according to the size
     * name.
     */
    private Resp mediaBytes(Req r) {
        StubState.Media m = state.media.get(Long.parseLong(r.m.group(1)));
        if (m == null) return notFound();
        return image(m.type, m.bytes);
    }

    private static Resp image(String type, byte[] bytes) {
        return new Resp(200, type, bytes);
    }

    private static Resp notFound() {
        return json(404, StubJson.error(34, "Sorry, that page does not exist."));
    }

    // ================================================================== dispatch

    private void dispatch(HttpExchange ex) throws IOException {
        Req r = null;
        Resp resp;
        Route route = null;
        try {
            r = parse(ex);
            for (Route rt : routes) {
                Matcher m = rt.path().matcher(r.path);
                if (r.method.matches(rt.method()) && m.matches()) {
                    route = rt;
                    r.m = m;
                    break;
                }
            }
            if (route == null) {
                resp = notFound();
            } else {
                synchronized (state) {
                    if (route.kind() == Kind.API) authenticate(r);
                    if (route.kind() == Kind.ECHO) authenticateEcho(r);
                    resp = route.handler().handle(r);
                }
            }
        } catch (ApiError e) {
            resp = e.plain ? text(e.status, e.getMessage()) : json(e.status, StubJson.error(e.code, e.getMessage()));
        } catch (twitter4j.JSONException | IllegalArgumentException | java.time.DateTimeException | IOException e) {
            resp = json(400, StubJson.error(44, "Bad request: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, StubJson.error(131, "Internal error: " + e));
        }
        if (resp.status == 401) resp.header("WWW-Authenticate", "OAuth realm=\"" + baseUrl + "/\"");
        if (r != null && (route == null || route.kind() != Kind.ADMIN)) log(r, resp);
        if (resp.stream != null) {
            try {
                ex.getResponseHeaders().set("Content-Type", resp.contentType);
                ex.sendResponseHeaders(200, 0);      // chunked
                streams.serve(resp.stream, ex.getResponseBody());
            } finally {
                ex.close();
            }
            return;
        }
        send(ex, resp);
    }

    private static void send(HttpExchange ex, Resp resp) throws IOException {
        try {
            // No x-rate-limit-* headers are ever set, and no request is refused for exceeding a
            // limit. The real REST API reports its per-window limits on each response and answers
            // 429 once a limit is used up.
            ex.getResponseHeaders().set("Content-Type", resp.contentType);
            for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            boolean noBody = resp.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
            if (!noBody) try (OutputStream os = ex.getResponseBody()) {
                os.write(resp.body);
            }
        } finally {
            ex.close();
        }
    }

    private void log(Req r, Resp resp) {
        JSONObject e = new JSONObject();
        e.put("time", Instant.now().toString());
        e.put("method", r.method);
        e.put("path", r.path);
        e.put("params", new JSONObject(new LinkedHashMap<>(r.params)));
        JSONArray files = new JSONArray();
        for (FilePart f : r.files.values())
            files.put(new JSONObject().put("name", f.name()).put("filename", f.filename())
                    .put("size", f.bytes().length).put("type", StubJson.nul(f.contentType())));
        e.put("files", files);
        e.put("oauth_token", StubJson.nul(r.oauth.get("oauth_token")));
        e.put("consumer_key", StubJson.nul(r.oauth.get("oauth_consumer_key")));
        e.put("status", resp.status);
        synchronized (requestLog) {
            requestLog.add(e);
        }
    }

    // ================================================================== parsing

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath();
        r.rawPath = ex.getRequestURI().getRawPath();
        parseForm(ex.getRequestURI().getRawQuery(), r);
        try (InputStream in = ex.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = ct == null ? "" : ct;
        String lct = r.contentType.toLowerCase();
        if (lct.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r);
        } else if (lct.startsWith("multipart/form-data")) {
            parseMultipart(r);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
            Matcher m = Pattern.compile("([\\w.-]+)\\s*=\\s*\"([^\"]*)\"").matcher(auth.substring(6));
            while (m.find()) r.oauth.put(dec(m.group(1)), dec(m.group(2)));
        } else {
            for (Map.Entry<String, String> e : r.params.entrySet())     // OAuth in the query or body
                if (e.getKey().startsWith("oauth_") && !e.getKey().equals("oauth_verifier"))
                    r.oauth.put(e.getKey(), e.getValue());
        }
        return r;
    }

    private static void parseForm(String s, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = dec(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : dec(pair.substring(i + 1));
            r.signParams.add(new String[] {k, v});
            r.params.putIfAbsent(k, v);
        }
    }

    private static void parseMultipart(Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;   // closing delimiter
            start += 2;                                                               // CRLF
            int next = indexOf(b, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(b, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2;                                                   // CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(b, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            String name = headerValue(headers, "name"), filename = headerValue(headers, "filename");
            Matcher ctm = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(headers);
            String ct = ctm.find() ? ctm.group(1).trim() : null;
            if (name != null) {
                if (filename != null) r.files.put(name, new FilePart(name, filename, ct, data));
                else r.params.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ================================================================== small helpers

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** OAuth percent-encoding (RFC 3986 unreserved characters kept). */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>";
    }

    private static String stripSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static String bundledSeed() throws IOException {
        try (InputStream in = TwitterStubServer.class.getResourceAsStream(BUNDLED_SEED)) {
            if (in == null) throw new IOException("bundled seed not on the classpath: " + BUNDLED_SEED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
