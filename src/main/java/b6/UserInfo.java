package b6;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user and member, as the server keeps them.
 */
public class UserInfo {
    final JSONObject json;

    public UserInfo(JSONObject json) {
        this.json = json;
    }

    public String getUserName() {
        return json.optString("userName");
    }

    public String getMemberNumber() {
        return json.optString("memberNumber");
    }

    void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    // ---- home (TopFragment)

    // ---- web (WebFragment)

    // ---- stamp card (StampFragment)
    /**
     * The card type, such as "regular"; "" for the regular card.
     */
    public String getStampCardType() {
        return json.optString("stampCardType");
    }

    /**
     * How many of the card's stamps the member has seen; the others are new.
     */
    public int getReadStampCount() {
        return json.optInt("readStampCount");
    }

    public void setReadStampCount(int count) {
        put("readStampCount", count);
    }

    /**
     * The member number as a number, for the zero-padded member number on the stamp card.
     */
    public long getMobileNumber() {
        return json.optLong("memberNumber");
    }

    // ---- settings (SettingFragment)

    // ---- settings (SettingsFragment.kt)

    // ---- timeline (TimelineDetailFragment)
}
