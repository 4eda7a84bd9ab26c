/*
 * Limitation message for a Spring test that failed because CSRF protection was enabled. It keeps
 * the captured error text and appends it after a fixed first line in the fallback message.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CsrfEnabledMessage extends LimitationMessage
  implements ShouldBeRefactorableRequiresRefinement {
  @AllowedString public final String errorMessage;

  public CsrfEnabledMessage(@JsonProperty("errorMessage") String errorMessage) {
    this.errorMessage = errorMessage;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // The newline puts the captured error text on its own lines, so multi-line output such as an
    // HTTP exchange dump stays readable.
    return "Failed to execute Spring test due to CSRF being enabled\n" + errorMessage;
  }

  static BaseMessageSamples samples() {
    // The sample error is a failed status assertion that expected 200 and got 403. It is followed
    // by the request and response headers and ends with the CSRF token note.
    return BaseMessageSamples.of(
      new CsrfEnabledMessage(
        "java.lang.AssertionError: Status expected:<200 OK> but was:<403 FORBIDDEN>\n"
          + "\n"
          + "> POST /api/pet\n"
          + "> WebTestClient-Request-Id: [1]\n"
          + "\n"
          + "No content\n"
          + "\n"
          + "< 403 FORBIDDEN Forbidden\n"
          + "< Content-Type: [text/plain]\n"
          + "< Cache-Control: [no-cache, no-store, max-age=0, must-revalidate]\n"
          + "< Pragma: [no-cache]\n"
          + "< Expires: [0]\n"
          + "< X-Content-Type-Options: [nosniff]\n"
          + "< X-Frame-Options: [DENY]\n"
          + "< X-XSS-Protection: [1 ; mode=block]\n"
          + "< Referrer-Policy: [no-referrer]\n"
          + "\n"
          + "CSRF Token has been associated to this client"));
  }
}
