/*
 * A Velocity resource loader that ignores the requested template name and encoding and always
 * opens EncryptedResources.openPrimary() in the platform default charset. It never reports a
 * change, so Velocity has no reason to reload a cached template.
 */
package com.zalviren.cover.commons.messages;

import com.zalviren.cover.commons.EncryptedResources;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

public class TemplateResourceLoader extends ResourceLoader {

  @Override
  public void init(ExtProperties extProperties) {
    // Nothing to do
  }

  @Override
  public boolean isSourceModified(Resource resource) {
    return false;
  }

  @Override
  public long getLastModified(Resource resource) {
    return 0L;
  }

  @Override
  public Reader getResourceReader(String source, String encoding) {
    // Each call opens a new stream.
    return new InputStreamReader(EncryptedResources.openPrimary(), Charset.defaultCharset());
  }

}
