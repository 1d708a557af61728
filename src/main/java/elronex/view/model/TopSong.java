/*
 * Gson model of one chart entry: song, position, singer and image. status has no JSON key.
 * TopFragment sets it to 8000 on server songs and gives the blank marker rows other codes.
 */
package elronex.view.model;

import com.google.gson.annotations.SerializedName;

// Model
public class TopSong {
    @SerializedName("song_name")
    private String songName;

    @SerializedName("position")
    private int position;

    @SerializedName("singer_name")
    private String singerName;

    @SerializedName("image")
    private String image;

    private int status;

    public String getSongName() {
        return songName;
    }

    public int getPosition() {
        return position;
    }

    public String getSingerName() {
        return singerName;
    }

    public String getImage() {
        return image;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
