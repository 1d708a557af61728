/*
 * Gson model of the current and minimum version strings, kept as text with no parsing.
 */
package elronex.view.model;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("currentVersion")
    private String currentVersion;

    @SerializedName("minimumVersion")
    private String minimumVersion;

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getMinimumVersion() {
        return minimumVersion;
    }
}
