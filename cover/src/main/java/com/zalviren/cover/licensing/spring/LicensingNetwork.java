package com.zalviren.cover.licensing.spring;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import com.zalviren.cover.logging.LoggerFactory;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * While talking to remote servers, logging can be helpful for troubleshooting. The license key
 * found in a response body is partly redacted before it is logged.
 */
public class LicensingNetwork {

  private static final Marker marker = LoggerFactory.getMarker();

  private static final Logger logger = LoggerFactory.getLogger(LicensingNetwork.class);

  /**
   * Write the host address that the baseUrl points to, to the log.
   */
  static void logResolvedHost(String baseUrl) {
    logger.info(marker, describeHost(baseUrl));
  }

  public static String describeHost(String baseUrl) {
    // URI.create throws on a malformed URL. Only a failed lookup is turned into text.
    final URI uri = URI.create(baseUrl);
    try {
      // Only the first resolved address is reported.
      final InetAddress byName = InetAddress.getByName(uri.getHost());
      return "resolved " + uri.getHost() + " to " + byName.getHostAddress();
    } catch (UnknownHostException e) {
      return "cannot resolve " + uri.getHost();
    }
  }

  /**
   * Write the fingerprints of the server certificates to the log.
   */
  static void logCertificates(String baseUrl) {
    logger.info(marker, describeCertificates(baseUrl));
  }

  public static String describeCertificates(String baseUrl) {
    StringBuilder builder = new StringBuilder();
    try {
      URL url = new URL(baseUrl);
      // The cast fails for non-HTTPS URLs.
      HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
      // A handshake failure is an IOException, so it ends up as returned text rather than being
      // thrown.
      httpsURLConnection.connect();
      for (Certificate cert : httpsURLConnection.getServerCertificates()) {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] fingerPrint = digest.digest(cert.getEncoded());
        char[] hexDigit = "0123456789ABCDEF".toCharArray();
        // Two hex characters per byte, so a 20-byte SHA-1 gives 40 characters.
        StringBuilder hSb = new StringBuilder(fingerPrint.length << 1);
        for (byte b : fingerPrint) {
          // The mask drops sign extension. Byte 0xAB is -85; -85 >> 4 is -6, and masked that is
          // 10, giving "A".
          hSb.append(hexDigit[(b >> 4) & 0x0f]);
          hSb.append(hexDigit[b & 0x0f]);
        }
        String hash = hSb.toString().toLowerCase();
        String sbj =
            cert instanceof X509Certificate
                ? ((X509Certificate) cert).getSubjectDN().toString()
                : "UNKNOWN SUBJECT";
        // One line per certificate, in the order the server presented the chain.
        builder.append(String.format("fingerprint=%s for subject=%s", hash, sbj)).append("\n");
      }
      // An HTTP error status makes this throw, and the fingerprints gathered so far are replaced
      // by the error text.
      httpsURLConnection.getInputStream().close();
      return builder.toString();
    } catch (IOException e) {
      return "cannot open connection caused by " + e.getMessage();
    } catch (NoSuchAlgorithmException e) {
      return "cannot compute SHA-1 digest caused by " + e.getMessage();
    } catch (CertificateEncodingException e) {
      return "cannot get encoded certificate caused by " + e.getMessage();
    }
  }

  /**
   * Write the permissions of a directory to the log.
   */
  static void logPermissions(final Path directory) {
    // Fixed order dir,read,write,exec with "-" for each missing flag, e.g. "dir,read,-,exec". A
    // path that does not exist gives "-,-,-,-".
    String permissions =
        String.join(
            ",",
            Arrays.asList(
                Files.isDirectory(directory) ? "dir" : "-",
                Files.isReadable(directory) ? "read" : "-",
                Files.isWritable(directory) ? "write" : "-",
                Files.isExecutable(directory) ? "exec" : "-"));
    logger.info(marker, "{} has permissions {}", directory, permissions);
  }

  /**
   * Log the HTTP response header to the logs, to gain insight on roundtrips if needed.
   *
   * @param connection The open connection to use.
   */
  static void logHeaders(URLConnection connection) {
    logger.info(marker, "* Sending client request on thread {}", Thread.currentThread().getName());
    // For HTTP, the status line is listed under a null key and is logged as "< null: HTTP/1.1 200
    // OK".
    Set<Map.Entry<String, List<String>>> headerFields = connection.getHeaderFields().entrySet();
    StringBuilder stringBuilder = new StringBuilder("--> url: " + connection.getURL());
    stringBuilder.append(System.lineSeparator());
    stringBuilder.append("<-- response headers");
    stringBuilder.append(System.lineSeparator());
    for (Map.Entry<String, List<String>> stringListEntry : headerFields) {
      final String headerName = stringListEntry.getKey();
      final List<String> headerValues = stringListEntry.getValue();
      // Repeated headers are joined with commas on one line.
      stringBuilder.append(String.format("< %s: %s", headerName, String.join(",", headerValues)));
      stringBuilder.append(System.lineSeparator());
    }
    stringBuilder.append("<-- response headers complete");
    logger.info(marker, stringBuilder.toString());
  }

  /**
   * Log the HTTP body to the logs, to gain insight on roundtrips if needed.
   *
   * @param responseBody The body of the server response.
   */
  static void logResponseBody(String responseBody) {
    logger.info(
        marker, "* Received server response on thread {}", Thread.currentThread().getName());
    StringBuilder stringBuilder = new StringBuilder("<-- response body (redacting parts of the license key) ");
    stringBuilder.append(System.lineSeparator());
    stringBuilder.append(responseBody);
    stringBuilder.append(System.lineSeparator());
    stringBuilder.append("<-- response body complete");
    // The response may contain a license key, only its first group is kept
    String redactedResponseBody = stringBuilder.toString()
            .replaceAll("(....)-....-....-....", "$1-XXXX-XXXX-XXXX");
    logger.info(marker, redactedResponseBody);
  }

  /**
   * Holds static helpers only and is never instantiated.
   */
  private LicensingNetwork() {}
}
