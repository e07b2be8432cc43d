/*
 * Plays bundled sound resources through the MIDP media API, with play handing a path and loop
 * count to a PlaybackThread. startPlayback takes a player from the cache table when the table
 * exists and holds that path. Otherwise it stops the current player and builds a new one from the
 * resource stream, typed as WAV or MIDI by extension. It then starts the player and records
 * currentPath.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {
    private Player player;
    String currentPath;
    private Hashtable cache;

    //在新线程中播放指定路径的声音
    public void play(String tmpPath, int loopCount) {
        new PlaybackThread(this, tmpPath, loopCount).start();
    }

    void startPlayback(String tmpPath, int loopCount, boolean isBell) {
        //(非铃声播放请求)当前播放器非空且正在播放,直接return
        if (!isBell) {
            if ((this.player != null) && (this.player.getState() == Player.STARTED)) {
                return;
            }
        }
        //载入背景音乐,并设置player初始化信息
        if (this.cache != null) {
            player = (Player) this.cache.get(tmpPath);
            if (player == null) {
                player = createPlayer(tmpPath);
            }
        } else {
            stop();
            player = createPlayer(tmpPath);
        }
        //开始播放
        startPlaying(loopCount, tmpPath);
    }

    private Player createPlayer(String soundPath) {
        Player tmpPlayer = null;
        try {
            InputStream is = getClass().getResourceAsStream(soundPath);
            if (is == null) {
                // A missing resource or any failure while creating, realizing or prefetching
                // yields null, which startPlaying then skips.
                return null;
            }
            tmpPlayer = Manager.createPlayer(is, mimeType(soundPath));
            tmpPlayer.realize();
            tmpPlayer.prefetch();
        } catch (Exception e) {
            return null;
        }
        return tmpPlayer;
    }

    void startPlaying(int loopCount, String soundPath) {
        if (player != null) {
            try {
                // Loop counts other than -1 or positive, such as 0, leave the player's loop count
                // as it was. If start throws, the exception is swallowed and currentPath is not
                // updated.
                if ((loopCount >= 1) || (loopCount == -1)) {
                    player.setLoopCount(loopCount);
                }
                player.start();
                this.currentPath = soundPath;
            } catch (Exception e) {
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (MediaException e) {
            }
        }
        this.currentPath = null;
    }

    //路径处理
    String resolvePath(String path) {
        // "sfx" becomes "/sfx.mid" and "a.wav" becomes "/a.wav". Any path containing a dot keeps
        // its name as given.
        String result = path;

        if (!result.startsWith("/")) {
            result = "/" + result;
        }

        if (result.indexOf(".") == -1) {
            result = result + ".mid";
        }

        return result;
    }

    //判断播放类型(---)
    private String mimeType(String path) {
        String result;
        if (path.endsWith(".wav")) {
            result = "audio/x-wav";
        } else {
            result = "audio/midi";
        }

        return result;
    }
}
