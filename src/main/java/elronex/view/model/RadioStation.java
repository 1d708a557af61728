/*
 * Gson model of a station with city and frequency strings. status is not read from JSON; it stays
 * 0 until setStatus is called.
 */
package elronex.view.model;

import com.google.gson.annotations.SerializedName;

// Model
public class RadioStation {

    @SerializedName("city")
    private String city;

    @SerializedName("freq")
    private String freq;

    private int status;

    public String getCity() {
        return city;
    }

    public String getFreq() {
        return freq;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
