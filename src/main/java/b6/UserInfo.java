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

    /**
     * The user's store, which a store app's web URLs carry.
     */
    public String getStoreId() {
        return json.optString("storeId");
    }

    // ---- stamp card (StampFragment)

    // ---- settings (SettingFragment)

    // ---- settings (SettingsFragment.kt)

    /**
     * Whether the user receives the news.
     */
    public boolean isNewsPublish() {
        return json.optBoolean("newsPublish");
    }

    public void setNewsPublish(boolean newsPublish) {
        put("newsPublish", newsPublish);
    }

    // ---- timeline (TimelineDetailFragment)
    /**
     * The member's session on the server, or null while there is none.
     */
    public String getSession() {
        return json.optString("session", null);
    }
}
