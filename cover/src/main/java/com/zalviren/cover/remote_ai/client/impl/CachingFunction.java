/*
 * Wraps another request-to-response function with an on-disk cache keyed by the request's content.
 * The key is the lowercase hex SHA-256 of the request's Jackson JSON, and each entry is one JSON
 * file in the cache directory. On a hit the file is read back as the response type and the
 * delegate is not called. On a miss the delegate's response is written to that file before it is
 * returned. Every I/O or digest failure is raised as a BaseException.
 */
package com.zalviren.cover.remote_ai.client.impl;

import com.zalviren.cover.commons.io.NullOutputStream;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * A decorator {@link Function} that checks a local filesystem cache directory for JSON files
 * containing a serialized {@link RemoteAiResponse} with the name corresponding to a {@literal SHA-256}
 * digest of the serialized {@link RemoteAiRequest}. If no such file is found then the supplied delegate
 * {@link Function} will be applied and it's response will be cached and returned.
 */
public class CachingFunction
    <AiRequest extends RemoteAiRequest, AiResponse extends RemoteAiResponse>
    implements Function<AiRequest, AiResponse> {
  private static final Logger LOGGER = LoggerFactory.getLogger(CachingFunction.class);

  /**
   * One mapper both hashes requests and reads and writes responses. Any change to how it
   * serializes requests changes every cache key and orphans existing files.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  private final Path cacheDirectory;
  private final Class<? extends AiResponse> responseType;
  private final Function<AiRequest, AiResponse> delegate;

  public CachingFunction(
      Path cacheDirectory,
      Class<? extends AiResponse> responseType,
      RemoteAiHttpFunction<AiRequest, AiResponse> delegate) {
    this.cacheDirectory = cacheDirectory;
    this.responseType = responseType;
    this.delegate = delegate;
  }

  /**
   * A cache file that exists but can't be parsed throws instead of falling back to the delegate.
   * Such a file has to be removed by hand before the request can be served.
   */
  private AiResponse loadOrFetch(AiRequest request) {
    Path cacheFile = cacheFileFor(request);
    if (Files.exists(cacheFile)) {
      try {
        return mapper.readValue(cacheFile.toFile(), responseType);
      } catch (IOException cause) {
        throw new BaseException(
            new UnexpectedMessage(
                "Failed to read cached response from: " + cacheFile, cause));
      }
    }
    AiResponse response = delegate.apply(request);
    // The parent is always cacheDirectory, because cacheFileFor resolves the file name directly
    // inside it.
    if (!Files.exists(cacheFile.getParent())) {
      try {
        Files.createDirectories(cacheFile.getParent());
      } catch (IOException cause) {
        throw new BaseException(
            new UnexpectedMessage(
                "Failed to create cached responses directory: " + cacheFile.getParent(),
                cause));
      }
    }
    // The write happens after the delegate call. If it fails, the fetched response is dropped and
    // an exception is thrown instead.
    try (OutputStream out = Files.newOutputStream(cacheFile)) {
      mapper.writeValue(out, response);
    } catch (IOException cause) {
      throw new BaseException(
          new UnexpectedMessage("Failed to write cached response: " + cacheFile, cause));
    }
    return response;
  }

  private Path cacheFileFor(AiRequest request) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException cause) {
      throw new BaseException(
          new UnexpectedMessage("Failed to load standard digest algorithm", cause));
    }
    try {
      // Digest bytes are streamed into a sink that discards them, so the request JSON is never
      // held as a byte array. Closing the stream only closes that sink.
      try (OutputStream sink = new DigestOutputStream(NullOutputStream.INSTANCE, digest)) {
        mapper.writeValue(sink, request);
        sink.flush();
      }
    } catch (IOException cause) {
      throw new BaseException(
          new UnexpectedMessage("Failed to digest request: " + request, cause));
    }
    // SHA-256 gives 32 bytes, which base16 encodes as 64 uppercase hex characters. Lowercasing
    // gives names like 3fa9…e1.json.
    String hash = BaseEncoding.base16().encode(digest.digest()).toLowerCase();
    return cacheDirectory.resolve(hash + ".json");
  }

  @Override
  public AiResponse apply(AiRequest aiRequest) {
    return loadOrFetch(aiRequest);
  }
}
