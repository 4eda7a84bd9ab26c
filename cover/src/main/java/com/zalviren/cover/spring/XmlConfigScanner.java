package com.zalviren.cover.spring;

import com.zalviren.cover.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a Spring XML configuration file: the classes of its beans, the names of its aliases and
 * the packages that its component scans detect.
 */
final class XmlConfigScanner {
  private static final Logger logger = LoggerFactory.getLogger(XmlConfigScanner.class);

  private XmlConfigScanner() {}

  /**
   * A file whose root element is not {@code beans}, or that is not XML, gives a result that is
   * not configured.
   */
  static ConfigScanResult scan(File file) {
    final Document document;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // A DOCTYPE is still read, but no external entity or DTD is fetched.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      document = factory.newDocumentBuilder().parse(file);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      logger.debug("Not a Spring XML configuration: {}: {}", file, e.getMessage());
      return new ConfigScanResult();
    }
    Element root = document.getDocumentElement();
    if (!"beans".equals(root.getLocalName())) {
      return new ConfigScanResult();
    }
    ConfigScanResult.ConfigScanResultBuilder builder =
        new ConfigScanResult.ConfigScanResultBuilder();
    NodeList elements = root.getElementsByTagNameNS("*", "*");
    for (int i = 0; i < elements.getLength(); i++) {
      Element element = (Element) elements.item(i);
      switch (element.getLocalName()) {
        case "bean":
          builder.addClassEntry(null, attribute(element, "class"));
          break;
        case "alias":
          builder.addClassEntry(attribute(element, "alias"), null);
          break;
        case "component-scan":
          String packages = attribute(element, "base-package");
          if (packages != null) {
            for (String basePackage : packages.split("[,;\\s]+")) {
              builder.addComponent(basePackage.isEmpty() ? null : basePackage);
            }
          }
          break;
        default:
          break;
      }
    }
    return builder.build();
  }

  private static String attribute(Element element, String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }
}
