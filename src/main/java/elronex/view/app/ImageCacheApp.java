package elronex.view.app;

import com.squareup.otto.Bus;

/**
 * Holds the app's single event bus.
 */
public class ImageCacheApp {

    private static final Bus BUS = new Bus();

    public static Bus getBus() {
        return BUS;
    }
}
