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

    public void run() {
        String soundPath = SoundPlayer.resolvePathOf(soundPlayer, path);
        //同一声音已载入,直接重新播放
        if (soundPath.equals(SoundPlayer.getCurrentPath(soundPlayer))) {
            SoundPlayer.startPlayingOf(soundPlayer, loopCount, soundPath);
        } else {
            SoundPlayer.playOf(soundPlayer, soundPath, loopCount, false);
        }
    }
}
