/*
 * Empty interface; TopFragment requires its host activity to implement it.
 */
package elronex.view.listener;

public interface NowPlayingListener {
}
