package com.licensespring.identity;

import com.licensespring.IdentityProvider;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

/**
 * STAND-IN for the licence SDK (not served by Maven Central): the ways a hardware id is computed.
 * {@link #NO_DISK_HARDWARE_ID} hashes the host name and the user; {@link #AUTO_HARDWARE_ID} adds
 * the hardware addresses of the network interfaces.
 */
public enum HardwareIdStrategy implements IdentityProvider {
  NO_DISK_HARDWARE_ID,
  AUTO_HARDWARE_ID;

  @Override
  public String getKey() {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
      digest.update(System.getProperty("user.name", "").getBytes(StandardCharsets.UTF_8));
      if (this == AUTO_HARDWARE_ID) {
        for (NetworkInterface networkInterface :
            Collections.list(NetworkInterface.getNetworkInterfaces())) {
          byte[] address = networkInterface.getHardwareAddress();
          if (address != null) {
            digest.update(address);
          }
        }
      }
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest());
    } catch (Exception e) {
      throw new IllegalStateException("Cannot compute the hardware id", e);
    }
  }
}
