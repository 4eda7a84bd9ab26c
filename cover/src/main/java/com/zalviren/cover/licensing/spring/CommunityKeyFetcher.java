/*
 * Fetches a community license key from the licensing server for one hardware id. fetchKey first
 * logs DNS resolution and certificate fingerprints for both licensing hosts, so these diagnostics
 * appear in the log even when the request later fails. openConnection then builds the request URL
 * and adapts the SSL socket factory for HTTPS. fetchKey reads the body as UTF-8, logs it with the
 * key redacted, parses it with Jackson and returns its "key" entry. Failures along the way are
 * rethrown as BaseException, each carrying a message that matches the kind of failure.
 */
package com.zalviren.cover.licensing.spring;

import com.zalviren.cover.errors.ErrorCodes;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.licensing.CommunityEditionServerUnavailableMessage;
import com.zalviren.cover.message.licensing.LicenseServerCertificateMessage;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;

public final class CommunityKeyFetcher {

  private final String baseUrl;

  private final String hardwareId;

  public CommunityKeyFetcher(String hardwareId) {
    // The public constructor always targets the getCommunityKey endpoint under LICENSING_URL.
    this(LicenseSpringSupport.LICENSING_URL + "/getCommunityKey", hardwareId);
  }

  private CommunityKeyFetcher(String baseUrl, String hardwareId) {
    this.baseUrl = baseUrl;
    this.hardwareId = hardwareId;
  }

  public String fetchKey() {
    LicensingNetwork.logResolvedHost(LicenseSpringSupport.LICENSE_API_URL);
    LicensingNetwork.logCertificates(LicenseSpringSupport.LICENSE_API_URL);
    LicensingNetwork.logResolvedHost(LicenseSpringSupport.LICENSING_URL);
    LicensingNetwork.logCertificates(LicenseSpringSupport.LICENSING_URL);
    final URLConnection connection = openConnection();
    final String responseBody;
    // The try-with-resources block closes the stream, and any read failure is reported as the
    // server being unavailable.
    try (final InputStream inputStream = connection.getInputStream()) {
      responseBody = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
      LicensingNetwork.logResponseBody(responseBody);
    } catch (final IOException e) {
      throw new BaseException(new CommunityEditionServerUnavailableMessage(e));
    }
    final Map json;
    try {
      // A body that is not a JSON object fails here and is reported as an unexpected community key
      // response.
      json = new ObjectMapper().readValue(responseBody, Map.class);
    } catch (JsonProcessingException e) {
      throw new BaseException(new UnexpectedMessage(ErrorCodes.COMMUNITY_KEY_RESPONSE, e));
    }
    // A missing or null "key" entry, for example in {"error":"x"}, throws an unexpected-response
    // error that has no cause attached.
    return Optional.ofNullable((String) json.get("key"))
        .orElseThrow(
            () -> new BaseException(new UnexpectedMessage(ErrorCodes.COMMUNITY_KEY_RESPONSE)));
  }

  private URLConnection openConnection() {
    final URLConnection urlConnection;
    try {
      // The hardware id is appended as the only query parameter, so a base of
      // ".../getCommunityKey" and the id "abc" give ".../getCommunityKey?hardwareId=abc".
      final URL url = new URL(this.baseUrl + "?" + "hardwareId" + "=" + this.hardwareId);
      urlConnection = url.openConnection();
      // Only HTTPS connections get the replacement socket factory; plain HTTP connections are used
      // as opened.
      if (urlConnection instanceof HttpsURLConnection) {
        ((HttpsURLConnection) urlConnection)
            .setSSLSocketFactory(
                LicenseSpringSupport.ensureCompatibleSocketFactory(
                    ((HttpsURLConnection) urlConnection).getSSLSocketFactory()));
      }
    } catch (final RuntimeException e) {
      // A runtime failure caused by a TLS handshake error is reported as a certificate problem,
      // while other runtime failures mean the server is unavailable.
      if (e.getCause() instanceof SSLHandshakeException) {
        throw new BaseException(new LicenseServerCertificateMessage(e));
      } else {
        throw new BaseException(new CommunityEditionServerUnavailableMessage(e));
      }
    } catch (IOException e) {
      throw new BaseException(new CommunityEditionServerUnavailableMessage(e));
    }
    LicensingNetwork.logHeaders(urlConnection);
    return urlConnection;
  }
}
