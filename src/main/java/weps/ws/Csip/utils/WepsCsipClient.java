/*
 * Extends the CSIP client with a JSON POST helper backed by Apache HttpClient. Each instance
 * builds its own HttpClient, but every one draws connections from a single static pool. The
 * constructor calls init, which sets the logger field, tunes the pool limits and builds the
 * request config before the client is created. doPOSTJson sends a JSON body, reads the whole reply
 * as a string, and parses it back into a JSONObject.
 */
package weps.ws.Csip.utils;

import csip.Client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class WepsCsipClient extends Client {
  private Logger log;
  /**
   * Static, so the pool and its limits are shared by every instance; each construction re-applies
   * the same limits through init.
   */
  private final static PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
  private final CloseableHttpClient httpClient;
  /**
   * Value is in seconds; init multiplies it by 1000, so 86400 becomes 86,400,000 ms for the
   * connect, pool-wait and socket timeouts.
   */
  final static int DEF_TIMEOUT = 86400; // DAY
  public WepsCsipClient(Logger log) {
    super(log);
    log.setUseParentHandlers(false);
    // init must run before any request because it is what assigns the log field that doPOSTJson
    // reads.
    RequestConfig reqConfig = init(DEF_TIMEOUT,log);
    httpClient = HttpClientBuilder.create().setDefaultRequestConfig(reqConfig)
                      .setConnectionManager( cm ).build();
  }
 public WepsCsipClient() {
    this(Logger.getAnonymousLogger());
  }
  public JSONObject doPOSTJson(String uri, JSONObject req)
          throws IOException, JSONException {
    HttpPost post = new HttpPost(uri);
    post.addHeader("Content-Type", "application/json");
    StringEntity entity = new StringEntity(req.toString(), "UTF-8");
    entity.setContentType("application/json");
    if (log.isLoggable(Level.INFO))
      log.info("attaching : " + req.toString());
    post.setEntity(entity);
    String response;
    if (log.isLoggable(Level.INFO))
      log.info("POSTJson : " + uri);
    try {
    // The body is read completely into a string before the response is closed by
    // try-with-resources; pool statistics are logged only when INFO is enabled.
    try ( CloseableHttpResponse httpResponse = httpClient.execute(post)) {
      InputStream responseStream = httpResponse.getEntity().getContent();
      response = IOUtils.toString(responseStream);
      if (log.isLoggable(Level.INFO))  {
        log.info("response: " + response);
        PoolStats ps =  cm.getTotalStats();
        log.info("http-client-connections pool [avail=" + ps.getAvailable()+
                          " leased="+ps.getLeased()+
                          " pending="+ps.getPending()+"] ");
      }
    }}finally {
      // Runs even if execute or the read throws, so the connection goes back to the shared pool
      // instead of staying leased.
      post.releaseConnection();
    }
    // A reply body that is not a JSON object makes this throw JSONException to the caller.
    return new JSONObject(response);
  }
  private RequestConfig init(int timeout,Logger log) {
    this.log = log;
    //Increase max total connection to 250
    cm.setMaxTotal(250);
    //Increase default max connection per route to 100
    cm.setDefaultMaxPerRoute(100);
    // With these settings localhost:80 may use up to 150 of the 250 total connections, and every
    // other route up to 100.
    HttpHost localhost = new HttpHost("localhost", 80);
    //Increase max connections for localhost:80 to 150
    cm.setMaxPerRoute(new HttpRoute(localhost), 150);
    RequestConfig reqConfig = RequestConfig.custom()
              .setConnectTimeout(timeout*1000)
              .setConnectionRequestTimeout(timeout*1000)
              .setSocketTimeout(timeout*1000)
              .setCookieSpec(CookieSpecs.BEST_MATCH)
              .setExpectContinueEnabled(true)
              .setStaleConnectionCheckEnabled(true)
              .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST))
              .setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
              .build();
  
    return reqConfig;
  }

}
