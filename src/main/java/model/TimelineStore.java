package model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's timeline as the server gives it, oldest entry first so that the newest is at the
 * bottom of the feed.
 */
public class TimelineStore {
    /**
     * The format of an entry's "date" on the server.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * One entry: a shop's message ("shop"), the member's own note ("user") or a notice from the
     * app, with up to four image ids (0 for none).
     */
    public static class TimelineEntry {
        final JSONObject json;
        final Date date;

        TimelineEntry(JSONObject json) {
            this.json = json;
            Date parsed;
            try {
                parsed = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(json.optString("date"));
            } catch (ParseException e) {
                parsed = new Date(0);
            }
            date = parsed;
        }

        public int getId() {
            return json.optInt("id");
        }

        public String getType() {
            return json.optString("type");
        }

        public String getText() {
            return json.optString("text");
        }

        public Date getDate() {
            return date;
        }

        public int getThumbId1() {
            return json.optInt("thumbId1");
        }

        public int getThumbId2() {
            return json.optInt("thumbId2");
        }

        public int getThumbId3() {
            return json.optInt("thumbId3");
        }

        public int getThumbId4() {
            return json.optInt("thumbId4");
        }
    }

    final List<TimelineEntry> entries = new ArrayList<>();

    public TimelineStore(JSONObject json) {
        JSONArray array = json.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) {
            entries.add(new TimelineEntry(array.optJSONObject(i)));
        }
        Collections.sort(entries, (a, b) -> a.getDate().compareTo(b.getDate()));
    }

    public List<TimelineEntry> getEntries() {
        return entries;
    }
}
