/*
 * Gson wrapper holding the version info under the "android" key.
 */
package elronex.view.model;

import com.google.gson.annotations.SerializedName;

public class VersionResponse {
    @SerializedName("android")
    private VersionInfo android;

    public VersionInfo getAndroid() {
        return android;
    }
}
