/*
 * Every read and write runs while holding the INSTANCE lock, through synchronized instance methods
 * or explicit blocks, so within this process the session list and the entry files are never read
 * and rewritten by two threads at once. A session change reads all of sessions.json, changes the
 * array and writes all of it back, while entries are appended to their own session's file. Reading
 * parses each line back into a WfxLogEntry and merges all sessions by timestamp; export joins the
 * session lines and their entry lines unchanged. I/O and JSON errors are swallowed: a failed read
 * of the list counts as no sessions, and a failed write drops the change.
 */
package is.leap.android.logging;

import android.content.Context;

import is.leap.android.logging.model.WfxLogEntry;
import is.leap.android.logging.model.WfxLogSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recorded log store, kept as files in the app's files dir: "leap_logs/sessions.json" lists
 * the sessions oldest first, and "leap_logs/<sessionId>.log" holds a session's entries, one JSON
 * object a line.
 */
public final class LogUtils {

    /**
     * Besides serving the two instance methods, it is the lock that the static methods share.
     */
    public static final LogUtils INSTANCE = new LogUtils();

    private LogUtils() {
    }

    public synchronized int getSessionCount(Context context) {
        // Each call rereads and parses sessions.json; no count is kept in memory.
        return readSessions(context).length();
    }

    public synchronized void deleteOldestSession(Context context) {
        JSONArray sessions = readSessions(context);
        if (sessions.length() == 0) return;
        // Index 0 is the oldest session, since sessions are appended in the order they were
        // inserted.
        String sessionId = sessions.optJSONObject(0).optString("sessionId");
        sessions.remove(0);
        writeSessions(context, sessions);
        // The list is rewritten before the entries file is deleted, so if the delete fails the
        // file is left unlisted, and readLogs and exportLogs skip it.
        entriesFile(context, sessionId).delete();
    }

    public static void insertLog(Context context, WfxLogEntry entry) {
        // The entry goes to the file named by its own session id, and that file is created on the
        // first write.
        appendEntries(context, entry.getSessionId(), Collections.singletonList(entry));
    }

    /** Entries of one batch may belong to different sessions; each goes to its own. */
    public static void insertLogList(Context context, List<WfxLogEntry> entries) {
        for (WfxLogEntry entry : entries) {
            // Each entry opens and closes its file, so a batch costs one open per entry.
            insertLog(context, entry);
        }
    }

    public static void insertLogSessionInfo(Context context, WfxLogSession session) {
        synchronized (INSTANCE) {
            JSONArray sessions = readSessions(context);
            try {
                // putOpt skips null values, so a session that is still open stores no pausedAt or
                // endedAt key.
                sessions.put(new JSONObject()
                        .put("sessionId", session.sessionId)
                        .put("startedAt", session.startedAt)
                        .putOpt("pausedAt", session.pausedAt)
                        .putOpt("endedAt", session.endedAt)
                        .put("sdkVersion", session.sdkVersion)
                        .put("appVersion", session.appVersion));
            } catch (JSONException ignored) {
            }
            // The whole array is written back, with the new session last.
            writeSessions(context, sessions);
        }
    }

    /** A null value leaves the stored one as it is. */
    public static void updateLogSessionInfo(Context context, String sessionId, Long pausedAt, Long endedAt) {
        synchronized (INSTANCE) {
            JSONArray sessions = readSessions(context);
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.optJSONObject(i);
                // Every record with a matching id is changed, not only the first.
                if (!sessionId.equals(session.optString("sessionId"))) continue;
                try {
                    // putOpt with a null value does nothing, which is how a null argument keeps
                    // the stored value.
                    session.putOpt("pausedAt", pausedAt).putOpt("endedAt", endedAt);
                } catch (JSONException ignored) {
                }
            }
            writeSessions(context, sessions);
        }
    }

    /**
     * The recorded entries of every session, of the given types (all types when none is given),
     * by time: "ASC" newest first, "DESC" oldest first.
     */
    public static List<WfxLogEntry> readLogs(Context context, List<String> types, String sortOrder) {
        List<WfxLogEntry> entries = new ArrayList<>();
        synchronized (INSTANCE) {
            JSONArray sessions = readSessions(context);
            for (int i = 0; i < sessions.length(); i++) {
                String sessionId = sessions.optJSONObject(i).optString("sessionId");
                File file = entriesFile(context, sessionId);
                if (!file.exists()) continue;
                try {
                    // A bad line or a read error stops this session's file at that point; entries
                    // already read from it are kept, and the other sessions still go on.
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        JSONObject json = new JSONObject(line);
                        // A line without a type reads as an empty string, so it passes only when
                        // no filter is given or the filter holds an empty string.
                        if (types != null && !types.isEmpty() && !types.contains(json.optString("type"))) continue;
                        // A null fallback keeps missing fields null, as putOpt left them out; the
                        // session id comes from the list, not from the line.
                        entries.add(new WfxLogEntry(sessionId, json.optString("type", null), json.optString("subType", null),
                                json.optString("sdk", null), json.optString("title", null), json.optString("subTitle", null),
                                json.optString("message", null), json.optString("extras", null), json.getLong("timestamp")));
                    }
                } catch (IOException | JSONException ignored) {
                }
            }
        }
        // Entries of the same time stay in the order they were written.
        entries.sort(Comparator.comparingLong(WfxLogEntry::getTimestamp));
        // Reversing after the stable sort also reverses the write order of entries that have the
        // same time.
        if ("ASC".equals(sortOrder)) Collections.reverse(entries);
        return entries;
    }

    /**
     * Every session in one file for upload, oldest first: the session's line, then its entries.
     */
    public static File exportLogs(Context context) {
        // The export file in the cache dir is overwritten on each call, and it is returned even
        // when writing failed part way.
        File export = new File(context.getCacheDir(), "leap_logs.log");
        synchronized (INSTANCE) {
            JSONArray sessions = readSessions(context);
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(export), StandardCharsets.UTF_8)) {
                for (int i = 0; i < sessions.length(); i++) {
                    JSONObject session = sessions.optJSONObject(i);
                    // Each session line is the stored JSON object, so fields that were never set
                    // are absent.
                    writer.write(session.toString());
                    writer.write('\n');
                    File file = entriesFile(context, session.optString("sessionId"));
                    // The entries file already ends every line with a newline, so the lines join
                    // directly.
                    if (file.exists()) writer.write(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        }
        return export;
    }

    private static void appendEntries(Context context, String sessionId, List<WfxLogEntry> entries) {
        synchronized (INSTANCE) {
            // The true flag appends. Opening the writer in the try statement closes it, and so
            // flushes the written lines, even on error.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(entriesFile(context, sessionId), true), StandardCharsets.UTF_8)) {
                for (WfxLogEntry entry : entries) {
                    // Keys whose value is null are left out, while the timestamp is always
                    // written.
                    JSONObject json = new JSONObject()
                            .putOpt("type", entry.getType())
                            .putOpt("subType", entry.getSubType())
                            .putOpt("sdk", entry.getSdk())
                            .putOpt("title", entry.getTitle())
                            .putOpt("subTitle", entry.getSubTitle())
                            .putOpt("message", entry.getMessage())
                            .putOpt("extras", entry.getExtras())
                            .put("timestamp", entry.getTimestamp());
                    writer.write(json.toString());
                    writer.write('\n');
                }
            } catch (IOException | JSONException ignored) {
            }
        }
    }

    private static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "leap_logs");
        // Called on every access so that the folder exists before any file in it is opened; an
        // existing folder is left as it is.
        folder.mkdirs();
        return folder;
    }

    private static File entriesFile(Context context, String sessionId) {
        return new File(folder(context), sessionId + ".log");
    }

    private static JSONArray readSessions(Context context) {
        File file = new File(folder(context), "sessions.json");
        // No file yet means no sessions.
        if (!file.exists()) return new JSONArray();
        try {
            return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // An unreadable or malformed list also counts as empty.
            return new JSONArray();
        }
    }

    private static void writeSessions(Context context, JSONArray sessions) {
        try {
            // Files.write replaces the file's whole content.
            Files.write(new File(folder(context), "sessions.json").toPath(), sessions.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
