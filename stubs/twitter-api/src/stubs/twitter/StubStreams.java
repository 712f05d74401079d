// Part of the stand-in for the Twitter API used by tests and by the start command (not app code).
// Open user-stream connections of the stand-in: queues filled under the state
// lock, drained by each connection's own thread without it.
package stubs.twitter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

/** The user streams: one Conn per open POST /1.1/user.json. Thread-safe without the state lock. */
final class StubStreams {
    private static final String CLOSE = new String("<close>");

    static final class Conn {
        final long userId;
        final boolean withUser;       // with=user: no statuses of followed users
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        volatile boolean closed;

        Conn(long userId, boolean withUser) {
            this.userId = userId;
            this.withUser = withUser;
        }
    }

    private final Map<Long, List<Conn>> conns = new ConcurrentHashMap<>();
    private final Map<Long, AtomicLong> linesSent = new ConcurrentHashMap<>();
    private final Map<Long, String> names = new ConcurrentHashMap<>();
    volatile long keepaliveMillis = 10_000;

    Conn open(StubState.User u, boolean withUser) {
        Conn c = new Conn(u.id, withUser);
        names.put(u.id, u.screenName);
        conns.computeIfAbsent(u.id, k -> new CopyOnWriteArrayList<>()).add(c);
        linesSent.computeIfAbsent(u.id, k -> new AtomicLong());
        return c;
    }

    /** true when userId has a stream open. */
    boolean isOpen(long userId) {
        List<Conn> l = conns.get(userId);
        return l != null && !l.isEmpty();
    }

    /** Queues a line for every stream of userId; followerOnly lines skip with=user streams. */
    void push(long userId, String line, boolean followerOnly) {
        List<Conn> l = conns.get(userId);
        if (l == null) return;
        for (Conn c : l) if (!c.closed && !(followerOnly && c.withUser)) c.queue.offer(line);
    }

    /** Closes every stream of userId; returns how many. */
    int drop(long userId) {
        List<Conn> l = conns.remove(userId);
        if (l == null) return 0;
        for (Conn c : l) close(c);
        return l.size();
    }

    /** Closes all streams and forgets the counts (reset). */
    void dropAll() {
        for (Long uid : conns.keySet()) drop(uid);
        linesSent.clear();
        names.clear();
    }

    private static void close(Conn c) {
        c.closed = true;
        c.queue.offer(CLOSE);
    }

    private void remove(Conn c) {
        c.closed = true;
        List<Conn> l = conns.get(c.userId);
        if (l != null) l.remove(c);
    }

    /**
     * Writes the stream until it is dropped or the client goes away: queued lines as they come,
     * a bare CRLF after keepaliveMillis of silence. Runs on the request thread, never under the state lock.
     */
    void serve(Conn c, OutputStream out) {
        try {
            while (!c.closed) {
                String line = c.queue.poll(keepaliveMillis, TimeUnit.MILLISECONDS);
                if (line == CLOSE) break;
                if (line == null) {
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                    linesSent.computeIfAbsent(c.userId, k -> new AtomicLong()).incrementAndGet();
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the server is stopping
        } finally {
            remove(c);
            try {
                out.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }

    /** {"streams":[{"user_id","screen_name","connections","lines_sent"}…]} for every user that has connected. */
    JSONObject json() {
        JSONArray a = new JSONArray();
        for (Map.Entry<Long, AtomicLong> e : linesSent.entrySet()) {
            List<Conn> l = conns.get(e.getKey());
            a.put(new JSONObject().put("user_id", e.getKey().longValue()).put("screen_name", names.get(e.getKey()))
                    .put("connections", l == null ? 0 : l.size()).put("lines_sent", e.getValue().get()));
        }
        return new JSONObject().put("streams", a);
    }
}
