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

    // ---- settings (SettingFragment)

    /**
     * The member number as a number, for the zero-padded display.
     */
    public int getMemberNo() {
        return json.optInt("memberNumber");
    }

    /**
     * The birthday as yyyy/MM/dd, or "" while it is not set.
     */
    public String getBirthday() {
        return json.optString("birthday");
    }

    public void setBirthday(String birthday) {
        put("birthday", birthday);
    }

    public void setUserName(String name) {
        put("userName", name);
    }

    public String getMailAddress() {
        return json.optString("mailAddress");
    }

    public void setMailAddress(String mailAddress) {
        put("mailAddress", mailAddress);
    }

    public String getGender() {
        return json.optString("gender");
    }

    public void setGender(String gender) {
        put("gender", gender);
    }

    public String getWork() {
        return json.optString("work");
    }

    public void setWork(String work) {
        put("work", work);
    }

    public String getAge() {
        return json.optString("age");
    }

    public void setAge(String age) {
        put("age", age);
    }

    public String getAttribute1() {
        return json.optString("attribute1");
    }

    public void setAttribute1(String value) {
        put("attribute1", value);
    }

    public String getAttribute2() {
        return json.optString("attribute2");
    }

    public void setAttribute2(String value) {
        put("attribute2", value);
    }

    public boolean isNewsPublish() {
        return json.optBoolean("newsPublish");
    }

    public void setNewsPublish(boolean publish) {
        put("newsPublish", publish);
    }

    /**
     * The id of the profile image on the server; 0 while there is none.
     */
    public int getProfileImageId() {
        return json.optInt("profileImageId");
    }

    public void setProfileImageId(int id) {
        put("profileImageId", id);
    }

    /**
     * A copy of what the server keeps of the user, to send back to it.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- settings (SettingsFragment.kt)

    // ---- timeline (TimelineDetailFragment)
    /**
     * The member's session on the server, or null while there is none.
     */
    public String getSession() {
        return json.optString("session", null);
    }
}
