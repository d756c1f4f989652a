/*
 * Wraps the JSON object that holds saved-game values, together with two internal keys that carry a
 * version tag and a version code. Raw snapshot bytes are read first as JSON text, then as Base64
 * of JSON, and otherwise give an empty object. The version tag is what tells whether the local and
 * server copies differ.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.util.Base64;

import com.priterex.android.essentialkit.utilities.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SnapshotPayload {
    JSONObject json;
    public static String VERSION_TAG_KEY = "cpnp-snapshot-tag-key";
    public static String VERSION_CODE_KEY = "cpnp-snapshot-version-code-key";

    public SnapshotPayload(byte[] snapshotBytes) {
        String snapshotString = new String(snapshotBytes, StringUtils.DEFAULT_CHARSET);
        if (StringUtils.isNullOrEmpty(snapshotString)) {
            setJson(new JSONObject());
        } else {
            try {
                setJson(new JSONObject(snapshotString));
            } catch (Exception e) {
                // Text that isn't valid JSON is tried as Base64 of UTF-8 JSON. Bad Base64 or bad
                // JSON in this second attempt leaves an empty object.
                try {
                    byte[] data = Base64.decode(snapshotString, Base64.DEFAULT);
                    setJson(new JSONObject(new String(data, "UTF-8")));
                } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e1) {
                    setJson(new JSONObject());
                }
            }
        }
    }

    public SnapshotPayload(JSONObject json) {
        setJson(json);
    }

    private void setJson(JSONObject json) {
        this.json = json;
    }

    public long getVersionTag() {
        // When no tag is stored, the current time is returned, so each call gives a new value.
        return json.optLong(VERSION_TAG_KEY, System.currentTimeMillis());
    }

    /**
     * Removes one occurrence of each internal key, so that only user keys are reported as changed.
     */
    public static void removeInternalKeys(List<String> keys) {
        keys.remove(VERSION_TAG_KEY);
        keys.remove(VERSION_CODE_KEY);
    }

    public void setVersionCode(int versionCode) {
        try {
            json.put(VERSION_CODE_KEY, versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setVersionTag(long tag) {
        try {
            json.put(VERSION_TAG_KEY, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
