package com.zalviren.cover.spring;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlConfigScannerTest {
  @TempDir Path dir;

  @Test
  void readsBeansWhoseDtdIsNotBesideTheFile() throws Exception {
    Path xml = dir.resolve("beans.xml");
    Files.write(xml, ("<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"spring-beans.dtd\">\n"
        + "<beans><bean id=\"calc\" class=\"com.example.Calc\"/></beans>\n").getBytes("UTF-8"));

    ConfigScanResult result = XmlConfigScanner.scan(xml.toFile());

    assertTrue(result.getExcludedClasses().contains("com.example.Calc"));
  }
}
