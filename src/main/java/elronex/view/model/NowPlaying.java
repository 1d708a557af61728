/*
 * Gson model of the now-playing info: song image, artist, program name, song name, and a program
 * image read from the "ProgramImage2" key. Getters only; a field stays null when its key is
 * missing.
 */
package elronex.view.model;

import com.google.gson.annotations.SerializedName;

public class NowPlaying {

    @SerializedName("SongImage")
    private String songImage;

    @SerializedName("ArtistName")
    private String artistName;

    @SerializedName("ProgramName")
    private String programName;

    @SerializedName("SongName")
    private String songName;

    @SerializedName("ProgramImage2")
    private String programImage;

    public String getSongImage() {
        return songImage;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getProgramName() {
        return programName;
    }

    public String getSongName() {
        return songName;
    }

    public String getProgramImage() {
        return programImage;
    }
}
