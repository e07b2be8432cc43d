// Where the purchase request goes: the billing server on this machine
public class RequestConfig {
    public static String host = "localhost:8087";
    public static String path = "/pay";
}
