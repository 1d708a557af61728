/*
 * Gson wrapper for the "guide" array, each entry a ProgramListResponse holding program items.
 */
package elronex.view.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class GuideResponse {
    @SerializedName("guide")
    private List<ProgramListResponse> guide;

    public List<ProgramListResponse> getGuide() {
        return guide;
    }
}
