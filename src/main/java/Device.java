/*
 * Keeps all handset state in static fields that the game, its key handling and the request thread
 * share. A non-null popupLines means a popup is showing, and drawPopup paints it. sendKey then
 * acts on that popup: on a purchase prompt, the left soft key starts a RequestThread with the
 * current mode. The right soft key closes the popup and reports 1001 to the listener. isConfirmed
 * treats the existence of a record store as activation, and retry creates that store through
 * saveRecord.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The handset side of the game: popups, the purchase request, the record store and the MIDlet
public class Device
{
	/**
	 * Code of the open prompt. isConfirmed sets it to 3, and sendKey passes it to RequestThread
	 * and to the listener.
	 */
	public static byte mode;
	/**
	 * While set, sendKey ignores every key; nothing in this class clears it.
	 */
	public static boolean busy = false;
	public static boolean requestSucceeded = false;
	public static BubbleMIDlet midlet;
	private static Listener listener;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static String[] popupLines;
	private static boolean purchasePrompt = false;
	private static boolean waiting = false;
	private static boolean connectionFailed = false;
	private static final String ACTIVATION_RECORD = "activated";

	public static void setListener(Listener l)
	{
		listener = l;
	}

	public static Listener getListener()
	{
		return listener;
	}

	public static void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
	}

	private static void showPopup(String[] lines, boolean prompt)
	{
		purchasePrompt = prompt;
		waiting = false;
		popupLines = lines;
	}

	public static void showMessage(String[] lines)
	{
		showPopup(lines, false);
	}

	public static boolean isPopupShowing()
	{
		return popupLines != null;
	}

	public static void closePopup()
	{
		popupLines = null;
		waiting = false;
	}

	public static void setWaiting(boolean wait)
	{
		waiting = wait;
	}

	public static void drawPopup(Graphics graphics)
	{
		// Reads the field once, so a popup closed during drawing still paints from one consistent
		// array.
		String[] lines = popupLines;
		if (lines == null)
		{
			return;
		}
		int lineHeight = graphics.getFont().getHeight() + 4;
		// One row more than the text, for the wait line. With a 16-pixel font and 3 lines:
		// lineHeight 20, boxHeight 4*20+8=88, boxY (320-88)/2=116.
		int boxHeight = (lines.length + 1) * lineHeight + 8;
		int boxY = (screenHeight - boxHeight) / 2;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16711680);
		graphics.drawRect(4, boxY, screenWidth - 9, boxHeight);
		GameUtil.drawTextLines(graphics, lines, 0, lines.length, boxY + 4, 16777215, lineHeight);
		int bottom = screenHeight - graphics.getFont().getHeight() - 1;
		if (waiting)
		{
			graphics.drawString("请稍候...", 10, boxY + 4 + lines.length * lineHeight, 0);
			return;
		}
		graphics.drawString("确定", 1, bottom, 0);
		graphics.drawString("返回", screenWidth - graphics.getFont().stringWidth("返回") - 1, bottom, 0);
	}

	// popup keys: 1000 left soft, 1001 right soft
	public static void sendKey(int key)
	{
		if (popupLines == null || busy)
		{
			return;
		}
		if (key == 1000)
		{
			if (purchasePrompt)
			{
				busy = true;
				setWaiting(true);
				new RequestThread(mode).start();
			} else
			{
				closePopup();
			}
		} else if (key == 1001)
		{
			closePopup();
			if (purchasePrompt)
			{
				// A listener must be set before a prompt is dismissed with this key.
				listener.onResult(1001, mode);
			}
		}
	}

	// true once the game is activated; otherwise shows the activation prompt
	public static boolean isConfirmed()
	{
		try
		{
			// Opening without create throws when the store is absent; its contents are never read.
			RecordStore.openRecordStore(ACTIVATION_RECORD, false).closeRecordStore();
			return true;
		} catch (Exception e)
		{
		}
		mode = 3;
		showPopup(new String[] { "游戏尚未激活,", "激活后即可继续游戏。", "是否立即激活？" }, true);
		return false;
	}

	// an activation went through: keep it for this start and later ones
	public static void retry()
	{
		saveRecord(ACTIVATION_RECORD, "1");
	}

	public static void saveRecord(String name, String value)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = value.getBytes();
			// The store holds one record: the first save adds record 1, and later saves overwrite
			// it. Errors are only printed.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			} else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// true only when the billing server answers paid (HTTP 200)
	public static boolean sendRequest(String host, String request, int requestMode)
	{
		connectionFailed = false;
		HttpConnection connection = null;
		try
		{
			connection = (HttpConnection) Connector.open("http://" + host + request + "?mode=" + requestMode);
			return connection.getResponseCode() == HttpConnection.HTTP_OK;
		} catch (Exception e)
		{
			// Any exception sets this flag, so callers can tell a failed connection from a non-200
			// answer, which leaves it false.
			connectionFailed = true;
			return false;
		} finally
		{
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			} catch (Exception e)
			{
			}
		}
	}

	public static boolean hasConnectionFailed()
	{
		return connectionFailed;
	}

	// ends the game loop; the MIDlet's thread then tells the host it is destroyed
	public static void exit()
	{
		// destroyApp only hands the game a menu action; notifyDestroyed is called by the MIDlet's
		// own thread.
		midlet.destroyApp(true);
	}
}
