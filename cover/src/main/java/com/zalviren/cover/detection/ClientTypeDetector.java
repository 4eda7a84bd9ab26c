package com.zalviren.cover.detection;

import com.zalviren.cover.commons.messages.ClientType;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.rules.Facts;

/**
 * This {@link DetectorBase}'s sole responsibility is to set the client type.
 */
public final class ClientTypeDetector extends DetectorBase {

  private final ClientType clientType;

  /**
   * @param clientType {@link ClientType}, the sole responsibility of this detector.
   */
  public ClientTypeDetector(ClientType clientType) {
    // Consumes nothing, so this detector depends on no other fact.
    super(description().produces(CommonsFacts.DETECTED_CLIENT_TYPE));
    this.clientType = clientType;
  }

  @Override
  protected final void detect(Facts factContext, Object progressListener) {
    ProgressListener listener = (ProgressListener) progressListener;
    // Always sets the value given to the constructor. There is no error path and no progress
    // report.
    CommonsFacts.DETECTED_CLIENT_TYPE.setValue(factContext, clientType);
  }
}
