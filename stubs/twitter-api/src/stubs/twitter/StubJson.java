// Part of the stand-in for the Twitter API used by tests and by the start command (not app code).
// JSON rendering of the stand-in's entities in Twitter API v1.1 shape (TWITTER-STUB.md 4), plus the state dump.
package stubs.twitter;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

/** Renders state as JSON. Every value is computed from StubState at call time; callers hold the state lock. */
final class StubJson {
    private final StubState state;
    private final String publicBase;   // {P}: base of the URLs put into JSON

    StubJson(StubState state, String publicBase) {
        this.state = state;
        this.publicBase = publicBase;
    }

    String publicBase() {
        return publicBase;
    }

    // ------------------------------------------------------------------ primitives

    /** Twitter's created_at format (TWITTER-STUB.md 2), UTC, English names. */
    static String date(Instant t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(Date.from(t));
    }

    /** JSON null for a Java null (twitter4j's JSONObject drops keys put with a Java null). */
    static Object nul(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    static JSONObject error(int code, String message) {
        JSONObject e = new JSONObject();
        e.put("code", code);
        e.put("message", message);
        return new JSONObject().put("errors", new JSONArray().put(e));
    }

    static JSONArray indices(int s, int e) {
        return new JSONArray().put(s).put(e);
    }

    // ------------------------------------------------------------------ image URLs (TWITTER-STUB.md 7)

    String profileImageUrl(StubState.User u) {
        StubState.Image i = u.profileImage;
        return publicBase + "/profile_images/" + u.id + "/" + i.imgId + "_normal." + StubImages.ext(i.type);
    }

    String bannerUrl(StubState.User u) {
        return u.banner == null ? null : publicBase + "/profile_banners/" + u.id + "/" + u.banner.imgId;
    }

    // ------------------------------------------------------------------ User (TWITTER-STUB.md 4.1)

    /** The full User object as seen by viewer (null viewer = nobody: following false). */
    JSONObject user(StubState.User u, StubState.User viewer) {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("id_str", Long.toString(u.id));
        o.put("name", u.name);
        o.put("screen_name", u.screenName);
        o.put("location", u.location);
        o.put("description", u.description);
        o.put("url", nul(u.url));
        JSONObject ent = new JSONObject();
        if (u.url != null) {
            JSONObject link = new JSONObject();
            link.put("url", u.url);
            link.put("expanded_url", u.url);
            link.put("display_url", u.url.replaceFirst("^https?://", ""));
            link.put("indices", indices(0, u.url.codePointCount(0, u.url.length())));
            ent.put("url", new JSONObject().put("urls", new JSONArray().put(link)));
        }
        ent.put("description", new JSONObject().put("urls", new JSONArray()));
        o.put("entities", ent);
        o.put("protected", u.isProtected);
        o.put("followers_count", state.followersCount(u.id));
        o.put("friends_count", state.friendsCount(u.id));
        o.put("listed_count", state.listedCount(u.id));
        o.put("favourites_count", state.favouritesCount(u.id));
        o.put("statuses_count", state.statusesCount(u.id));
        o.put("created_at", date(u.createdAt));
        o.put("utc_offset", JSONObject.NULL);
        o.put("time_zone", JSONObject.NULL);
        o.put("geo_enabled", false);
        o.put("verified", false);
        o.put("lang", JSONObject.NULL);
        o.put("contributors_enabled", false);
        o.put("is_translator", false);
        String img = profileImageUrl(u);
        o.put("profile_image_url", img);
        o.put("profile_image_url_https", img);
        if (u.banner != null) o.put("profile_banner_url", bannerUrl(u));
        o.put("default_profile_image", u.profileImage.generated);
        o.put("following", viewer != null && state.follows(viewer.id, u.id));
        o.put("follow_request_sent", false);
        return o;
    }

    // ------------------------------------------------------------------ state dump (GET /_stub/state)

    JSONObject dump() {
        JSONObject o = new JSONObject();
        o.put("last_id", state.lastId);
        o.put("apps_restricted", state.appsRestricted);
        JSONArray a = new JSONArray();
        for (StubState.App app : state.apps.values())
            a.put(new JSONObject().put("consumer_key", app.consumerKey).put("consumer_secret", nul(app.consumerSecret))
                    .put("name", app.name).put("url", nul(app.url)));
        o.put("apps", a);

        a = new JSONArray();
        for (StubState.User u : state.users.values()) {
            JSONObject j = new JSONObject();
            j.put("id", u.id).put("screen_name", u.screenName).put("name", u.name).put("description", u.description)
                    .put("location", u.location).put("url", nul(u.url)).put("protected", u.isProtected)
                    .put("created_at", u.createdAt.toString()).put("dm_from", u.dmFrom)
                    .put("has_password", u.password != null)
                    .put("profile_image", imageDump(u.profileImage)).put("profile_image_url", profileImageUrl(u))
                    .put("banner", u.banner == null ? JSONObject.NULL : imageDump(u.banner))
                    .put("profile_banner_url", nul(bannerUrl(u)));
            a.put(j);
        }
        o.put("users", a);

        a = new JSONArray();
        for (StubState.RequestToken rt : state.requestTokens.values())
            a.put(new JSONObject().put("oauth_token", rt.token).put("consumer_key", rt.app.consumerKey)
                    .put("callback", rt.callback).put("created_at", rt.created.toString())
                    .put("user_id", rt.user == null ? JSONObject.NULL : (Object) rt.user.id)
                    .put("approved", rt.verifier != null));
        o.put("request_tokens", a);

        a = new JSONArray();
        for (StubState.AccessToken at : state.accessTokens.values())
            a.put(new JSONObject().put("oauth_token", at.token).put("oauth_token_secret", at.secret)
                    .put("user_id", at.user.id).put("screen_name", at.user.screenName)
                    .put("consumer_key", at.app == null ? JSONObject.NULL : at.app.consumerKey));
        o.put("access_tokens", a);

        a = new JSONArray();
        for (StubState.Follow f : state.follows)
            a.put(new JSONObject().put("follower", f.follower()).put("followee", f.followee())
                    .put("created_at", f.createdAt().toString()));
        o.put("follows", a);

        a = new JSONArray();
        for (StubState.Status s : state.statuses.values()) {
            JSONObject j = new JSONObject();
            j.put("id", s.id).put("user_id", s.userId).put("text", nul(s.text)).put("created_at", s.createdAt.toString())
                    .put("consumer_key", s.app == null ? JSONObject.NULL : s.app.consumerKey)
                    .put("in_reply_to_status_id", optId(s.inReplyToStatusId))
                    .put("in_reply_to_user_id", optId(s.inReplyToUserId))
                    .put("in_reply_to_screen_name", nul(s.inReplyToScreenName))
                    .put("retweet_of", optId(s.retweetOf)).put("quote_of", optId(s.quoteOf))
                    .put("media_ids", new JSONArray(s.mediaIds)).put("deleted", s.deleted);
            a.put(j);
        }
        o.put("statuses", a);

        a = new JSONArray();
        for (StubState.Favorite f : state.favorites)
            a.put(new JSONObject().put("user_id", f.user()).put("status_id", f.status())
                    .put("created_at", f.createdAt().toString()));
        o.put("favorites", a);

        a = new JSONArray();
        for (StubState.UserList l : state.lists.values()) {
            JSONArray mem = new JSONArray();
            for (Map.Entry<Long, Instant> m : l.members.entrySet())
                mem.put(new JSONObject().put("user_id", m.getKey().longValue()).put("added_at", m.getValue().toString()));
            a.put(new JSONObject().put("id", l.id).put("owner_id", l.ownerId).put("name", l.name).put("slug", l.slug)
                    .put("slug_aliases", new JSONArray(l.slugAliases)).put("description", l.description)
                    .put("mode", l.mode).put("created_at", l.createdAt.toString()).put("members", mem));
        }
        o.put("lists", a);

        a = new JSONArray();
        for (StubState.Dm d : state.dms.values())
            a.put(new JSONObject().put("id", d.id).put("sender_id", d.senderId).put("recipient_id", d.recipientId)
                    .put("text", d.text).put("created_at", d.createdAt.toString()).put("media_id", optId(d.mediaId))
                    .put("consumer_key", d.app == null ? JSONObject.NULL : d.app.consumerKey));
        o.put("dms", a);

        a = new JSONArray();
        for (StubState.Media m : state.media.values())
            a.put(new JSONObject().put("id", m.id).put("owner_id", m.ownerId).put("type", m.type).put("w", m.w)
                    .put("h", m.h).put("size", m.bytes.length).put("created_at", m.createdAt.toString())
                    .put("attached_to", optId(m.attachedTo)));
        o.put("media", a);
        return o;
    }

    private static JSONObject imageDump(StubState.Image i) {
        return new JSONObject().put("id", i.imgId).put("type", i.type).put("w", i.w).put("h", i.h)
                .put("size", i.bytes.length).put("generated", i.generated);
    }

    private static Object optId(long id) {
        return id > 0 ? (Object) id : JSONObject.NULL;
    }
}
