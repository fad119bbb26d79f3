/*
 * Holds one app release description parsed from a JSON object, with its version name, download
 * URL, change log, version code and an optional checksum, all exposed through read-only getters.
 */
package in.dorsanex.effortplus.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion {

    private String version;
    private String url;
    private String changeLog;
    private Date modifiedTime;
    private String versionCode;
    private String checksum = "";

    /**
     * Uses getString for the four required keys, so a missing or non-convertible key throws
     * JSONException. Only checksum is optional, and it keeps its empty default when the key is
     * absent.
     */
    public static AppVersion fromJson(JSONObject dto) throws JSONException {
        AppVersion appVersion = new AppVersion();
        appVersion.version = dto.getString("version");
        appVersion.url = dto.getString("url");
        appVersion.changeLog = dto.getString("changeLog");
        appVersion.versionCode = dto.getString("versionCode");
        if (dto.has("checksum"))
            appVersion.checksum = dto.getString("checksum");
        return appVersion;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    @Override
    public String toString() {
        return "AppVersion [version=" + version + ", url=" + url
                + ", changeLog=" + changeLog + ", modifiedTime="
                + modifiedTime + ", versionCode = " + versionCode + ", checksum = " + checksum + "]";
    }

}
