package com.zallezo.meams.field;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure rules shared with the background alert service.
 *
 * These are Android-free: channel routing, deep links, local titles and bodies, notification ids
 * and Server-Sent Events parsing.
 */
public final class AlertRules {
    private AlertRules() {}

    // Notification channel ids.
    public static final String CH_URGENT   = "meams_urgent";   // recalls, DNU, urgent tickets
    public static final String CH_JOBS     = "meams_jobs";      // assignments and status changes
    public static final String CH_MESSAGES = "meams_messages";  // tickets chat + task chat
    public static final String CH_SERVICE  = "meams_service";   // persistent "checking server" notice
    public static final String CH_OTHER    = "meams_other";

    /** Route an alert to its channel: urgent priority first, then by the type the server sent. */
    public static String channelFor(String type, String priority) {
        // A null type goes to CH_OTHER unless the priority is urgent.
        if (type == null) type = "";
        // Order matters: the message types are tested before the "ticket_" and "task_" prefixes,
        // or ticket_message and task_comment would land on the jobs channel. An urgent priority
        // overrides any type, and a null priority is not urgent.
        if ("urgent".equals(priority) || type.equals("asset_dnu") || type.equals("recall"))
            return CH_URGENT;
        if (type.equals("chat_message") || type.equals("ticket_message")
                || type.equals("task_comment") || type.equals("call_missed")) return CH_MESSAGES;
        if (type.startsWith("ticket_") || type.startsWith("job_") || type.startsWith("pm_")
                || type.startsWith("safety_") || type.startsWith("reading_")
                || type.equals("checkin_blocked") || type.startsWith("task_")) return CH_JOBS;
        return CH_OTHER;
    }

    /** The payload's priority, else the one in a ticket_new title, else "normal". */
    public static String priorityOf(String type, String title, String priority) {
        if (priority != null && !priority.isEmpty()) return priority;
        if ("ticket_new".equals(type) && title != null) {
            // With more than two parts, the second is taken, so "New ticket · high · x" gives
            // "high".
            String[] p = title.split(" · ");
            if (p.length > 1) return p[1].trim();  // "New ticket · medium" ends in the priority key
        }
        return "normal";
    }

    /**
     * Only the first match counts. This accepts "J" plus four or more digits, or two digits, a
     * dash and four or more digits, optionally after "T" and an uppercase prefix ending in a dash.
     * For example, "New ticket T24-0153 · high" yields "T24-0153".
     */
    private static final Pattern NUMBER = Pattern.compile(
            "\\b(?:J\\d{4,}|(?:[A-Z][A-Z0-9]*-)?T?\\d{2}-\\d{4,})\\b");

    /** The ticket/job number embedded in the English server text, if one is present. */
    public static String numberOf(String text) {
        Matcher m = NUMBER.matcher(text == null ? "" : text);
        return m.find() ? m.group() : "";
    }

    /**
     * The replacement is literal, not a regex, so values containing '$' or '\' go in unchanged.
     * With b null, only the first placeholder is filled.
     */
    private static String fill(String template, String a, String av, String b, String bv) {
        String out = template.replace("{" + a + "}", av);
        return b == null ? out : out.replace("{" + b + "}", bv);
    }

    private static String enc(String v) {
        try { return URLEncoder.encode(v, StandardCharsets.UTF_8.name()); } catch (Exception e) { return ""; }
    }

    /**
     * The deep link a background notification should open when tapped.
     *
     * Only app-relative paths are accepted; anything else opens the root.
     */
    public static String deepLink(String link, String type, String id) {
        String safe = link != null && link.startsWith("/") && !link.startsWith("//") ? link : "/";
        return "meamsfield://open?link=" + enc(safe) + "&type=" + enc(type == null ? "" : type)
                + "&id=" + enc(id == null ? "" : id);
    }

    /**
     * The locally rendered title for an alert, using the dictionary entries in {@code s}.
     * Returns the English text unchanged when no dictionary entry applies.
     */
    public static String localTitle(String type, String englishTitle, Map<String, String> s) {
        String t = englishTitle == null ? "" : englishTitle;
        String num = numberOf(t);
        if (s == null || type == null) return t;
        // Each case keeps the English title when its dictionary entry is missing or the text holds
        // no number.
        switch (type) {
            case "ticket_new": {
                // The priority key is shown through its "pr_" entry if there is one, else as the
                // raw key.
                String pri = t.split(" · ").length > 1 ? t.split(" · ")[1].trim() : "";
                String f = s.get("n_new");
                return (f != null && !num.isEmpty())
                        ? fill(f, "number", num, "priority", s.containsKey("pr_" + pri) ? s.get("pr_" + pri) : pri)
                        : t;
            }
            case "job_assigned":
            case "ticket_assigned": {
                String f = s.get("n_assigned");
                return (f != null && !num.isEmpty()) ? fill(f, "number", num, null, null) : t;
            }
            case "ticket_message": {
                // The name is the text before the first separator, or the whole title when there
                // is none.
                String name = t.split(" · ")[0];
                String f = s.get("n_message");
                return (f != null && !num.isEmpty()) ? fill(f, "name", name, "number", num) : t;
            }
            case "ticket_accepted": {
                String f = s.get("n_accepted");
                return (f != null && !num.isEmpty()) ? fill(f, "number", num, null, null) : t;
            }
            case "call_missed": {
                String f = s.get("n_call_missed");
                int i = t.indexOf(" from ");
                // 6 is the length of " from "; the name is everything after its first occurrence.
                return (f != null && i >= 0) ? fill(f, "name", t.substring(i + 6), null, null) : t;
            }
            case "checkin_blocked": {
                String f = s.get("n_checkin_blocked");
                return (f != null && !num.isEmpty()) ? fill(f, "number", num, null, null) : t;
            }
        }
        return t;
    }

    /**
     * The body for an alert. A job assignment without a body uses the part of the title after the
     * first separator.
     */
    public static String localBody(String type, String englishTitle, String payloadBody) {
        if ((payloadBody == null || payloadBody.isEmpty()) && "job_assigned".equals(type) && englishTitle != null) {
            // The limit of 2 keeps later separators in the body: "Job assigned · J1234 · Pump
            // check" gives "J1234 · Pump check".
            String[] p = englishTitle.split(" · ", 2);
            if (p.length > 1) return p[1];
        }
        return payloadBody == null ? "" : payloadBody;
    }

    /** Stable notification id from a server event identity, so replays replace rather than duplicate. */
    public static int notificationId(String serverId) {
        int h = 0;
        // This uses the same 31-multiplier hash as String.hashCode, so ids do not change across
        // processes. For example, "ab" gives 97*31+98 = 3105, which becomes id 3106.
        for (int i = 0; i < serverId.length(); i++) h = h * 31 + serverId.charAt(i);
        return (Math.abs(h) % 2147483000) + 1;
    }

    /**
     * One Server-Sent Events event under construction, fed line by line.
     *
     * Line splitting is the caller's; this holds only the assembly rules.
     */
    public static final class Sse {
        private final StringBuilder buf = new StringBuilder();
        private String ev = null;
        private String lastId = null;

        public String event = null;       // set once an event completes
        public String data = null;
        public String id = null;
        public boolean heartbeat = false; // a ':' comment line, evidence of the far end and nothing else

        /** Feed one line. True once a complete event is ready in {@link #event} / {@link #data}. */
        public boolean line(String line) {
            heartbeat = false;
            // A blank line completes the event. A blank line with no data and no event name, such
            // as a second blank in a row, yields nothing.
            if (line.isEmpty()) {
                if (buf.length() == 0 && ev == null) return false;
                event = ev == null ? "message" : ev;
                data = buf.toString();
                // lastId is not reset per event, so an event with no id line carries the last id
                // seen.
                id = lastId;
                buf.setLength(0);
                ev = null;
                return true;
            }
            if (line.startsWith(":")) { heartbeat = true; return false; }
            int c = line.indexOf(':');
            String field = c < 0 ? line : line.substring(0, c);
            // Only one leading space is stripped. A line without ':' is a field name with an empty
            // value.
            String val = c < 0 ? "" : line.substring(c + 1);
            if (val.startsWith(" ")) val = val.substring(1);
            switch (field) {
                case "event": ev = val; break;
                case "data":  if (buf.length() > 0) buf.append('\n'); buf.append(val); break;
                case "id":    lastId = val; break;
                // Unknown fields such as "retry" are ignored.
                default: break;
            }
            return false;
        }
    }
}
