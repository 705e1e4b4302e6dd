/*
 * Helpers for reaching a CSIP endpoint: ping times a HEAD request, clientCheckConnect repeats ping
 * until it succeeds or a millisecond budget runs out, and configureService waits that way for the
 * server before posting a directory configuration under the user's home. Two small helpers split a
 * URL around its "://" separator.
 */
package weps.ws.Csip.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class WepsCsipUtil {
  /**
   * Milliseconds given to each ping, both as its timeout and as the minimum length of one retry
   * round.
   */
  private static final int timeOutChunck = 500;

  public static boolean clientCheckConnect(String endPoint,long timeout) {

    boolean ret = false;

    while(timeout > 0){
      long start = System.currentTimeMillis();
      long chunckTime = ping(endPoint,timeOutChunck );
      if( chunckTime > -1 )
      {
        ret = true;
        break;
      }
      long end = System.currentTimeMillis();
      // Remaining time in this round; a failed ping taking 200 ms gives a 300 ms sleep, so each
      // round lasts about 500 ms.
      long time = timeOutChunck - (end - start);
      try{Thread.sleep(time > 0?time:0);}catch(InterruptedException ex){
        System.err.println("Interrupt found in clientCheckConnect, exiting ...");
        Logger.getLogger(WepsCsipUtil.class.getName()).log(Level.INFO, null, ex);
        return ret;
      }
      // When the round overran, the real elapsed time is charged, e.g. 700 ms gives time = -200
      // and deducts 700; a 60000 budget allows about 120 quick failures.
      timeout -= (time>=0?timeOutChunck:timeOutChunck-time);
    }
    return ret;
  }
  public static boolean configureService(String endPoint) {
    boolean ret = false;
    WepsCsipClient wepsClient = new WepsCsipClient();

    // Make sure the endPoint doesn't contain a service id
    int p = endPoint.indexOf("/d/");
    if (p == -1) {
      p = endPoint.indexOf("/m/");
    }
    if (p > 0) {
      endPoint = endPoint.substring(0, p);
    }

    if (clientCheckConnect(endPoint, 60000)) { // wait for CSIP then ...
      try {
        String dirName = About.getUserHome() + "/.weps/.csipTmp";
        JSONObject serviceConfigParms = new JSONObject();
        serviceConfigParms.put("csip.dir", dirName);
        serviceConfigParms.put("csip.bin.dir", dirName + "/bin");
        serviceConfigParms.put("csip.work.dir", dirName + "/work");
        serviceConfigParms.put("csip.results.dir", dirName + "/results");
        serviceConfigParms.put("csip.cache.dir", dirName + "/cache");
        serviceConfigParms.put("csip.data.dir", dirName + "/data");
        // Returns true only when the server becomes reachable within 60 seconds and this POST
        // completes without an exception.
        wepsClient.doPOSTJson(endPoint + "/c/conf", serviceConfigParms);
        ret = true;
      } catch (IOException | JSONException ex) {
        Logger.getLogger(WepsCsipUtil.class.getName()).log(Level.SEVERE,null, ex);
      }
    }
    return ret;
  }
  public static String getUrlProtocol(String url) {
    return url.substring(0, url.indexOf("://"));
  }

  public static String stripUrlProtocol(String url) {
    return url.substring(url.indexOf("://"));
  }

  public static long ping(String url, int timeout){
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod("HEAD");
      long start = System.currentTimeMillis();
      int responseCode = connection.getResponseCode();
      long end = System.currentTimeMillis();
      // Any status from 200 to 399 counts as reachable and returns the elapsed milliseconds, which
      // may be 0; other statuses and any exception give -1.
      return (HttpURLConnection.HTTP_OK <= responseCode && responseCode <= 399) ? end - start : -1;
    }
    catch (Exception E) { return -1; }
  }
}
