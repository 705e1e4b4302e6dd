/*
 * Drives CsipDownloadInterface end to end against a CsipServer serving stubs/data, started once
 * for the class. list is the service list URL the constructor searches for the data handler. The
 * tests cover finding that handler, failing requests, a full ARS download watched through a
 * recording dialog, and NRCS filtering. Each download goes into a fresh temporary folder, and the
 * DataBases folder lands beside the Data folder there.
 */
package weps.ws.csipInterface.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import csip.server.CsipServer;

public class CsipDownloadInterfaceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private static HttpServer server;
  private static String list;

  @BeforeClass
  public static void startServer() throws Exception {
    server = CsipServer.start(0, new File("stubs/data"));
    list = "http://localhost:" + server.getAddress().getPort() + "/csip/d";
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Test
  public void constructorFindsTheDataHandler() throws Exception {
    CsipDownloadInterface dl = new CsipDownloadInterface(list, tmp.getRoot() + "/Data");
    // The server builds service_url from the request's Host header, so the handler URL shares the
    // host and port of list.
    assertEquals(list + "/dataHandler/1.0", dl.serverUrl);
  }

  @Test
  public void errorsOfListFileAndPackageRequests() throws Exception {
    // The server answers 404 for a file it lacks, so the constructor's request fails with
    // IOException.
    assertThrows(IOException.class, () -> new CsipDownloadInterface(list.replace("/d", "/q/none"), "Data"));
    CsipDownloadInterface dl = new CsipDownloadInterface(list, tmp.getRoot() + "/Data");
    // For a package file it lacks, the server answers status Failed with no result array, and the
    // test expects JSONException from that.
    assertThrows(JSONException.class, () -> dl.downloadFile("none.zip", "ARS/images"));
    // The result holds only a version entry and no Packages entry, and the test expects
    // JSONException.
    assertThrows(JSONException.class, () -> dl.reducePackageNames(new JSONObject("{\"result\":[{\"name\":\"version\"}]}")));
    HttpServer stopping = CsipServer.start(0, new File("stubs/data"));
    CsipDownloadInterface gone = new CsipDownloadInterface(
            "http://localhost:" + stopping.getAddress().getPort() + "/csip/d", tmp.getRoot() + "/Data");
    // The interface was built while the server ran, so only the download meets the stopped server,
    // and it must return false rather than throw.
    stopping.stop(0);
    assertFalse(gone.doDownload());
  }

  @Test
  public void arsDownloadFillsTheFoldersAndTellsTheDialog() throws Exception {
    File dest = new File(tmp.getRoot(), "Data");
    CsipDownloadInterface dl = new CsipDownloadInterface(list, dest.getPath());
    List<String> calls = new ArrayList<>();
    // Each call is recorded as its name plus Arrays.toString of its arguments, so
    // setProgressMax(4) appears as setProgressMax[4].
    wepsDownloadDialogIf dialog = (wepsDownloadDialogIf) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{wepsDownloadDialogIf.class}, (proxy, method, args) -> {
              calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
              return null;
            });
    // A fresh folder has no version file yet.
    assertFalse(dl.checkLocalDownloadVersion());
    assertTrue(dl.doDownload(dialog));

    assertTrue(new File(dest, "images/logo.txt").isFile());
    assertTrue(new File(dest, "soils/Soil Set(A)/soil one.txt").isFile());
    // The percent-encoded name is decoded into the folder name: %20 becomes a space, %28 and %29
    // the parentheses.
    assertFalse(new File(dest, "soils/Soil%20Set%28A%29").exists());
    // The db package goes to DataBases in the parent of dest, not inside dest.
    assertTrue(new File(tmp.getRoot(), "DataBases/db/crops/corn.crop").isFile());
    // The download must leave the script executable.
    assertTrue(new File(dest, "bin/run.sh").canExecute());
    File verFile = new File(dest, "dataHandler/dataHandler.csip-weps-data-version.txt");
    assertEquals("2026.12.1\n", Files.readString(verFile.toPath()));
    assertTrue(calls.contains("setProgressMax[4]"));
    assertTrue(calls.contains("appendMsgTxt[Downloading for package:soils\n]"));
    assertEquals("setProgressComplete", calls.get(calls.size() - 1));
    assertTrue(dl.checkLocalDownloadVersion());
    // An older version written into the file makes the local data count as stale again.
    Files.writeString(verFile.toPath(), "2020.1\n");
    assertFalse(dl.checkLocalDownloadVersion());
  }

  @Test
  public void nrcsDownloadTakesOnlyNrcsPackagesAndKeepsNrcsMan() throws Exception {
    File dest = new File(tmp.getRoot(), "Data");
    CsipDownloadInterface dl = new CsipDownloadInterface(list, dest.getPath());
    dl.setNRCSMode();
    dl.doDownload();

    // Only the version folder is left in dest, so no ARS package was written there.
    assertArrayEquals(new String[]{"dataHandler"}, dest.list());
    File db = new File(tmp.getRoot(), "DataBases/NRCS");
    // In NRCS mode the database goes to DataBases/NRCS, and DataBases/db is never made.
    assertFalse(new File(tmp.getRoot(), "DataBases/db").exists());
    assertTrue(new File(db, "man/corn.man").isFile());
    assertFalse(new File(db, "man/ars.man").exists());
    // man/local must survive, while ars.man is gone.
    assertTrue(new File(db, "man/local").isDirectory());
    // crops and operations must exist and be empty.
    assertArrayEquals(new String[0], new File(db, "crops").list());
    assertArrayEquals(new String[0], new File(db, "operations").list());
  }
}
