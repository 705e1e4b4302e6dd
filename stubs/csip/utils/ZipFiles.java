/*
 * Stand-in for CSIP's client library (csip.utils.ZipFiles), which no registry here serves:
 * only the member this project calls.
 */
package csip.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFiles {
  /** Extracts every entry, folders included, into the zip's own folder. */
  public static void unzip(File zip) throws IOException {
    File dir = zip.getAbsoluteFile().getParentFile();
    try (ZipFile zf = new ZipFile(zip)) {
      Enumeration<? extends ZipEntry> entries = zf.entries();
      while (entries.hasMoreElements()) {
        ZipEntry e = entries.nextElement();
        File out = new File(dir, e.getName());
        if (e.isDirectory()) {
          out.mkdirs();
          continue;
        }
        out.getParentFile().mkdirs();
        try (InputStream in = zf.getInputStream(e)) {
          Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
