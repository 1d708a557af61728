/*
 * Immutable bus message that holds one NowPlaying value, given once at construction and returned
 * as is, null included.
 */
package elronex.view.app.event;

import elronex.view.model.NowPlaying;

/**
 * Bus event carrying the now-playing info.
 */
public class BroadcastMessage {

    private final NowPlaying nowPlaying;

    public BroadcastMessage(NowPlaying nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    public NowPlaying getNowPlaying() {
        return nowPlaying;
    }
}
