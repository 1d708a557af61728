package elronex.view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import elronex.stub.ApiServer;
import elronex.view.activities.MainActivity;
import elronex.view.constants.Constants;

/**
 * The app's start under Robolectric, its host here (not a test): serves the data folder given as
 * -Dapi.data (stubs/data by default) through the API replacement, launches MainActivity, lets the
 * first loads finish and prints what the live screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(new File(System.getProperty("api.data", "stubs/data")), 0);
        Constants.API_URL = server.url();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("title:   " + activity.getSupportActionBar().getTitle());
        System.out.println("song:    " + ((TextView) activity.findViewById(R.id.song_name_txt)).getText());
        System.out.println("program: " + ((TextView) activity.findViewById(R.id.program_name_txt)).getText());
        server.stop();
    }
}
