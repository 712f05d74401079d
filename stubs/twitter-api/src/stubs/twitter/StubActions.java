// Part of the stand-in for the Twitter API used by tests and by the start command (not app code).
// The state changes of the stand-in's write calls and the stream lines they push,
// shared by the REST handlers and POST /_stub/act. Callers hold the state lock.
package stubs.twitter;

import static stubs.twitter.TwitterStubServer.err;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

final class StubActions {
    private static final Pattern STATUS_URL = Pattern.compile("/status(?:es)?/(\\d+)");

    private final StubState state;
    private final StubJson json;
    private final StubStreams streams;

    StubActions(StubState state, StubJson json, StubStreams streams) {
        this.state = state;
        this.json = json;
        this.streams = streams;
    }

    // ------------------------------------------------------------------ statuses

    /** The status a quote URL names (…/status/N on any host); 400/44 if it names no known status. */
    StubState.Status quoted(String attachmentUrl) {
        // The match is made on any host with a /status/N or /statuses/N path, whereas the real
        // statuses/update accepts attachment_url only as a Tweet permalink or a Direct Message
        // deep link.
        Matcher m = STATUS_URL.matcher(attachmentUrl);
        StubState.Status s = m.find() ? state.live(Long.parseLong(m.group(1))) : null;
        if (s == null) throw err(400, 44, "attachment_url parameter is invalid.");
        return s.retweetOf > 0 ? state.statuses.get(s.retweetOf) : s;
    }

    /** A media id u may attach: uploaded by u, not attached, not older than 24 h; 400/324 otherwise. */
    StubState.Media attachable(StubState.User u, long mediaId) {
        StubState.Media md = state.media.get(mediaId);
        if (md == null || md.ownerId != u.id || md.attachedTo > 0
                || md.createdAt.isBefore(Instant.now().minus(Duration.ofHours(24))))
            throw err(400, 324, "The validation of media ids failed.");
        return md;
    }

    /** statuses/update: validates, stores and pushes a new status. inReplyTo/quote: -1 = none. */
    StubState.Status tweet(StubState.User u, StubState.App app, String text, long inReplyTo, long quoteOf,
            List<Long> mediaIds) {
        if (text == null) text = "";
        if (text.isBlank() && mediaIds.isEmpty()) throw err(403, 170, "Missing required parameter: status.");
        // Length here is a plain count of code points, whereas the real API weighs text by the
        // twitter-text rules, so a URL counts as 23 characters and many CJK characters count as
        // two.
        if (text.codePointCount(0, text.length()) > 280) throw err(403, 186, "Status is over 280 characters.");
        // Only the number of media ids is checked, so up to four items of any kind pass, whereas
        // the real API allows up to four photos or else a single GIF or video, never mixed.
        if (mediaIds.size() > 4) throw err(400, 324, "The validation of media ids failed.");
        Instant dayAgo = Instant.now().minus(Duration.ofHours(24));
        if (!text.isBlank())
            for (StubState.Status s : state.statuses.values())
                if (s.userId == u.id && !s.deleted && s.retweetOf < 0 && text.equals(s.text) && s.createdAt.isAfter(dayAgo))
                    throw err(403, 187, "Status is a duplicate.");
        List<StubState.Media> media = new ArrayList<>();
        for (long id : mediaIds) {
            StubState.Media md = attachable(u, id);
            if (!media.contains(md)) media.add(md);
        }
        StubState.Status s = new StubState.Status();
        s.id = state.nextId();
        s.userId = u.id;
        s.text = text;
        s.createdAt = Instant.now();
        s.app = app;
        StubState.Status to = inReplyTo > 0 ? state.live(inReplyTo) : null;
        if (to != null) {
            if (to.retweetOf > 0) to = state.statuses.get(to.retweetOf);
            s.inReplyToStatusId = to.id;
            s.inReplyToUserId = to.userId;
            s.inReplyToScreenName = state.user(to.userId).screenName;
        }
        if (quoteOf > 0) s.quoteOf = quoteOf;
        for (StubState.Media md : media) {
            md.attachedTo = s.id;
            s.mediaIds.add(md.id);
        }
        state.statuses.put(s.id, s);
        pushStatus(s);
        return s;
    }

    /** statuses/retweet: 404/144 unknown, 403/327 already retweeted. */
    StubState.Status retweet(StubState.User u, StubState.App app, long id) {
        StubState.Status orig = liveOriginal(id);
        if (!state.canSee(u, orig.userId)) throw err(404, 144, "No status found with that ID.");
        if (state.user(orig.userId).isProtected && orig.userId != u.id)
            throw err(403, 328, "Retweet is not permissible for this status.");
        if (state.retweetBy(u.id, orig.id) != null) throw err(403, 327, "You have already retweeted this Tweet.");
        StubState.Status s = new StubState.Status();
        s.id = state.nextId();
        s.userId = u.id;
        s.createdAt = Instant.now();
        s.app = app;
        s.retweetOf = orig.id;
        state.statuses.put(s.id, s);
        pushStatus(s);
        return s;
    }

    /** statuses/unretweet: deletes u's retweet of the original; returns the original. */
    StubState.Status unretweet(StubState.User u, long id) {
        StubState.Status orig = liveOriginal(id);
        StubState.Status mine = state.retweetBy(u.id, orig.id);
        if (mine != null) delete(mine);
        return orig;
    }

    /** Marks a status deleted and pushes the delete notice to its author and the author's followers. */
    void delete(StubState.Status s) {
        s.deleted = true;
        for (StubState.Status rt : state.statuses.values())
            if (rt.retweetOf == s.id && !rt.deleted) delete(rt);
        JSONObject line = new JSONObject().put("delete", new JSONObject().put("status", new JSONObject()
                .put("id", s.id).put("id_str", Long.toString(s.id))
                .put("user_id", s.userId).put("user_id_str", Long.toString(s.userId))));
        String l = line.toString();
        streams.push(s.userId, l, false);
        for (StubState.Follow f : state.follows) if (f.followee() == s.userId) streams.push(f.follower(), l, true);
    }

    /** A live status id resolved to its original; 404/144 otherwise. */
    StubState.Status liveOriginal(long id) {
        StubState.Status s = state.live(id);
        if (s != null && s.retweetOf > 0) s = state.live(s.retweetOf);
        if (s == null) throw err(404, 144, "No status found with that ID.");
        return s;
    }

    /** Pushes a new status to its author, the author's followers, mentioned users and (retweet) the original's author. */
    private void pushStatus(StubState.Status s) {
        Map<Long, Boolean> to = new LinkedHashMap<>();     // user -> only as a follower
        to.put(s.userId, false);
        for (StubState.Follow f : state.follows) if (f.followee() == s.userId) to.putIfAbsent(f.follower(), true);
        for (StubState.User m : json.mentioned(json.rawText(s))) to.put(m.id, false);
        if (s.retweetOf > 0) to.put(state.statuses.get(s.retweetOf).userId, false);
        for (Map.Entry<Long, Boolean> e : to.entrySet()) {
            if (!streams.isOpen(e.getKey())) continue;
            StubState.User viewer = state.user(e.getKey());
            if (!state.canSee(viewer, s.userId)) continue;
            streams.push(viewer.id, json.status(s, viewer, true).toString(), e.getValue());
        }
    }

    // ------------------------------------------------------------------ favorites

    StubState.Status favorite(StubState.User u, long id) {
        StubState.Status orig = liveOriginal(id);
        if (!state.canSee(u, orig.userId)) throw err(404, 144, "No status found with that ID.");
        if (state.favorited(u.id, orig.id)) throw err(403, 139, "You have already favorited this status.");
        state.favorites.add(new StubState.Favorite(u.id, orig.id, Instant.now()));
        pushEvent("favorite", u, state.user(orig.userId), orig);
        return orig;
    }

    StubState.Status unfavorite(StubState.User u, long id) {
        StubState.Status orig = liveOriginal(id);
        if (!state.favorited(u.id, orig.id)) throw err(404, 144, "No status found with that ID.");
        state.favorites.removeIf(f -> f.user() == u.id && f.status() == orig.id);
        pushEvent("unfavorite", u, state.user(orig.userId), orig);
        return orig;
    }

    // ------------------------------------------------------------------ follows

    StubState.User follow(StubState.User u, StubState.User target) {
        if (u.id == target.id) throw err(403, 158, "You can't follow yourself.");
        // The follow is stored at once even when the target is protected, whereas the real
        // friendships/create leaves only a pending follow request for a protected account until
        // the owner approves it.
        if (!state.follows(u.id, target.id)) {
            state.follows.add(new StubState.Follow(u.id, target.id, Instant.now()));
            pushEvent("follow", u, target, null);
        }
        return target;
    }

    StubState.User unfollow(StubState.User u, StubState.User target) {
        if (state.follows.removeIf(f -> f.follower() == u.id && f.followee() == target.id) && streams.isOpen(u.id))
            streams.push(u.id, event("unfollow", u, target, null, u).toString(), false);
        return target;
    }

    // ------------------------------------------------------------------ lists

    StubState.UserList listAdd(StubState.User owner, StubState.UserList l, StubState.User member) {
        if (l.ownerId != owner.id) throw err(403, 220, "Your credentials do not allow access to this resource.");
        // No cap on the number of members is enforced in this stub, whereas a real list holds at
        // most 5,000 members.
        if (!l.members.containsKey(member.id)) {
            l.members.put(member.id, Instant.now());
            pushEvent("list_member_added", owner, member, l);
        }
        return l;
    }

    StubState.UserList listRemove(StubState.User owner, StubState.UserList l, StubState.User member) {
        if (l.ownerId != owner.id) throw err(403, 220, "Your credentials do not allow access to this resource.");
        if (l.members.remove(member.id) == null) throw err(400, 110, "The user you are trying to remove from the list is not a member.");
        pushEvent("list_member_removed", owner, member, l);
        return l;
    }

    // ------------------------------------------------------------------ direct messages

    StubState.Dm dm(StubState.User from, StubState.App app, StubState.User to, String text, long mediaId) {
        // Only a missing text is refused here, whereas the real direct message API also refuses
        // text longer than 10,000 characters.
        if (text == null) throw err(400, 214, "event.message_create.message_data.text: missing");
        if ("following".equals(to.dmFrom) && to.id != from.id && !state.follows(to.id, from.id))
            throw err(403, 349, "You cannot send messages to this user.");
        StubState.Media md = mediaId > 0 ? attachable(from, mediaId) : null;
        StubState.Dm d = new StubState.Dm();
        d.id = state.nextId();
        d.senderId = from.id;
        d.recipientId = to.id;
        d.text = text;
        d.createdAt = Instant.now();
        d.app = app;
        if (md != null) {
            md.attachedTo = d.id;
            d.mediaId = md.id;
        }
        state.dms.put(d.id, d);
        for (long uid : new long[] {to.id, from.id}) {
            if (uid == from.id && from.id == to.id) continue;
            if (streams.isOpen(uid))
                streams.push(uid, new JSONObject().put("direct_message", json.legacyDm(d, state.user(uid))).toString(), false);
        }
        return d;
    }

    // ------------------------------------------------------------------ events

    private JSONObject event(String name, StubState.User source, StubState.User target, Object targetObject,
            StubState.User viewer) {
        Object to = JSONObject.NULL;
        if (targetObject instanceof StubState.Status s) to = json.status(s, viewer, true);
        if (targetObject instanceof StubState.UserList l) to = json.userList(l, viewer);
        return new JSONObject().put("event", name).put("created_at", StubJson.date(Instant.now()))
                .put("source", json.user(source, viewer)).put("target", json.user(target, viewer)).put("target_object", to);
    }

    /** An event line to the target's and the source's streams (once when they are the same user). */
    private void pushEvent(String name, StubState.User source, StubState.User target, Object targetObject) {
        for (StubState.User v : source.id == target.id ? List.of(target) : List.of(target, source))
            if (streams.isOpen(v.id)) streams.push(v.id, event(name, source, target, targetObject, v).toString(), false);
    }

    // ------------------------------------------------------------------ POST /_stub/act

    /** Performs {"as":…, "action":…, …} and returns the created or changed object as the acting user sees it. */
    JSONObject act(JSONObject a, java.nio.file.Path seedDir) throws java.io.IOException {
        String action = a.getString("action");
        if (action.equals("drop_streams")) {
            StubState.User u = need(a.opt("user") != null ? a.opt("user") : a.opt("as"));
            return new JSONObject().put("dropped", streams.drop(u.id));
        }
        StubState.User as = need(a.opt("as"));
        StubState.App app = state.apps.isEmpty() ? null : state.apps.values().iterator().next();
        switch (action) {
            case "tweet": {
                List<Long> ids = new ArrayList<>();
                JSONArray m = a.optJSONArray("media");
                for (int i = 0; m != null && i < m.length(); i++) {
                    Object v = m.get(i);
                    if (v instanceof Number n) {
                        ids.add(n.longValue());
                    } else {
                        StubState.Media md = state.newMedia(as.id, StubState.bytes(v.toString(), seedDir), null);
                        if (md == null) throw err(400, 324, "Not an image: " + v);
                        md.videoType = StubState.str(a, "video_type");
                        ids.add(md.id);
                    }
                }
                long quote = -1;
                if (!a.isNull("quote_of")) quote = liveOriginal(a.getLong("quote_of")).id;
                long reply = a.isNull("in_reply_to") ? -1 : a.getLong("in_reply_to");
                return json.status(tweet(as, app, StubState.str(a, "text"), reply, quote, ids), as, true);
            }
            case "retweet":
                return json.status(retweet(as, app, a.getLong("id")), as, true);
            case "favorite":
                return json.status(favorite(as, a.getLong("id")), as, true);
            case "unfavorite":
                return json.status(unfavorite(as, a.getLong("id")), as, true);
            case "follow":
                return json.user(follow(as, need(a.opt("target"))), as);
            case "unfollow":
                return json.user(unfollow(as, need(a.opt("target"))), as);
            case "list_add":
                return json.userList(listAdd(as, list(as, a.opt("list")), need(a.opt("target"))), as);
            case "list_remove":
                return json.userList(listRemove(as, list(as, a.opt("list")), need(a.opt("target"))), as);
            case "dm":
                return json.dmEvent(dm(as, app, need(a.opt("to")), StubState.str(a, "text"), a.optLong("media_id", -1)));
            case "delete": {
                StubState.Status s = state.live(a.getLong("id"));
                if (s == null) throw err(404, 144, "No status found with that ID.");
                if (s.userId != as.id) throw err(403, 183, "You may not delete another user's status.");
                JSONObject out = json.status(s, as, true);
                delete(s);
                return out;
            }
            default:
                throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    private StubState.User need(Object ref) {
        StubState.User u = state.userRef(ref);
        if (u == null) throw err(404, 50, "User not found: " + ref);
        return u;
    }

    /** A list of owner by id, or by slug or name. */
    private StubState.UserList list(StubState.User owner, Object ref) {
        StubState.UserList l = null;
        if (ref instanceof Number n) l = state.lists.get(n.longValue());
        else if (ref != null) {
            String s = ref.toString();
            if (s.matches("\\d+")) l = state.lists.get(Long.parseLong(s));
            if (l == null) l = state.listBySlug(owner.id, s);
            if (l == null) l = state.listBySlug(owner.id, StubState.slugOf(s));
        }
        if (l == null) throw err(404, 34, "List not found: " + ref);
        return l;
    }
}
