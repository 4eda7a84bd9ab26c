/*
 * Copies a classpath resource into a file, overwriting any existing file. A missing resource or an
 * I/O failure becomes a BaseException whose message names the resource.
 */
package com.zalviren.cover.commons.system;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.ResourceExtractionMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class ResourceExtractor {

  private ResourceExtractor() {}

  public static void extractResourceToFile(String resource, Path destFile) {
    try (InputStream inStream = ResourceExtractor.class.getResourceAsStream(resource)) {
      // A null stream means the resource was not found. Names without a leading slash resolve
      // against this class's package.
      if (inStream == null) {
        throw new BaseException(new UnexpectedMessage("Failed to extract resource " + resource));
      }
      Files.copy(inStream, destFile, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new BaseException(new ResourceExtractionMessage(resource, destFile, e));
    }
  }
}
