/**
 * Sends one request on its own thread to RequestConfig.host and path with the given mode, and
 * stores the outcome in Device.requestSucceeded. It then clears Device's waiting and busy state.
 * On success it reports result 1, and retries when Device.mode is 3. On failure it reports 1001 or
 * 2, depending on hasConnectionFailed, and shows a message unless Device.mode is 3.
 */
public class RequestThread extends Thread
{
   private final int mode;
   public RequestThread(int mode)
   {
       this.mode = mode;
   }
   
   public void run()
   {
       String request = null;
       request = RequestConfig.path;
       Device.requestSucceeded = Device.sendRequest(RequestConfig.host, request, mode);
       Device.setWaiting(false);
       Device.busy = false;
       if(Device.requestSucceeded)
       {
           Device.getListener().onResult(1, Device.mode);
           if(Device.mode == 3)
               Device.retry();
       } else
       {
           if(Device.mode != 3)
               Device.showMessage(new String[]{"发送失败"});
           if(!Device.hasConnectionFailed())
               Device.getListener().onResult(1001, Device.mode);
           else
               Device.getListener().onResult(2, Device.mode);
       }
   }
}
