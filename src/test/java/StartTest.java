import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void asksForSoundThenLeftSoftTurnsItOnAndShowsTheSplash() {
        BubbleGame game = Harness.start();
        assertEquals(0, game.state);
        assertEquals(3, Harness.menuState(game));
        assertTrue(Harness.midletRunning());
        // Left soft on the sound question turns sound on and moves to the splash.
        game.keyPressed(-6);
        assertTrue(game.soundOn);
        assertEquals(1, Harness.menuState(game));
        assertNotNull(Harness.get(game, "sound"));
    }
}
