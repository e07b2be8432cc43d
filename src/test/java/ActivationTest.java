import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

public class ActivationTest {
    @BeforeClass
    public static void startBilling() {
        Harness.startBilling();
    }

    /**
     * Expects the key to close the MIDlet with the game still in state 0.
     */
    private static void endsTheGame(BubbleGame game, int key) {
        game.keyPressed(key);
        Harness.waitFor(() -> !Harness.midletRunning());
        assertEquals(0, game.state);
    }

    /**
     * listRecordStores gives null while the MIDlet has no record stores.
     */
    private static boolean activationSaved() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("activated");
    }

    @Test
    public void refusedUnreachableOrDeclinedEndsTheGame() throws Exception {
        BillingServer.setPaid(false);
        int before = BillingServer.getRequests();
        // Left soft sends one request; the unpaid answer ends the game but is no connection
        // failure.
        endsTheGame(Harness.startToPrompt(), -6);
        assertEquals(before + 1, BillingServer.getRequests());
        assertFalse(Device.hasConnectionFailed());

        // Right soft declines without sending a request.
        endsTheGame(Harness.startToPrompt(), -7);
        assertEquals(before + 1, BillingServer.getRequests());

        String host = RequestConfig.host;
        // A port bound and closed at once refuses connections.
        ServerSocket free = new ServerSocket(0);
        RequestConfig.host = "localhost:" + free.getLocalPort();
        free.close();
        try {
            endsTheGame(Harness.startToPrompt(), -6);
            assertTrue(Device.hasConnectionFailed());
        } finally {
            RequestConfig.host = host;
        }
    }

    @Test
    public void waitingRequestShowsTheWaitLineAndTakesNoSecondRequest() throws Exception {
        String host = RequestConfig.host;
        // Accepts but never answers, keeping the first request pending.
        ServerSocket silent = new ServerSocket(0);
        RequestConfig.host = "localhost:" + silent.getLocalPort();
        try {
            BubbleGame game = Harness.startToPrompt();
            game.keyPressed(-6);
            Socket first = silent.accept();
            assertTrue(Device.busy);
            assertEquals(Boolean.TRUE, Harness.getStatic(Device.class, "waiting"));
            // A second press while waiting must send nothing; a one-second accept timeout proves
            // it.
            game.keyPressed(-6);
            silent.setSoTimeout(1000);
            try {
                silent.accept();
                fail("a second request was sent");
            } catch (SocketTimeoutException expected) {
            }
            // The unpaid answer lets the pending request finish and the MIDlet close.
            first.getOutputStream().write("HTTP/1.0 402 Payment Required\r\n\r\n".getBytes());
            first.close();
            Harness.waitFor(() -> !Harness.midletRunning());
        } finally {
            silent.close();
            RequestConfig.host = host;
        }
    }

    @Test
    public void paidActivationIsKeptAndOtherPurchasesTakeTheirBranch() throws Exception {
        BubbleGame game = Harness.startToMainMenu();
        // the menu opens before the request thread saves the activation
        Harness.waitFor(ActivationTest::activationSaved);
        assertTrue(Device.isConfirmed());
        assertFalse(Device.isPopupShowing());
        game.handleMenuAction("退出游戏");
        Harness.waitFor(() -> !Harness.midletRunning());
        // Unpaid now, so reaching the menu must come from the saved activation.
        BillingServer.setPaid(false);
        // a phone keeps its record store from one start to the next
        RecordStoreManager kept = MIDletBridge.getRecordStoreManager();
        BubbleGame later = Harness.start();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(kept);
        // Sound off; the kept activation skips the prompt.
        later.keyPressed(-7);
        Harness.waitFor(() -> Harness.menuState(later) == 2);
        assertFalse(Device.isPopupShowing());

        BillingServer.setPaid(true);
        later.handleMenuAction("新游戏");
        // Paid mode 10 reaches stage 2; opening game11 with false throws unless it was created.
        Device.mode = 10;
        new RequestThread(10).start();
        Harness.waitFor(() -> LevelManager.stage == 2);
        assertEquals(4, later.state);
        RecordStore.openRecordStore("game11", false).closeRecordStore();

        Harness.waitFor(() -> later.state == 1);
        Device.mode = 2;
        Object bubble = Harness.get(later, "currentBubble");
        new RequestThread(2).start();
        Harness.waitFor(() -> later.state == 4);
        assertNotSame(bubble, Harness.get(later, "currentBubble"));
        Harness.waitFor(() -> later.state == 1);

        BillingServer.setPaid(false);
        byte[] modes = { 10, 2 };
        for (int i = 0; i < modes.length; i++) {
            // Unpaid purchases return to the main menu with a failure popup that left soft closes.
            later.state = 1;
            Device.mode = modes[i];
            new RequestThread(modes[i]).start();
            Harness.waitFor(() -> later.state == 0 && Harness.menuState(later) == 2);
            assertEquals("发送失败", ((String[]) Harness.getStatic(Device.class, "popupLines"))[0]);
            later.keyPressed(-6);
            assertFalse(Device.isPopupShowing());
        }
        later.handleMenuAction("退出游戏");
        Harness.waitFor(() -> !Harness.midletRunning());
    }
}
