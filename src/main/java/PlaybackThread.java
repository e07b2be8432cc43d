//播放线程:在新线程中载入并播放声音
public class PlaybackThread extends Thread {
    private SoundPlayer soundPlayer;
    private String path;
    private int loopCount;

    public PlaybackThread(SoundPlayer soundPlayer, String path, int loopCount) {
        this.soundPlayer = soundPlayer;
        this.path = path;
        this.loopCount = loopCount;
    }

    /**
     * Runs on its own thread so the caller never waits for a load; an already loaded path only
     * restarts.
     */
    public void run() {
        String soundPath = soundPlayer.resolvePath(path);
        //同一声音已载入,直接重新播放
        if (soundPath.equals(soundPlayer.currentPath)) {
            soundPlayer.startPlaying(loopCount, soundPath);
        } else {
            soundPlayer.startPlayback(soundPath, loopCount, false);
        }
    }
}
