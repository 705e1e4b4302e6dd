/*
 * deleteAll walks the tree at a path with one UtilFileVisitor instance shared by every call.
 */
package weps.ws.Csip.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class util {
  private static UtilFileVisitor utilFileVisitor = new UtilFileVisitor();
  public static void deleteAll(Path path) throws IOException {
    Files.walkFileTree(path, utilFileVisitor);
  }
}
