// Told the result of a purchase request (RequestThread) or of the purchase prompt (Device)
public interface Listener
{
	void onResult(int command, byte code);
}
