/*
 * Stand-in for a CSIP server, which can't be had here: on localhost, it serves the data handler
 * service from a data folder (version.txt, and package folders TYPE/NAME holding the package
 * file) and takes settings at /c/conf. Used by the tests and the README's example.
 * Usage: CsipServer PORT DATA_DIR (the service list is then http://localhost:PORT/csip/d).
 */
package csip.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * handle strips the /csip prefix, builds a base URL from the Host header and routes by method and
 * path, answering malformed JSON with 400. dataRequest turns the parameter array into a
 * name-to-value map: getVersion reads version.txt, listAllPackages walks TYPE/NAME/file in sorted
 * order, and getPackageFile returns a /q/ URL that the GET branch later serves from the same data
 * folder. Settings posted to /c/conf merge into one conf object kept for the server's lifetime and
 * echoed back whole.
 */
public class CsipServer {
  private final File dataDir;
  private final JSONObject conf = new JSONObject();

  private CsipServer(File dataDir) {
    this.dataDir = dataDir;
  }

  /** Starts serving dataDir under http://localhost:PORT/csip; port 0 takes a free one. */
  public static HttpServer start(int port, File dataDir) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/csip", new CsipServer(dataDir)::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("CSIP stand-in, service list: http://localhost:" + server.getAddress().getPort() + "/csip/d");
  }

  private void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath().substring("/csip".length());
    String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/csip";
    try {
      if (method.equals("HEAD")) {
        ex.sendResponseHeaders(200, -1);
        ex.close();
      } else if (method.equals("GET") && path.equals("/d")) {
        reply(ex, 200, new JSONArray().put(new JSONObject().put("name", "WEPS-DataHandler")
                .put("service_url", base + "/d/dataHandler/1.0")).toString());
      } else if (method.equals("GET") && path.startsWith("/q/")) {
        File file = new File(dataDir, path.substring(3));
        if (file.isFile()) {
          reply(ex, 200, Files.readAllBytes(file.toPath()));
        } else {
          reply(ex, 404, "no such file: " + path);
        }
      } else if (method.equals("POST") && path.equals("/c/conf")) {
        JSONObject settings = new JSONObject(body(ex));
        Iterator<?> keys = settings.keys();
        while (keys.hasNext()) {
          String key = (String) keys.next();
          conf.put(key, settings.get(key));
        }
        reply(ex, 200, conf.toString());
      } else if (method.equals("POST") && path.equals("/d/dataHandler/1.0")) {
        reply(ex, 200, dataRequest(new JSONObject(body(ex)), base).toString());
      } else {
        reply(ex, 404, "no such service: " + method + " " + path);
      }
    } catch (JSONException e) {
      reply(ex, 400, e.toString());
    }
  }

  private JSONObject dataRequest(JSONObject req, String base) throws JSONException, IOException {
    Map<String, String> parms = new HashMap<>();
    JSONArray arr = req.getJSONArray("parameter");
    for (int i = 0; i < arr.length(); i++) {
      parms.put(arr.getJSONObject(i).getString("name"), arr.getJSONObject(i).getString("value"));
    }
    String request = parms.get("dataRequest");
    String packageFile = parms.get("packageName") + "/" + parms.get("fileName");
    JSONArray result = new JSONArray();
    if ("getVersion".equals(request)) {
      String version = Files.readString(new File(dataDir, "version.txt").toPath()).trim();
      result.put(new JSONObject().put("name", "version").put("value", version));
    } else if ("listAllPackages".equals(request)) {
      JSONArray packages = new JSONArray();
      for (File type : sorted(dataDir)) {
        for (File pkg : sorted(type)) {
          for (File file : sorted(pkg)) {
            packages.put(new JSONObject().put("Name", type.getName() + "/" + pkg.getName()).put("FileName", file.getName()));
          }
        }
      }
      result.put(new JSONObject().put("name", "Packages").put("value", packages));
    } else if ("getPackageFile".equals(request) && new File(dataDir, packageFile).isFile()) {
      result.put(new JSONObject().put("name", parms.get("fileName")).put("value", base + "/q/" + packageFile));
    } else {
      JSONObject error = new JSONObject().put("status", "Failed").put("error", "cannot serve " + arr);
      return new JSONObject().put("metainfo", error);
    }
    return new JSONObject().put("metainfo", new JSONObject().put("status", "Finished")).put("result", result);
  }

  private static File[] sorted(File dir) {
    File[] files = dir.listFiles();
    if (files == null) return new File[0];
    Arrays.sort(files);
    return files;
  }

  private static String body(HttpExchange ex) throws IOException {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void reply(HttpExchange ex, int status, String text) throws IOException {
    reply(ex, status, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange ex, int status, byte[] bytes) throws IOException {
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
