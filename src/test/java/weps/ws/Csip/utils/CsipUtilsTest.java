/*
 * Checks the CSIP utility helpers: recursive deletion, the user's WEPS folder, reachability checks
 * and remote configuration. One CsipServer serving the stubs/data folder is started before any
 * test and stopped after all of them, so every test shares it and its stored settings. base holds
 * that server's /csip root URL, and each test gets its own temporary folder from the rule.
 */
package weps.ws.Csip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import csip.server.CsipServer;

public class CsipUtilsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private static HttpServer server;
  private static String base;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port, so the real one must be read back from the server's
    // address on the next line.
    server = CsipServer.start(0, new File("stubs/data"));
    base = "http://localhost:" + server.getAddress().getPort() + "/csip";
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Test
  public void deleteAllRemovesTheTreeWithItsRoot() throws Exception {
    Path root = tmp.newFolder("root").toPath();
    Files.createDirectories(root.resolve("a/b"));
    Files.writeString(root.resolve("a/b/f.txt"), "x");
    Files.writeString(root.resolve("g.txt"), "y");
    // The nested a/b/f.txt makes deletion work bottom-up, and the check below asks that the root
    // itself is gone, not just emptied.
    util.deleteAll(root);
    assertFalse(Files.exists(root));
  }

  @Test
  public void userWepsRootIsDotWepsUnderHome() {
    assertEquals(new File(System.getProperty("user.home"), ".weps"), About.getUserWepsRoot());
  }

  /**
   * The timeout turns a hung connection attempt into a failure instead of a stalled run.
   */
  @Test(timeout = 10000)
  public void pingAndCheckConnectTellAnsweringFromClosed() throws Exception {
    int closedPort;
    // The port is released when this block ends, so nothing listens on it and connections there
    // fail.
    try (ServerSocket s = new ServerSocket(0)) {
      closedPort = s.getLocalPort();
    }
    String closed = "http://localhost:" + closedPort + "/csip";
    // An answering server gives a non-negative ping and a closed port gives -1.
    assertTrue(WepsCsipUtil.ping(base, 500) >= 0);
    assertTrue(WepsCsipUtil.clientCheckConnect(base, 1000));
    assertEquals(-1, WepsCsipUtil.ping(closed, 500));
    assertFalse(WepsCsipUtil.clientCheckConnect(closed, 500));
    try (ServerSocket silent = new ServerSocket(0)) { // takes connections, never answers: each ping runs past 500 ms
      // Although the socket accepts the connection, clientCheckConnect still reports false.
      assertFalse(WepsCsipUtil.clientCheckConnect("http://localhost:" + silent.getLocalPort() + "/csip", 1000));
    }
  }

  @Test
  public void configureServicePostsTheDirSettingsToTheServiceRoot() throws Exception {
    assertTrue(WepsCsipUtil.configureService(base + "/d/dataHandler/1.0"));
    // The server merges each posted object into one settings map and returns the whole map, so
    // posting an extra key reads back what configureService stored plus that key; the 7 counts
    // both.
    JSONObject conf = new WepsCsipClient().doPOSTJson(base + "/c/conf", new JSONObject().put("extra", "1"));
    String dir = About.getUserHome() + "/.weps/.csipTmp";
    assertEquals(dir, conf.getString("csip.dir"));
    assertEquals(dir + "/bin", conf.getString("csip.bin.dir"));
    assertEquals(dir + "/data", conf.getString("csip.data.dir"));
    assertEquals(7, conf.length());
  }
}
