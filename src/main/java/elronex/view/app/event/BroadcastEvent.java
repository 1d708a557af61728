/*
 * Immutable bus event that wraps one NowPlaying value: the constructor stores it and the getter
 * returns it unchanged, null included.
 */
package elronex.view.app.event;

import elronex.view.model.NowPlaying;

/**
 * Bus event carrying the now-playing info.
 */
public class BroadcastEvent {

    private final NowPlaying nowPlaying;

    public BroadcastEvent(NowPlaying nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    public NowPlaying getNowPlaying() {
        return nowPlaying;
    }
}
