// Part of the stand-in for the Twitter API used by tests and by the start command (not app code).
// JSON rendering of the stand-in's entities in Twitter API v1.1 shape, plus the state dump.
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
    private final String publicBase;   // base of the URLs put into JSON

    StubJson(StubState state, String publicBase) {
        this.state = state;
        this.publicBase = publicBase;
    }

    String publicBase() {
        return publicBase;
    }

    // ------------------------------------------------------------------ primitives

    /** Twitter's created_at format, UTC, English names. */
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

    // ------------------------------------------------------------------ image URLs

    String profileImageUrl(StubState.User u) {
        StubState.Image i = u.profileImage;
        return publicBase + "/profile_images/" + u.id + "/" + i.imgId + "_normal." + StubImages.ext(i.type);
    }

    String bannerUrl(StubState.User u) {
        return u.banner == null ? null : publicBase + "/profile_banners/" + u.id + "/" + u.banner.imgId;
    }

    // ------------------------------------------------------------------ User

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
        // Description url entities are always an empty list in this stub, whereas Twitter's API
        // lists the links it finds in a user's description.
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
        // geo_enabled and verified are fixed false in this stub, while Twitter's API reports each
        // account's actual setting and verification state.
        o.put("geo_enabled", false);
        o.put("verified", false);
        o.put("lang", JSONObject.NULL);
        o.put("contributors_enabled", false);
        o.put("is_translator", false);
        String img = profileImageUrl(u);
        o.put("profile_image_url", img);
        // Both image fields get the same URL here; Twitter's API gives an http address in
        // profile_image_url and an https address in profile_image_url_https.
        o.put("profile_image_url_https", img);
        if (u.banner != null) o.put("profile_banner_url", bannerUrl(u));
        o.put("default_profile_image", u.profileImage.generated);
        o.put("following", viewer != null && state.follows(viewer.id, u.id));
        // follow_request_sent is always false here, even for protected accounts, whereas Twitter's
        // API sets it true when the viewer has a pending follow request.
        o.put("follow_request_sent", false);
        return o;
    }

    // ------------------------------------------------------------------ Status

    private static final java.util.regex.Pattern MENTION =
            java.util.regex.Pattern.compile("(?<![A-Za-z0-9_])@([A-Za-z0-9_]{1,15})");
    private static final java.util.regex.Pattern HASHTAG =
            java.util.regex.Pattern.compile("(?<![\\p{L}\\p{N}_&])#([\\p{L}\\p{N}_]*[\\p{L}_][\\p{L}\\p{N}_]*)");
    private static final java.util.regex.Pattern URL =
            java.util.regex.Pattern.compile("(?<![\\w/])https?://[^\\s<>\"]+");

    /** The raw (unescaped) text a status shows: a retweet is "RT @author: original". */
    String rawText(StubState.Status s) {
        if (s.retweetOf > 0) {
            StubState.Status orig = state.statuses.get(s.retweetOf);
            return "RT @" + state.user(orig.userId).screenName + ": " + orig.text;
        }
        return s.text;
    }

    /** Screen names (canonical case) of existing users @-mentioned in text. */
    java.util.List<StubState.User> mentioned(String text) {
        java.util.List<StubState.User> out = new java.util.ArrayList<>();
        java.util.regex.Matcher m = MENTION.matcher(text);
        while (m.find()) {
            StubState.User u = state.userByScreenName(m.group(1));
            if (u != null && !out.contains(u)) out.add(u);
        }
        return out;
    }

    static boolean hasUrl(String text) {
        return URL.matcher(text).find();
    }

    private static int cp(String s, int charIndex) {
        return s.codePointCount(0, charIndex);
    }

    /** hashtags, symbols, user_mentions and urls of a raw text; indices are code-point offsets. */
    JSONObject entities(String text) {
        JSONArray mentions = new JSONArray(), tags = new JSONArray(), urls = new JSONArray();
        java.util.regex.Matcher m = MENTION.matcher(text);
        while (m.find()) {
            StubState.User u = state.userByScreenName(m.group(1));
            if (u == null) continue;
            mentions.put(new JSONObject().put("screen_name", u.screenName).put("name", u.name).put("id", u.id)
                    .put("id_str", Long.toString(u.id)).put("indices", indices(cp(text, m.start()), cp(text, m.end()))));
        }
        m = HASHTAG.matcher(text);
        while (m.find())
            tags.put(new JSONObject().put("text", m.group(1)).put("indices", indices(cp(text, m.start()), cp(text, m.end()))));
        m = URL.matcher(text);
        while (m.find()) {
            String u = m.group();
            int end = m.end();
            while (u.length() > 8 && ".,!?:;)]}'".indexOf(u.charAt(u.length() - 1)) >= 0) {
                u = u.substring(0, u.length() - 1);
                end--;
            }
            String display = u.replaceFirst("^https?://", "");
            if (display.length() > 26) display = display.substring(0, 25) + "\u2026";
            // Each link keeps its own text as both url and expanded_url; Twitter's API rewrites
            // links in the text to t.co addresses, puts that short address in url and keeps the
            // original only in expanded_url.
            urls.put(new JSONObject().put("url", u).put("expanded_url", u).put("display_url", display)
                    .put("indices", indices(cp(text, m.start()), cp(text, end))));
        }
        // symbols is always an empty array in this stub, whereas Twitter's API lists the $cashtags
        // found in the text.
        return new JSONObject().put("hashtags", tags).put("symbols", new JSONArray()).put("user_mentions", mentions)
                .put("urls", urls);
    }

    String mediaUrl(StubState.Media md) {
        return publicBase + "/media/" + md.id + "." + StubImages.ext(md.type);
    }

    /**
     * A media entity; expanded is the page it belongs to; at = the text length (indices [at,at]).
     * A video or animated GIF shows its preview as the picture and has one mp4 variant.
     */
    JSONObject mediaEntity(StubState.Media md, String expanded, int at) {
        String url = mediaUrl(md);
        int w = md.w > 0 ? md.w : 150, h = md.h > 0 ? md.h : 150;
        JSONObject fit = new JSONObject().put("w", w).put("h", h).put("resize", "fit");
        JSONObject sizes = new JSONObject().put("thumb", new JSONObject().put("w", 150).put("h", 150).put("resize", "crop"))
                .put("small", fit).put("medium", fit).put("large", fit);
        // The media indices are an empty span at the end of the text, and url is the file address
        // itself; in Twitter's API the text ends with a t.co link, the indices cover that link and
        // url holds it.
        JSONObject o = new JSONObject().put("id", md.id).put("id_str", Long.toString(md.id)).put("indices", indices(at, at))
                .put("type", md.videoType == null ? "photo" : md.videoType).put("media_url", url).put("media_url_https", url).put("url", url)
                .put("display_url", url.replaceFirst("^https?://", "")).put("expanded_url", expanded).put("sizes", sizes);
        if (md.videoType != null) {
            // Bitrate and duration are fixed at zero in this stub, where Twitter's API gives each
            // variant's actual bitrate and the clip's real length.
            JSONObject mp4 = new JSONObject().put("bitrate", 0)
                    .put("content_type", "video/mp4").put("url", publicBase + "/media/" + md.id + ".mp4");
            o.put("video_info", new JSONObject().put("aspect_ratio", new JSONArray().put(w).put(h))
                    .put("duration_millis", 0).put("variants", new JSONArray().put(mp4)));
        }
        return o;
    }

    String permalink(StubState.Status s) {
        return publicBase + "/" + state.user(s.userId).screenName + "/status/" + s.id;
    }

    static String htmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    String source(StubState.App app) {
        if (app == null) return "<a href=\"http://example.invalid/\" rel=\"nofollow\">web</a>";
        return "<a href=\"" + (app.url == null ? "http://example.invalid/" : app.url) + "\" rel=\"nofollow\">" + app.name + "</a>";
    }

    /** A Status as viewer sees it; myRetweet = include current_user_retweet (include_my_retweet=true). */
    JSONObject status(StubState.Status s, StubState.User viewer, boolean myRetweet) {
        return status(s, viewer, myRetweet, 0);
    }

    private JSONObject status(StubState.Status s, StubState.User viewer, boolean myRetweet, int depth) {
        StubState.Status orig = s.retweetOf > 0 ? state.statuses.get(s.retweetOf) : s;
        StubState.User author = state.user(s.userId);
        String text = rawText(s);
        int len = text.codePointCount(0, text.length());
        JSONObject o = new JSONObject();
        o.put("created_at", date(s.createdAt));
        o.put("id", s.id);
        o.put("id_str", Long.toString(s.id));
        o.put("text", htmlEscape(text));
        o.put("full_text", htmlEscape(text));
        o.put("truncated", false);
        o.put("display_text_range", indices(0, len));
        JSONObject ent = entities(text);
        java.util.List<StubState.Media> media = new java.util.ArrayList<>();
        for (long mid : orig.mediaIds) if (state.media.get(mid) != null) media.add(state.media.get(mid));
        if (!media.isEmpty()) {
            JSONArray all = new JSONArray();
            for (int i = 0; i < media.size(); i++)
                all.put(mediaEntity(media.get(i), permalink(orig) + "/photo/" + (i + 1), len));
            ent.put("media", new JSONArray().put(all.get(0)));
            o.put("extended_entities", new JSONObject().put("media", all));
        }
        o.put("entities", ent);
        o.put("source", source(s.app));
        o.put("in_reply_to_status_id", s.inReplyToStatusId > 0 ? (Object) s.inReplyToStatusId : JSONObject.NULL);
        o.put("in_reply_to_status_id_str", s.inReplyToStatusId > 0 ? (Object) Long.toString(s.inReplyToStatusId) : JSONObject.NULL);
        o.put("in_reply_to_user_id", s.inReplyToUserId > 0 ? (Object) s.inReplyToUserId : JSONObject.NULL);
        o.put("in_reply_to_user_id_str", s.inReplyToUserId > 0 ? (Object) Long.toString(s.inReplyToUserId) : JSONObject.NULL);
        o.put("in_reply_to_screen_name", nul(s.inReplyToScreenName));
        o.put("user", user(author, viewer));
        o.put("geo", JSONObject.NULL);
        o.put("coordinates", JSONObject.NULL);
        o.put("place", JSONObject.NULL);
        o.put("contributors", JSONObject.NULL);
        if (s.retweetOf > 0) o.put("retweeted_status", status(orig, viewer, myRetweet, depth));
        StubState.Status quoted = s.retweetOf > 0 ? null : (s.quoteOf > 0 ? state.statuses.get(s.quoteOf) : null);
        o.put("is_quote_status", quoted != null);
        if (quoted != null) {
            o.put("quoted_status_id", quoted.id);
            o.put("quoted_status_id_str", Long.toString(quoted.id));
            String link = permalink(quoted);
            o.put("quoted_status_permalink", new JSONObject().put("url", link).put("expanded", link)
                    .put("display", link.replaceFirst("^https?://", "")));
            if (depth == 0 && !quoted.deleted && state.canSee(viewer, quoted.userId))
                o.put("quoted_status", status(quoted, viewer, false, depth + 1));
        }
        o.put("retweet_count", state.retweetCount(orig.id));
        o.put("favorite_count", state.favoriteCount(orig.id));
        StubState.Status mine = viewer == null ? null : state.retweetBy(viewer.id, orig.id);
        o.put("favorited", viewer != null && state.favorited(viewer.id, orig.id));
        o.put("retweeted", mine != null);
        if (myRetweet && mine != null)
            o.put("current_user_retweet", new JSONObject().put("id", mine.id).put("id_str", Long.toString(mine.id)));
        // possibly_sensitive is fixed false whenever media is attached, rather than carrying the
        // post's sensitivity flag as Twitter's API does.
        if (!media.isEmpty()) o.put("possibly_sensitive", false);
        // lang is always "und" here, whereas Twitter's API gives the language it detects in the
        // text.
        o.put("lang", "und");
        return o;
    }

    // ------------------------------------------------------------------ UserList

    JSONObject userList(StubState.UserList l, StubState.User viewer) {
        StubState.User owner = state.user(l.ownerId);
        // subscriber_count is fixed at 0 and following at false, whereas Twitter's API counts the
        // list's subscribers and says whether the viewer subscribes to it.
        return new JSONObject().put("id", l.id).put("id_str", Long.toString(l.id)).put("name", l.name).put("slug", l.slug)
                .put("full_name", "@" + owner.screenName + "/" + l.slug).put("description", l.description)
                .put("mode", l.mode).put("uri", "/" + owner.screenName + "/lists/" + l.slug)
                .put("member_count", l.members.size()).put("subscriber_count", 0).put("following", false)
                .put("created_at", date(l.createdAt)).put("user", user(owner, viewer));
    }

    // ------------------------------------------------------------------ direct messages

    private JSONObject dmMessageData(StubState.Dm d) {
        JSONObject data = new JSONObject().put("text", d.text).put("entities", entities(d.text));
        StubState.Media md = d.mediaId > 0 ? state.media.get(d.mediaId) : null;
        if (md != null) {
            int len = d.text.codePointCount(0, d.text.length());
            data.put("attachment", new JSONObject().put("type", "media")
                    .put("media", mediaEntity(md, publicBase + "/messages/media/" + d.id, len)));
        }
        return data;
    }

    /** The REST event. */
    JSONObject dmEvent(StubState.Dm d) {
        // source_app_id is the fixed string "1" in this stub; Twitter's API gives the ID of the
        // app that actually sent the message.
        JSONObject mc = new JSONObject()
                .put("target", new JSONObject().put("recipient_id", Long.toString(d.recipientId)))
                .put("sender_id", Long.toString(d.senderId)).put("source_app_id", "1")
                .put("message_data", dmMessageData(d));
        return new JSONObject().put("type", "message_create").put("id", Long.toString(d.id))
                .put("created_timestamp", Long.toString(d.createdAt.toEpochMilli())).put("message_create", mc);
    }

    /** The legacy v1 DM object of the user stream (inside {"direct_message":…}). */
    JSONObject legacyDm(StubState.Dm d, StubState.User viewer) {
        StubState.User from = state.user(d.senderId), to = state.user(d.recipientId);
        JSONObject o = new JSONObject().put("id", d.id).put("id_str", Long.toString(d.id)).put("text", htmlEscape(d.text))
                .put("created_at", date(d.createdAt)).put("sender_id", from.id).put("sender_id_str", Long.toString(from.id))
                .put("sender_screen_name", from.screenName).put("sender", user(from, viewer))
                .put("recipient_id", to.id).put("recipient_id_str", Long.toString(to.id))
                .put("recipient_screen_name", to.screenName).put("recipient", user(to, viewer));
        JSONObject ent = entities(d.text);
        StubState.Media md = d.mediaId > 0 ? state.media.get(d.mediaId) : null;
        if (md != null)
            ent.put("media", new JSONArray().put(mediaEntity(md, publicBase + "/messages/media/" + d.id,
                    d.text.codePointCount(0, d.text.length()))));
        o.put("entities", ent);
        return o;
    }

    // ------------------------------------------------------------------ upload

    static JSONObject uploadedMedia(StubState.Media md) {
        return new JSONObject().put("media_id", md.id).put("media_id_string", Long.toString(md.id))
                .put("size", md.bytes.length).put("expires_after_secs", 86400)
                .put("image", new JSONObject().put("image_type", md.type).put("w", md.w).put("h", md.h));
    }

    // ------------------------------------------------------------------ long-tweet service

    JSONObject longPost(StubState.LongPost lp) {
        String link = publicBase + "/l/" + lp.id;
        String preview = lp.content.length() > 100
                ? lp.content.substring(0, lp.content.offsetByCodePoints(0, Math.min(100, lp.content.codePointCount(0, lp.content.length()))))
                : lp.content;
        return new JSONObject().put("id", Long.toString(lp.id)).put("link", link).put("short_url", link)
                .put("content", lp.content).put("tweet_content", preview + "\u2026 " + link);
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

        o.put("short_links", new JSONObject(new java.util.LinkedHashMap<>(state.shortLinks)));
        a = new JSONArray();
        for (StubState.LongPost lp : state.longPosts.values())
            a.put(new JSONObject().put("id", lp.id).put("user_id", lp.userId).put("content", lp.content)
                    .put("reply_to_id", nul(lp.replyToId)).put("reply_to_screen_name", nul(lp.replyToScreenName))
                    .put("created_at", lp.createdAt.toString()).put("link", publicBase + "/l/" + lp.id));
        o.put("long_posts", a);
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
