package com.zalviren.cover.commons.messages;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.commons.CoverCommonsObfuscatedResources;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

/**
 * Velocity resource loader that always serves the bundled macros template.
 */
public class ObfuscatedResourceLoader extends ResourceLoader {
	@Override
	public void init(ExtProperties extProperties) {
		// Nothing to do
	}

	@Override
	public boolean isSourceModified(Resource resource) {
		// Resources are never reported as changed, so a cached macros template is not reloaded.
		return false;
	}

	@Override
	public long getLastModified(Resource resource) {
		return 0;
	}

	@Override
	public Reader getResourceReader(String name, String encoding) throws ResourceNotFoundException {
		// The name and encoding are ignored. Bytes are decoded with the JVM default charset, so
		// non-ASCII macros depend on the platform.
		// A macros template that is not on the class path is a resource Velocity cannot find.
		try {
			return new InputStreamReader(
				CoverCommonsObfuscatedResources.readMacrosVtl(),
				Charset.defaultCharset());
		} catch (BaseException e) {
			throw new ResourceNotFoundException(e.getMessage(), e);
		}
	}
}
