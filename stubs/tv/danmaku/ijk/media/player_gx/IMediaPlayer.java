package tv.danmaku.ijk.media.player_gx;

/**
 * Stand-in for the video player library's player interface: only the prepared listener the app
 * sets on the video view. The stand-in view has no player object and passes null.
 */
public interface IMediaPlayer {

    /** Called on the UI thread when the first video frame has arrived. */
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}
