// Part of the stand-in for the Twitter API used by tests and by the start command (not app code).
// In-memory state of the stand-in server: entities, the global id counter and the seed loader.
package stubs.twitter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

/** All state of the stand-in. Callers synchronize on the instance. */
final class StubState {

    static final class App {
        String consumerKey, consumerSecret, name, url;
    }

    static final class Image {
        long imgId;        // profile image id, or banner epoch second
        byte[] bytes;
        String type;       // image/png, image/jpeg, image/gif
        int w, h;
        boolean generated;
    }

    static final class User {
        long id;
        String screenName, name, password, description = "", location = "", url;
        boolean isProtected;
        Instant createdAt;
        String dmFrom = "all";
        Image profileImage;
        Image banner;      // null = no banner
    }

    static final class RequestToken {
        String token, secret, callback;
        App app;
        Instant created;
        User user;         // bound on approval
        String verifier;   // 7 digits, set on approval
    }

    static final class AccessToken {
        String token, secret;
        User user;
        App app;           // null = usable with any consumer key
    }

    record Follow(long follower, long followee, Instant createdAt) {}

    record Favorite(long user, long status, Instant createdAt) {}

    static final class Status {
        long id, userId;
        String text;                 // raw (unescaped) text; null for a retweet
        Instant createdAt;
        App app;
        long inReplyToStatusId = -1, inReplyToUserId = -1;
        String inReplyToScreenName;
        long retweetOf = -1, quoteOf = -1;
        List<Long> mediaIds = new ArrayList<>();
        boolean deleted;
    }

    static final class Media {
        long id, ownerId;
        byte[] bytes;
        String type;
        int w, h;
        Instant createdAt;
        long attachedTo = -1;        // status or DM id
        String videoType;            // video or animated_gif (the bytes are its preview), else a photo
    }

    static final class UserList {
        long id, ownerId;
        String name, slug, description = "", mode = "public";
        List<String> slugAliases = new ArrayList<>();
        Instant createdAt;
        Map<Long, Instant> members = new LinkedHashMap<>(); // user id -> added at (insertion order)
    }

    static final class Dm {
        long id, senderId, recipientId;
        String text;
        Instant createdAt;
        long mediaId = -1;
        App app;
    }

    /** A text kept by the long-tweet service (POST /2/posts, GET /l/<id>). */
    static final class LongPost {
        long id, userId;
        String content, replyToId, replyToScreenName;
        Instant createdAt;
    }

    static final long REQUEST_TOKEN_TTL_MS = 15 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    long lastId;                       // the one global id counter
    long lastImageId;                  // profile image ids (only unique per user URL)
    final Map<String, App> apps = new LinkedHashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, RequestToken> requestTokens = new LinkedHashMap<>();
    final Map<String, AccessToken> accessTokens = new LinkedHashMap<>();
    final Set<Follow> follows = new LinkedHashSet<>();
    final Map<Long, Status> statuses = new LinkedHashMap<>();
    final List<Favorite> favorites = new ArrayList<>();
    final Map<Long, UserList> lists = new LinkedHashMap<>();
    final Map<Long, Dm> dms = new LinkedHashMap<>();
    final Map<Long, Media> media = new LinkedHashMap<>();
    /** short-link code -> target URL (relative targets resolve against the public base). */
    final Map<String, String> shortLinks = new LinkedHashMap<>();
    final Map<Long, LongPost> longPosts = new LinkedHashMap<>();
    /** true once a seed listed apps: then only those consumer keys are accepted. */
    boolean appsRestricted;

    // ------------------------------------------------------------------ basics

    long nextId() {
        // Every id here (users, statuses, lists, DMs, media and long posts) comes from this one
        // consecutive counter, unlike Twitter, whose ids are time-based and not consecutive, so
        // tests can predict the next id.
        return ++lastId;
    }

    void clear() {
        lastId = 0;
        lastImageId = 0;
        apps.clear();
        users.clear();
        requestTokens.clear();
        accessTokens.clear();
        follows.clear();
        statuses.clear();
        favorites.clear();
        lists.clear();
        dms.clear();
        media.clear();
        shortLinks.clear();
        longPosts.clear();
        appsRestricted = false;
    }

    static String randomToken(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return sb.toString();
    }

    static String randomPin() {
        return String.format("%07d", RANDOM.nextInt(10_000_000));
    }

    // ------------------------------------------------------------------ lookups

    User user(long id) {
        return users.get(id);
    }

    User userByScreenName(String sn) {
        if (sn == null) return null;
        if (sn.startsWith("@")) sn = sn.substring(1);
        for (User u : users.values()) if (u.screenName.equalsIgnoreCase(sn)) return u;
        return null;
    }

    /** A user reference in a seed or admin call: a number is an id, a string a screen name. */
    User userRef(Object ref) {
        if (ref instanceof Number n) return users.get(n.longValue());
        if (ref instanceof String s) {
            if (s.matches("\\d+") && userByScreenName(s) == null) return users.get(Long.parseLong(s));
            return userByScreenName(s);
        }
        return null;
    }

    /** The app for a consumer key: seeded, or auto-registered when the seed lists no apps; null = rejected. */
    App appFor(String consumerKey) {
        // While no seed has listed apps, any non-empty consumer key is accepted and registered
        // with no secret (consumerSecret stays null), unlike Twitter, which rejects consumer keys
        // it has not issued.
        if (consumerKey == null || consumerKey.isEmpty()) return null;
        App a = apps.get(consumerKey);
        if (a != null || appsRestricted) return a;
        a = new App();
        a.consumerKey = consumerKey;
        a.name = consumerKey;
        a.url = "http://example.invalid/";
        apps.put(consumerKey, a);
        return a;
    }

    AccessToken accessToken(String token) {
        return token == null ? null : accessTokens.get(token);
    }

    /** The live (unexpired) request token, or null; expired ones are dropped. */
    RequestToken requestToken(String token) {
        if (token == null) return null;
        RequestToken rt = requestTokens.get(token);
        if (rt != null && rt.created.toEpochMilli() + REQUEST_TOKEN_TTL_MS < System.currentTimeMillis()) {
            requestTokens.remove(token);
            return null;
        }
        return rt;
    }

    RequestToken newRequestToken(App app, String callback) {
        RequestToken rt = new RequestToken();
        rt.token = randomToken(32);
        rt.secret = randomToken(40);
        rt.app = app;
        rt.callback = callback == null || callback.isEmpty() ? "oob" : callback;
        rt.created = Instant.now();
        requestTokens.put(rt.token, rt);
        return rt;
    }

    /** Approval in the PIN flow: bind the user and set a fresh single-use verifier. */
    String approve(RequestToken rt, User u) {
        rt.user = u;
        rt.verifier = randomPin();
        return rt.verifier;
    }

    /** The user's existing access token for this app, or a new one. */
    AccessToken accessTokenFor(User u, App app) {
        // A token stored with no app is handed back for whichever app asks, unlike Twitter, where
        // an access token only works with the consumer key that obtained it.
        for (AccessToken at : accessTokens.values())
            if (at.user == u && (at.app == app || at.app == null)) return at;
        AccessToken at = new AccessToken();
        at.token = u.id + "-" + randomToken(32);
        at.secret = randomToken(40);
        at.user = u;
        at.app = app;
        accessTokens.put(at.token, at);
        return at;
    }

    boolean follows(long follower, long followee) {
        for (Follow f : follows) if (f.follower() == follower && f.followee() == followee) return true;
        return false;
    }

    // ------------------------------------------------------------------ derived counts

    int followersCount(long uid) {
        int n = 0;
        for (Follow f : follows) if (f.followee() == uid) n++;
        return n;
    }

    int friendsCount(long uid) {
        int n = 0;
        for (Follow f : follows) if (f.follower() == uid) n++;
        return n;
    }

    int statusesCount(long uid) {
        int n = 0;
        for (Status s : statuses.values()) if (s.userId == uid && !s.deleted) n++;
        return n;
    }

    int favouritesCount(long uid) {
        int n = 0;
        for (Favorite f : favorites) if (f.user() == uid && isLive(f.status())) n++;
        return n;
    }

    int listedCount(long uid) {
        int n = 0;
        for (UserList l : lists.values()) if (l.members.containsKey(uid)) n++;
        return n;
    }

    boolean isLive(long statusId) {
        Status s = statuses.get(statusId);
        return s != null && !s.deleted;
    }

    /** The viewer may see what author posted: not protected, the viewer's own, or a followed author. */
    boolean canSee(User viewer, long authorId) {
        User a = users.get(authorId);
        return a != null && (!a.isProtected || viewer != null && (viewer.id == authorId || follows(viewer.id, authorId)));
    }

    boolean favorited(long userId, long statusId) {
        for (Favorite f : favorites) if (f.user() == userId && f.status() == statusId) return true;
        return false;
    }

    int favoriteCount(long statusId) {
        int n = 0;
        for (Favorite f : favorites) if (f.status() == statusId) n++;
        return n;
    }

    int retweetCount(long statusId) {
        int n = 0;
        for (Status s : statuses.values()) if (s.retweetOf == statusId && !s.deleted) n++;
        return n;
    }

    /** The user's live retweet of the original statusId, or null. */
    Status retweetBy(long userId, long statusId) {
        for (Status s : statuses.values())
            if (s.retweetOf == statusId && s.userId == userId && !s.deleted) return s;
        return null;
    }

    /** A live status by id, or null. */
    Status live(long id) {
        Status s = statuses.get(id);
        return s == null || s.deleted ? null : s;
    }

    // ------------------------------------------------------------------ images

    /** A generated profile image: a 48x48 square coloured from the user id. */
    Image generatedProfileImage(long uid) {
        long h = uid * 0x9E3779B97F4A7C15L;
        int rgb = (int) (h >>> 40) & 0xFFFFFF;
        Image img = new Image();
        img.imgId = ++lastImageId;
        img.bytes = StubImages.solidPng(48, 48, rgb);
        img.type = "image/png";
        img.w = img.h = 48;
        img.generated = true;
        return img;
    }

    /** An image from bytes; null if the bytes are not png/jpeg/gif. */
    static Image image(byte[] bytes) {
        String type = StubImages.sniff(bytes);
        if (type == null) return null;
        Image img = new Image();
        img.bytes = bytes;
        img.type = type;
        int[] wh = StubImages.size(bytes);
        img.w = wh[0];
        img.h = wh[1];
        return img;
    }

    // ------------------------------------------------------------------ seed

    /**
     * Loads (merges) a seed. File names are resolved against seedDir, or the
     * classpath folder /stubs/twitter/ when seedDir is null; "base64:..." gives inline bytes.
     */
    void load(String seedJson, Path seedDir) throws IOException {
        if (seedJson == null || seedJson.isBlank()) return;
        JSONObject seed = new JSONObject(seedJson);
        // every seeded id first, so ids taken from the counter are above all of them
        for (String k : new String[] {"users", "statuses", "lists", "dms", "long_posts"}) {
            JSONArray a = seed.optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && o.has("id")) lastId = Math.max(lastId, o.getLong("id"));
            }
        }
        JSONArray a = seed.optJSONArray("apps");
        if (a != null && a.length() > 0) appsRestricted = true;
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            App app = new App();
            app.consumerKey = o.getString("consumer_key");
            app.consumerSecret = str(o, "consumer_secret");
            app.name = str(o, "name") != null ? str(o, "name") : app.consumerKey;
            app.url = str(o, "url") != null ? str(o, "url") : "http://example.invalid/";
            apps.put(app.consumerKey, app);
        }
        App firstApp = apps.isEmpty() ? null : apps.values().iterator().next();

        a = seed.optJSONArray("users");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.has("id") ? o.getLong("id") : nextId();
            u.screenName = o.getString("screen_name");
            u.name = str(o, "name") != null ? str(o, "name") : u.screenName;
            u.password = str(o, "password");
            u.description = orEmpty(str(o, "description"));
            u.location = orEmpty(str(o, "location"));
            u.url = emptyToNull(str(o, "url"));
            u.isProtected = o.optBoolean("protected", false);
            u.createdAt = time(o, "created_at");
            if (str(o, "dm_from") != null) u.dmFrom = str(o, "dm_from");
            String pi = str(o, "profile_image");
            if (pi != null) {
                u.profileImage = image(bytes(pi, seedDir));
                if (u.profileImage == null) throw new IOException("profile_image is not an image: " + pi);
                u.profileImage.imgId = ++lastImageId;
            } else {
                u.profileImage = generatedProfileImage(u.id);
            }
            String bn = str(o, "banner");
            if (bn != null) {
                u.banner = image(bytes(bn, seedDir));
                if (u.banner == null) throw new IOException("banner is not an image: " + bn);
                u.banner.imgId = Instant.now().getEpochSecond();
            }
            users.put(u.id, u);
            String tok = str(o, "access_token");
            if (tok != null) {
                AccessToken at = new AccessToken();
                at.token = tok;
                at.secret = orEmpty(str(o, "access_token_secret"));
                at.user = u;
                at.app = firstApp;
                accessTokens.put(tok, at);
            }
        }

        a = seed.optJSONArray("follows");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONArray p = a.getJSONArray(i);
            User f = need(p.get(0)), t = need(p.get(1));
            if (!follows(f.id, t.id)) follows.add(new Follow(f.id, t.id, Instant.now()));
        }

        a = seed.optJSONArray("statuses");
        List<Status> added = new ArrayList<>();
        List<JSONObject> addedJson = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Status s = new Status();
            s.id = o.has("id") ? o.getLong("id") : nextId();
            s.userId = need(o.get("user")).id;
            s.text = str(o, "text");
            s.createdAt = time(o, "created_at");
            String key = str(o, "app");
            s.app = key != null ? apps.get(key) : firstApp;
            s.deleted = o.optBoolean("deleted", false);
            JSONArray m = o.optJSONArray("media");
            for (int j = 0; m != null && j < m.length(); j++) {
                Media md = newMedia(s.userId, bytes(m.getString(j), seedDir), s.createdAt);
                if (md == null) throw new IOException("status media is not an image: " + m.getString(j));
                md.attachedTo = s.id;
                s.mediaIds.add(md.id);
            }
            statuses.put(s.id, s);
            added.add(s);
            addedJson.add(o);
        }
        for (int i = 0; i < added.size(); i++) {   // references may point forward
            Status s = added.get(i);
            JSONObject o = addedJson.get(i);
            long rt = idRef(o, "retweet_of");
            if (rt > 0) s.retweetOf = original(rt).id;
            long q = idRef(o, "quote_of");
            if (q > 0) s.quoteOf = needStatus(q).id;
            long r = idRef(o, "in_reply_to");
            if (r > 0 && statuses.containsKey(r)) {
                Status to = statuses.get(r);
                s.inReplyToStatusId = to.id;
                s.inReplyToUserId = to.userId;
                s.inReplyToScreenName = users.get(to.userId).screenName;
            }
            if (s.text == null && s.retweetOf < 0) s.text = "";
        }

        a = seed.optJSONArray("favorites");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONArray p = a.getJSONArray(i);
            User u = need(p.get(0));
            Status s = original(p.getLong(1));
            boolean dup = false;
            for (Favorite f : favorites) dup |= f.user() == u.id && f.status() == s.id;
            if (!dup) favorites.add(new Favorite(u.id, s.id, Instant.now()));
        }

        a = seed.optJSONArray("lists");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            UserList l = new UserList();
            l.id = o.has("id") ? o.getLong("id") : nextId();
            l.ownerId = need(o.get("owner")).id;
            l.name = o.getString("name");
            l.description = orEmpty(str(o, "description"));
            if (str(o, "mode") != null) l.mode = str(o, "mode");
            l.createdAt = time(o, "created_at");
            l.slug = uniqueSlug(l.ownerId, slugOf(l.name), l.id);
            JSONArray m = o.optJSONArray("members");
            for (int j = 0; m != null && j < m.length(); j++) l.members.put(need(m.get(j)).id, Instant.now());
            lists.put(l.id, l);
        }

        a = seed.optJSONArray("dms");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Dm d = new Dm();
            d.id = o.has("id") ? o.getLong("id") : nextId();
            d.senderId = need(o.get("from")).id;
            d.recipientId = need(o.get("to")).id;
            d.text = orEmpty(str(o, "text"));
            d.createdAt = time(o, "created_at");
            String key = str(o, "app");
            d.app = key != null ? apps.get(key) : firstApp;
            String mf = str(o, "media");
            if (mf != null) {
                Media md = newMedia(d.senderId, bytes(mf, seedDir), d.createdAt);
                if (md == null) throw new IOException("dm media is not an image: " + mf);
                md.attachedTo = d.id;
                d.mediaId = md.id;
            }
            dms.put(d.id, d);
        }

        JSONObject sl = seed.optJSONObject("short_links");
        if (sl != null) for (String code : sl.keySet()) shortLinks.put(code, sl.getString(code));

        a = seed.optJSONArray("long_posts");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            LongPost lp = new LongPost();
            lp.id = o.has("id") ? o.getLong("id") : nextId();
            lp.userId = need(o.get("user")).id;
            lp.content = o.getString("content");
            lp.replyToId = str(o, "reply_to_id");
            lp.replyToScreenName = str(o, "reply_to_screen_name");
            lp.createdAt = time(o, "created_at");
            longPosts.put(lp.id, lp);
        }
    }

    /** A new Media entity from image bytes (id from the global counter); null if not an image. */
    Media newMedia(long ownerId, byte[] bytes, Instant created) {
        Image img = image(bytes);
        if (img == null) return null;
        Media m = new Media();
        m.id = nextId();
        m.ownerId = ownerId;
        m.bytes = img.bytes;
        m.type = img.type;
        m.w = img.w;
        m.h = img.h;
        m.createdAt = created != null ? created : Instant.now();
        media.put(m.id, m);
        return m;
    }

    /** A status id resolved to its original when it is a retweet. */
    Status original(long id) {
        Status s = needStatus(id);
        return s.retweetOf > 0 ? statuses.get(s.retweetOf) : s;
    }

    // ------------------------------------------------------------------ list slugs

    static String slugOf(String name) {
        String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return s.isEmpty() ? "list" : s;
    }

    /** base, or base-2, base-3, ... so that no other list of the owner uses it (as slug or alias). */
    String uniqueSlug(long ownerId, String base, long selfId) {
        for (int n = 1; ; n++) {
            String cand = n == 1 ? base : base + "-" + n;
            boolean taken = false;
            for (UserList l : lists.values())
                if (l.ownerId == ownerId && l.id != selfId && (l.slug.equals(cand) || l.slugAliases.contains(cand)))
                    taken = true;
            if (!taken) return cand;
        }
    }

    UserList listBySlug(long ownerId, String slug) {
        for (UserList l : lists.values())
            if (l.ownerId == ownerId && (l.slug.equals(slug) || l.slugAliases.contains(slug))) return l;
        return null;
    }

    // ------------------------------------------------------------------ seed helpers

    private User need(Object ref) throws IOException {
        User u = userRef(ref);
        if (u == null) throw new IOException("seed names an unknown user: " + ref);
        return u;
    }

    private Status needStatus(long id) {
        Status s = statuses.get(id);
        if (s == null) throw new IllegalArgumentException("seed names an unknown status: " + id);
        return s;
    }

    /** A status reference: a number, or an object with status_id / id. */
    private static long idRef(JSONObject o, String key) {
        if (o.isNull(key)) return -1;
        Object v = o.get(key);
        if (v instanceof JSONObject j) return j.has("status_id") ? j.getLong("status_id") : j.optLong("id", -1);
        return o.getLong(key);
    }

    static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : String.valueOf(o.get(key));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** ISO-8601 ("2020-01-01T00:00:00Z") or epoch milliseconds; absent = now. */
    private static Instant time(JSONObject o, String key) {
        if (o.isNull(key)) return Instant.now();
        Object v = o.get(key);
        if (v instanceof Number n) return Instant.ofEpochMilli(n.longValue());
        return Instant.parse(v.toString());
    }

    static byte[] bytes(String ref, Path seedDir) throws IOException {
        if (ref.startsWith("base64:")) return Base64.getMimeDecoder().decode(ref.substring(7));
        if (seedDir != null) return Files.readAllBytes(seedDir.resolve(ref));
        try (InputStream in = StubState.class.getResourceAsStream("/stubs/twitter/" + ref)) {
            if (in == null) throw new IOException("seed file not found on the classpath: /stubs/twitter/" + ref);
            return in.readAllBytes();
        }
    }
}
