// Part of the stand-in for the Twitter API used by tests and by the start command (not app code).
// REST v1.1 handlers of the stand-in, plus the short-link and long-tweet services.
package stubs.twitter;

import static stubs.twitter.TwitterStubServer.err;
import static stubs.twitter.TwitterStubServer.json;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import stubs.twitter.TwitterStubServer.FilePart;
import stubs.twitter.TwitterStubServer.Req;
import stubs.twitter.TwitterStubServer.Resp;
import twitter4j.JSONArray;
import twitter4j.JSONObject;

/** The API handlers; each runs under the state lock with r.user set (Kind.API). */
final class StubApi {
    private final StubState state;
    private final StubJson json;
    private final StubActions actions;

    StubApi(StubState state, StubJson json, StubActions actions) {
        this.state = state;
        this.json = json;
        this.actions = actions;
    }

    // ------------------------------------------------------------------ parameters

    static long longParam(Req r, String k, long def) {
        String v = r.param(k);
        if (v == null || v.isEmpty()) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw err(400, 44, k + " parameter is invalid.");
        }
    }

    private static boolean myRetweet(Req r) {
        String v = r.param("include_my_retweet");
        return v != null && (v.equals("true") || v.equals("1") || v.equals("t"));
    }

    /** The user named by user_id or screen_name (notFoundCode when unknown); the viewer when neither is given and self. */
    private StubState.User user(Req r, int notFoundCode, boolean self) {
        StubState.User u;
        if (r.param("user_id") != null) u = state.user(longParam(r, "user_id", -1));
        else if (r.param("screen_name") != null) u = state.userByScreenName(r.param("screen_name"));
        else if (self) return r.user;
        else throw err(400, 38, "user_id or screen_name parameter is missing.");
        if (u == null) throw err(404, notFoundCode, notFoundCode == 108 ? "Cannot find specified user." : "User not found.");
        return u;
    }

    /** Newest first, since_id exclusive, max_id inclusive, count capped. */
    private static List<StubState.Status> page(List<StubState.Status> all, Req r, int def, int cap) {
        long since = longParam(r, "since_id", -1), max = longParam(r, "max_id", -1);
        int count = (int) Math.max(1, Math.min(cap, longParam(r, "count", def)));
        all.sort(Comparator.comparingLong((StubState.Status s) -> s.id).reversed());
        List<StubState.Status> out = new ArrayList<>();
        for (StubState.Status s : all) {
            if (since > 0 && s.id <= since) continue;
            if (max > 0 && s.id > max) continue;
            if (out.size() == count) break;
            out.add(s);
        }
        return out;
    }

    private List<StubState.Status> select(StubState.User viewer, Predicate<StubState.Status> p) {
        List<StubState.Status> out = new ArrayList<>();
        for (StubState.Status s : state.statuses.values())
            if (!s.deleted && state.canSee(viewer, s.userId) && p.test(s)) out.add(s);
        return out;
    }

    private Resp statuses(List<StubState.Status> list, StubState.User viewer, boolean myRetweet) {
        JSONArray a = new JSONArray();
        for (StubState.Status s : list) a.put(json.status(s, viewer, myRetweet));
        return json(200, a);
    }

    private StubState.Status pathStatus(Req r) {
        StubState.Status s = state.live(Long.parseLong(r.m.group(1)));
        if (s == null) throw err(404, 144, "No status found with that ID.");
        if (!state.canSee(r.user, s.userId)) throw err(403, 179, "Sorry, you are not authorized to see this status.");
        return s;
    }

    // ------------------------------------------------------------------ statuses

    Resp show(Req r) {
        return json(200, json.status(pathStatus(r), r.user, myRetweet(r)));
    }

    Resp retweets(Req r) {
        StubState.Status orig = pathStatus(r);
        if (orig.retweetOf > 0) orig = state.statuses.get(orig.retweetOf);
        long id = orig.id;
        return statuses(page(select(r.user, s -> s.retweetOf == id), r, 100, 100), r.user, false);
    }

    Resp update(Req r) {
        List<Long> ids = new ArrayList<>();
        String mi = r.param("media_ids");
        if (mi != null && !mi.isBlank())
            for (String p : mi.split(",")) {
                try {
                    ids.add(Long.parseLong(p.trim()));
                } catch (NumberFormatException e) {
                    throw err(400, 324, "The validation of media ids failed.");
                }
            }
        long quote = -1;
        String au = r.param("attachment_url");
        if (au != null && !au.isBlank()) quote = actions.quoted(au).id;
        StubState.Status s = actions.tweet(r.user, r.app, r.param("status"), longParam(r, "in_reply_to_status_id", -1),
                quote, ids);
        return json(200, json.status(s, r.user, false));
    }

    Resp updateWithMedia(Req r) {
        FilePart f = r.files.get("media[]");
        if (f == null) f = r.files.get("media");
        if (f == null) throw err(400, 38, "media parameter is missing.");
        StubState.Media md = state.newMedia(r.user.id, f.bytes(), null);
        if (md == null) throw err(400, 324, "The media is not an image.");
        List<Long> ids = new ArrayList<>();
        ids.add(md.id);
        try {
            StubState.Status s = actions.tweet(r.user, r.app, r.param("status"), longParam(r, "in_reply_to_status_id", -1),
                    -1, ids);
            return json(200, json.status(s, r.user, false));
        } catch (RuntimeException e) {
            state.media.remove(md.id);
            throw e;
        }
    }

    Resp retweet(Req r) {
        return json(200, json.status(actions.retweet(r.user, r.app, Long.parseLong(r.m.group(1))), r.user, false));
    }

    Resp unretweet(Req r) {
        return json(200, json.status(actions.unretweet(r.user, Long.parseLong(r.m.group(1))), r.user, false));
    }

    /** statuses/destroy/{id}: the author deletes a status (delete notice pushed); returns it. */
    Resp destroy(Req r) {
        StubState.Status s = pathStatus(r);
        if (s.userId != r.user.id) throw err(403, 183, "You may not delete another user's status.");
        JSONObject out = json.status(s, r.user, false);
        actions.delete(s);
        return json(200, out);
    }

    Resp favoriteCreate(Req r) {
        return json(200, json.status(actions.favorite(r.user, idParam(r)), r.user, false));
    }

    Resp favoriteDestroy(Req r) {
        return json(200, json.status(actions.unfavorite(r.user, idParam(r)), r.user, false));
    }

    private static long idParam(Req r) {
        long id = longParam(r, "id", -1);
        if (id < 0) throw err(400, 38, "id parameter is missing.");
        return id;
    }

    Resp mentions(Req r) {
        long me = r.user.id;
        return statuses(page(select(r.user, s -> s.retweetOf < 0 && json.mentioned(s.text).contains(state.user(me))),
                r, 20, 200), r.user, myRetweet(r));
    }

    Resp home(Req r) {
        long me = r.user.id;
        // Every status of the viewer and of the users the viewer follows stays reachable through
        // since_id and max_id paging, whereas the real home_timeline returns at most about the 800
        // most recent tweets.
        return statuses(page(select(r.user, s -> s.userId == me || state.follows(me, s.userId)), r, 20, 200),
                r.user, myRetweet(r));
    }

    Resp userTimeline(Req r) {
        StubState.User u = user(r, 34, true);
        if (!state.canSee(r.user, u.id)) throw err(401, 179, "Not authorized.");
        String rts = r.param("include_rts");
        boolean withRts = rts == null || !(rts.equals("false") || rts.equals("0"));
        // All of the user's matching statuses stay reachable through paging, whereas the real
        // user_timeline returns only the 3,200 most recent tweets.
        return statuses(page(select(r.user, s -> s.userId == u.id && (withRts || s.retweetOf < 0)), r, 20, 200),
                r.user, myRetweet(r));
    }

    // ------------------------------------------------------------------ search

    Resp search(Req r) {
        String q = r.param("q");
        if (q == null || q.isBlank()) throw err(400, 25, "Query parameters are missing.");
        List<Predicate<StubState.Status>> terms = new ArrayList<>();
        boolean[] retweets = {false};
        for (String t : q.trim().split("\\s+")) {
            String lt = t.toLowerCase(Locale.ROOT);
            if (lt.equals("include:retweets") || lt.equals("include:nativeretweets")) {
                retweets[0] = true;
            } else if (lt.startsWith("from:")) {
                String n = t.substring(5);
                terms.add(s -> state.user(s.userId).screenName.equalsIgnoreCase(n));
            } else if (lt.startsWith("to:")) {
                String n = t.substring(3);
                terms.add(s -> n.equalsIgnoreCase(s.inReplyToScreenName)
                        || json.rawText(s).toLowerCase(Locale.ROOT).matches("@" + java.util.regex.Pattern.quote(n.toLowerCase(Locale.ROOT)) + "(?![A-Za-z0-9_])[\\s\\S]*"));
            } else if (lt.equals("filter:images") || lt.equals("filter:media") || lt.equals("filter:twimg")) {
                terms.add(s -> !orig(s).mediaIds.isEmpty());
            } else if (lt.equals("filter:links")) {
                terms.add(s -> !orig(s).mediaIds.isEmpty() || StubJson.hasUrl(json.rawText(s)));
            } else if (lt.startsWith("@") && lt.length() > 1) {
                String n = t.substring(1);
                terms.add(s -> json.mentioned(json.rawText(s)).stream().anyMatch(u -> u.screenName.equalsIgnoreCase(n)));
            } else if (lt.startsWith("-") || lt.matches("[a-z_]+:.*") || lt.equals("or")) {
                // exclude:retweets, -filter:retweets, lang:xx and other operators: accepted and ignored
            } else {
                String w = t.replaceAll("^\"|\"$", "").toLowerCase(Locale.ROOT);
                if (!w.isEmpty()) terms.add(s -> json.rawText(s).toLowerCase(Locale.ROOT).contains(w));
            }
        }
        // Every stored status is searched, however old, whereas the real standard search covers
        // only about the last seven days.
        List<StubState.Status> all = select(r.user, s -> (retweets[0] || s.retweetOf < 0) && terms.stream().allMatch(p -> p.test(s)));
        int count = (int) Math.max(1, Math.min(100, longParam(r, "count", 15)));
        List<StubState.Status> page = page(all, r, 15, 100);
        JSONArray a = new JSONArray();
        for (StubState.Status s : page) a.put(json.status(s, r.user, false));
        long maxId = page.isEmpty() ? 0 : page.get(0).id, sinceId = longParam(r, "since_id", 0);
        String eq = TwitterStubServer.enc(q);
        // completed_in is always 0.001 here, whereas the real search reports the time the query
        // actually took.
        JSONObject meta = new JSONObject().put("completed_in", 0.001).put("max_id", maxId).put("max_id_str", Long.toString(maxId))
                .put("since_id", sinceId).put("since_id_str", Long.toString(sinceId)).put("query", eq)
                .put("refresh_url", "?since_id=" + maxId + "&q=" + eq + "&include_entities=1").put("count", count);
        if (!page.isEmpty()) {
            long last = page.get(page.size() - 1).id;
            boolean more = all.stream().anyMatch(s -> s.id < last && (sinceId <= 0 || s.id > sinceId));
            if (more) meta.put("next_results", "?max_id=" + (last - 1) + "&q=" + eq + "&count=" + count + "&include_entities=1");
        }
        return json(200, new JSONObject().put("statuses", a).put("search_metadata", meta));
    }

    private StubState.Status orig(StubState.Status s) {
        return s.retweetOf > 0 ? state.statuses.get(s.retweetOf) : s;
    }

    // ------------------------------------------------------------------ media

    Resp upload(Req r) {
        byte[] bytes;
        FilePart f = r.files.get("media");
        if (f != null) bytes = f.bytes();
        else if (r.param("media_data") != null) bytes = java.util.Base64.getMimeDecoder().decode(r.param("media_data"));
        else throw err(400, 38, "media parameter is missing.");
        // No size limit is checked before the bytes are stored, whereas the real upload endpoint
        // refuses images larger than 5 MB.
        StubState.Media md = state.newMedia(r.user.id, bytes, null);
        if (md == null) throw err(400, 324, "The media is not an image.");
        return json(200, StubJson.uploadedMedia(md));
    }

    // ------------------------------------------------------------------ lists

    /** The list named by list_id, or slug + owner_id/owner_screen_name; 404/34 when unknown or private to another. */
    private StubState.UserList list(Req r) {
        StubState.UserList l;
        if (r.param("list_id") != null) {
            l = state.lists.get(longParam(r, "list_id", -1));
        } else if (r.param("slug") != null) {
            StubState.User owner = r.param("owner_id") != null ? state.user(longParam(r, "owner_id", -1))
                    : state.userByScreenName(r.param("owner_screen_name"));
            l = owner == null ? null : state.listBySlug(owner.id, r.param("slug"));
        } else {
            throw err(400, 112, "You must specify either a list ID or a slug and owner.");
        }
        if (l == null || ("private".equals(l.mode) && l.ownerId != r.user.id)) throw err(404, 34, "Sorry, that page does not exist.");
        return l;
    }

    private static String mode(Req r, String def) {
        String m = r.param("mode");
        return m == null ? def : m.equals("private") ? "private" : "public";
    }

    Resp listCreate(Req r) {
        String name = r.param("name");
        if (name == null || name.isBlank() || name.codePointCount(0, name.length()) > 25)
            throw err(403, 121, "The list name is invalid.");
        // The number of lists an owner may create is not capped here, whereas the real API allows
        // a user at most 1,000 lists.
        StubState.UserList l = new StubState.UserList();
        l.id = state.nextId();
        l.ownerId = r.user.id;
        l.name = name;
        l.description = r.param("description") == null ? "" : r.param("description");
        l.mode = mode(r, "public");
        l.createdAt = Instant.now();
        l.slug = state.uniqueSlug(l.ownerId, StubState.slugOf(name), l.id);
        state.lists.put(l.id, l);
        return json(200, json.userList(l, r.user));
    }

    Resp listUpdate(Req r) {
        StubState.UserList l = list(r);
        if (l.ownerId != r.user.id) throw err(403, 220, "Your credentials do not allow access to this resource.");
        String name = r.param("name");
        if (name != null) {
            if (name.isBlank() || name.codePointCount(0, name.length()) > 25) throw err(403, 121, "The list name is invalid.");
            if (!name.equals(l.name)) {
                String slug = StubState.slugOf(name);
                if (!slug.equals(l.slug) && !l.slugAliases.contains(slug)) {
                    l.slugAliases.add(l.slug);
                    l.slug = state.uniqueSlug(l.ownerId, slug, l.id);
                } else if (!slug.equals(l.slug)) {
                    l.slugAliases.add(l.slug);
                    l.slugAliases.remove(slug);
                    l.slug = slug;
                }
                l.name = name;
            }
        }
        if (r.param("description") != null) l.description = r.param("description");
        l.mode = mode(r, l.mode);
        return json(200, json.userList(l, r.user));
    }

    Resp listMemberCreate(Req r) {
        StubState.UserList l = list(r);
        return json(200, json.userList(actions.listAdd(r.user, l, user(r, 108, false)), r.user));
    }

    Resp listMemberDestroy(Req r) {
        StubState.UserList l = list(r);
        return json(200, json.userList(actions.listRemove(r.user, l, user(r, 108, false)), r.user));
    }

    /** Cursor list, most recently added first; cursor = 1-based offset, -1 = first page, next 0 = last page. */
    Resp listMembers(Req r) {
        StubState.UserList l = list(r);
        List<Long> ids = new ArrayList<>(l.members.keySet());
        java.util.Collections.reverse(ids);
        int count = (int) Math.max(1, Math.min(5000, longParam(r, "count", 20)));
        long cursor = longParam(r, "cursor", -1);
        int from = cursor <= 0 ? 0 : (int) Math.min(ids.size(), cursor - 1);
        int to = Math.min(ids.size(), from + count);
        JSONArray users = new JSONArray();
        for (long id : ids.subList(from, to)) users.put(json.user(state.user(id), r.user));
        long next = to < ids.size() ? to + 1 : 0;
        long prev = from == 0 ? 0 : (from - count <= 0 ? -1 : from - count + 1);
        return json(200, new JSONObject().put("users", users).put("next_cursor", next).put("next_cursor_str", Long.toString(next))
                .put("previous_cursor", prev).put("previous_cursor_str", Long.toString(prev)));
    }

    /** lists/list.json: the lists the user owns (another user's private lists hidden), oldest first. */
    Resp lists(Req r) {
        StubState.User u = user(r, 34, true);
        JSONArray a = new JSONArray();
        for (StubState.UserList l : state.lists.values())
            if (l.ownerId == u.id && (u.id == r.user.id || !"private".equals(l.mode))) a.put(json.userList(l, r.user));
        return json(200, a);
    }

    Resp listShow(Req r) {
        return json(200, json.userList(list(r), r.user));
    }

    // ------------------------------------------------------------------ account

    Resp updateProfile(Req r) {
        String[][] limits = {{"name", "50"}, {"url", "100"}, {"location", "30"}, {"description", "160"}};
        for (String[] l : limits) {
            String v = r.param(l[0]);
            if (v != null && v.codePointCount(0, v.length()) > Integer.parseInt(l[1]))
                throw err(403, 120, "Account update failed: " + l[0] + " is too long (maximum is " + l[1] + " characters).");
        }
        StubState.User u = r.user;
        if (r.param("name") != null && !r.param("name").isBlank()) u.name = r.param("name");
        if (r.param("url") != null) u.url = r.param("url").isEmpty() ? null : r.param("url");
        if (r.param("location") != null) u.location = r.param("location");
        if (r.param("description") != null) u.description = r.param("description");
        return json(200, json.user(u, u));
    }

    Resp updateProfileImage(Req r) {
        FilePart f = r.files.get("image");
        if (f == null) throw err(400, 38, "image parameter is missing.");
        // Any accepted image is taken whatever its size, whereas the real update_profile_image
        // refuses images of 700 KB or more.
        StubState.Image img = StubState.image(f.bytes());
        if (img == null) throw err(400, 131, "The image is not a supported format.");
        img.imgId = ++state.lastImageId;
        r.user.profileImage = img;
        return json(200, json.user(r.user, r.user));
    }

    Resp updateProfileBanner(Req r) {
        FilePart f = r.files.get("banner");
        if (f == null) throw err(400, 38, "banner parameter is missing.");
        // Any accepted image is taken whatever its size, whereas the real update_profile_banner
        // refuses images larger than 5 MB.
        StubState.Image img = StubState.image(f.bytes());
        if (img == null) throw err(400, 131, "The image is not a supported format.");
        long sec = Instant.now().getEpochSecond();
        img.imgId = r.user.banner != null && r.user.banner.imgId >= sec ? r.user.banner.imgId + 1 : sec;
        r.user.banner = img;
        return new Resp(201, "application/json; charset=utf-8", new byte[0]);
    }

    // ------------------------------------------------------------------ direct messages

    Resp dmNew(Req r) {
        JSONObject ev = r.json().optJSONObject("event");
        JSONObject mc = ev == null ? null : ev.optJSONObject("message_create");
        if (mc == null || mc.optJSONObject("target") == null || mc.optJSONObject("message_data") == null)
            throw err(400, 214, "event.message_create: missing");
        StubState.User to = state.userRef(mc.getJSONObject("target").get("recipient_id").toString());
        if (to == null || !mc.getJSONObject("target").get("recipient_id").toString().matches("\\d+"))
            throw err(404, 50, "User not found.");
        JSONObject data = mc.getJSONObject("message_data");
        long mediaId = -1;
        JSONObject att = data.optJSONObject("attachment");
        if (att != null && att.optJSONObject("media") != null) mediaId = att.getJSONObject("media").optLong("id", 0);
        if (att != null && mediaId <= 0) throw err(400, 324, "The validation of media ids failed.");
        StubState.Dm d = actions.dm(r.user, r.app, to, StubState.str(data, "text"), mediaId);
        return json(200, new JSONObject().put("event", json.dmEvent(d)));
    }

    /** events/list: the DMs I sent or received in the last 30 days, newest first; cursor = offset. */
    Resp dmList(Req r) {
        Instant since = Instant.now().minus(Duration.ofDays(30));
        List<StubState.Dm> mine = new ArrayList<>();
        for (StubState.Dm d : state.dms.values())
            if ((d.senderId == r.user.id || d.recipientId == r.user.id) && d.createdAt.isAfter(since)) mine.add(d);
        mine.sort(Comparator.comparingLong((StubState.Dm d) -> d.id).reversed());
        int count = (int) Math.max(1, Math.min(50, longParam(r, "count", 20)));
        int from = (int) Math.min(mine.size(), Math.max(0, longParam(r, "cursor", 0)));
        int to = Math.min(mine.size(), from + count);
        JSONArray a = new JSONArray();
        for (StubState.Dm d : mine.subList(from, to)) a.put(json.dmEvent(d));
        JSONObject o = new JSONObject().put("events", a);
        if (to < mine.size()) o.put("next_cursor", Integer.toString(to));
        return json(200, o);
    }

    Resp dmShow(Req r) {
        StubState.Dm d = state.dms.get(idParam(r));
        if (d == null || (d.senderId != r.user.id && d.recipientId != r.user.id)) throw err(404, 34, "Sorry, that page does not exist.");
        return json(200, new JSONObject().put("event", json.dmEvent(d)));
    }

    // ------------------------------------------------------------------ short links and the long-tweet service

    Resp shortLink(Req r) {
        String target = state.shortLinks.get(r.m.group(1));
        if (target == null) return json(404, StubJson.error(34, "Sorry, that page does not exist."));
        if (!target.matches("(?i)[a-z][a-z0-9+.-]*:.*"))
            target = json.publicBase() + (target.startsWith("/") ? "" : "/") + target;
        return new Resp(301, "text/html; charset=utf-8", new byte[0]).header("Location", target);
    }

    /** POST /2/posts: keeps the full text and answers the link and the tweet preview. */
    Resp longPostCreate(Req r) {
        String content = r.param("content");
        if (content == null && r.bodyText().trim().startsWith("{")) content = StubState.str(r.json(), "content");
        if (content == null || content.isBlank()) return json(400, new JSONObject().put("error", "content is missing"));
        JSONObject body = r.bodyText().trim().startsWith("{") ? r.json() : null;
        StubState.LongPost lp = new StubState.LongPost();
        lp.id = state.nextId();
        lp.userId = r.user.id;
        lp.content = content;
        lp.replyToId = r.param("reply_to_id") != null ? r.param("reply_to_id") : body == null ? null : StubState.str(body, "reply_to_id");
        lp.replyToScreenName = r.param("reply_to_screen_name") != null ? r.param("reply_to_screen_name")
                : body == null ? null : StubState.str(body, "reply_to_screen_name");
        lp.createdAt = Instant.now();
        state.longPosts.put(lp.id, lp);
        return json(200, json.longPost(lp));
    }

    Resp longPostShow(Req r) {
        StubState.LongPost lp = state.longPosts.get(Long.parseLong(r.m.group(1)));
        if (lp == null) return TwitterStubServer.text(404, "Not found.");
        return TwitterStubServer.text(200, lp.content);
    }
}
