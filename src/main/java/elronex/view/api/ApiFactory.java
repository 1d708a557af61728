package elronex.view.api;

import elronex.view.constants.Constants;
import retrofit.RestAdapter;

/**
 * Builds the REST adapters for the station's API at Constants.API_URL.
 */
public class ApiFactory {

    public static RestAdapter createAdapter() {
        return new RestAdapter.Builder().setEndpoint(Constants.API_URL).build();
    }

    public static RestAdapter createLoggingAdapter() {
        return new RestAdapter.Builder().setEndpoint(Constants.API_URL)
                .setLogLevel(RestAdapter.LogLevel.FULL).build();
    }
}
