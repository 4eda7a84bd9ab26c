package com.zalviren.cover.remote_ai.client;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TirValue;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.model.reference.TypeReference;

/**
 * Plain stand-in. Turning a reply into a value of the requested type takes the reply's factory
 * class compiled and its create method read back from the class file into the test model (as
 * ResponseTirExtractor, left out, would do), and no reader of class files into the test model
 * stands in this program. So every reply is refused, and the fuzzing engine's remote AI provider
 * offers no value for it.
 */
public final class ResponseConverter {

  private final TypeReference type;

  public ResponseConverter(
      Configuration configuration,
      MethodIndex index,
      ClassLoaderTypes types,
      String packageName,
      TypeReference type) {
    this.type = type;
  }

  /** Always throws: the reply can't be read into the test model. */
  public TirValue convert(RemoteAiResponse response) {
    throw new BaseException(
        new UnexpectedMessage("No reader of remote AI replies into the test model for " + type));
  }
}
