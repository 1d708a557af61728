/*
 * Declares the station's Retrofit endpoints as asynchronous GET calls. Each method takes a
 * Callback that is handed either the parsed body (one object or a list) or a RetrofitError on
 * failure. The adapters built by ApiFactory create the implementation that the screens call.
 */
package elronex.view.api;

import java.util.List;

import elronex.view.model.GuideResponse;
import elronex.view.model.NowPlaying;
import elronex.view.model.RadioStation;
import elronex.view.model.TopSong;
import elronex.view.model.VersionResponse;
import retrofit.Callback;
import retrofit.http.GET;

/**
 * The station's API endpoints.
 */
public interface ApiListener {

    @GET("/now_playing")
    void getProgramInfo(Callback<NowPlaying> callback);

    @GET("/app_config")
    void getAppConfig(Callback<VersionResponse> callback);

    @GET("/guide")
    void getStreams(Callback<GuideResponse> callback);

    @GET("/tops")
    void getTops(Callback<List<TopSong>> callback);

    @GET("/frequencies")
    void getFrequencies(Callback<List<RadioStation>> callback);
}
