/*
 * Example: downloads the WEPS data packages listed by a CSIP service into a folder.
 * Usage: DownloadExample SERVICE_LIST_URL DEST_DIR [NRCS]
 * DEST_DIR needs a parent folder: the db package goes to DataBases beside it.
 */
import java.lang.reflect.Proxy;
import java.util.Arrays;

import weps.ws.csipInterface.downloader.CsipDownloadInterface;
import weps.ws.csipInterface.downloader.wepsDownloadDialogIf;

public class DownloadExample {
  public static void main(String[] args) throws Exception {
    CsipDownloadInterface downloader = new CsipDownloadInterface(args[0], args[1]);
    if (args.length > 2 && args[2].equals("NRCS")) {
      downloader.setNRCSMode();
    }
    boolean current = downloader.checkLocalDownloadVersion();
    System.out.println("local data current: " + current + ", server version: " + downloader.getVersionStr());
    if (!current) {
      // a dialog that prints each call it gets
      wepsDownloadDialogIf dialog = (wepsDownloadDialogIf) Proxy.newProxyInstance(
              wepsDownloadDialogIf.class.getClassLoader(), new Class<?>[]{wepsDownloadDialogIf.class},
              (proxy, method, callArgs) -> {
                System.out.println("dialog." + method.getName() + (callArgs == null ? "[]" : Arrays.toString(callArgs)));
                return null;
              });
      downloader.doDownload(dialog);
    }
  }
}
