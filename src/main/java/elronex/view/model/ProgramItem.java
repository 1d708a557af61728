/*
 * Gson model of one program entry. status has no JSON key and stays 0 until setStatus is called.
 * getTimeRange joins the times, e.g. "09:00" and "10:00" give "09:00 - 10:00".
 */
package elronex.view.model;

import com.google.gson.annotations.SerializedName;

// Model
public class ProgramItem {
    @SerializedName("name")
    private String name;

    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

    @SerializedName("image")
    private String image;

    private int status;

    public String getName() {
        return name;
    }

    public String getTimeRange() {
        return startTime + " - " + endTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getImage() {
        return image;
    }
}
