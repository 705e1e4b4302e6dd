/*
 * Stand-in for CSIP's client library (csip.Client), which no registry here serves: only the
 * members this project calls, doing plain HTTP GET and JSON POST with the JDK's HTTP client.
 */
package csip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Every request goes through send, which logs it at FINE, sends it over HTTP/1.1 with one shared
 * JDK client, and throws an IOException naming the URI for any non-2xx status after closing the
 * body; callers read the body as a UTF-8 string, a file or a JSON object.
 */
public class Client {
  protected Logger log;
  private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  public Client(Logger log) {
    this.log = log;
  }

  public String doGET(String url) throws IOException, InterruptedException {
    try (InputStream in = send(HttpRequest.newBuilder(URI.create(url)))) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public void doGET(String url, File file) throws IOException, InterruptedException {
    try (InputStream in = send(HttpRequest.newBuilder(URI.create(url)))) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Posts req as a JSON body; files are not sent (every caller passes none). */
  public JSONObject doPOST(String url, JSONObject req, File[] files)
          throws IOException, InterruptedException, JSONException {
    HttpRequest.Builder post = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(req.toString()));
    try (InputStream in = send(post)) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  private InputStream send(HttpRequest.Builder req) throws IOException, InterruptedException {
    HttpRequest request = req.build();
    log.log(Level.FINE, "{0} {1}", new Object[]{request.method(), request.uri()});
    HttpResponse<InputStream> res = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
    if (res.statusCode() / 100 != 2) {
      res.body().close();
      throw new IOException(request.uri() + " answered HTTP " + res.statusCode());
    }
    return res.body();
  }
}
