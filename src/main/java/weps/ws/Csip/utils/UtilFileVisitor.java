package weps.ws.Csip.utils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Deletes each file, then each directory once its contents are gone. Holds no state, so one
 * instance serves every call of util.deleteAll.
 */
public class UtilFileVisitor extends SimpleFileVisitor<Path> {
  @Override
  public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
    Files.delete(filePath);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dirPath, IOException exc) throws IOException {
    if (exc != null) throw exc;
    Files.delete(dirPath);
    return FileVisitResult.CONTINUE;
  }
}
