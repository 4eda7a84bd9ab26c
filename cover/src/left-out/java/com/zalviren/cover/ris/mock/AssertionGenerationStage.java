/*
 * Pipeline stage that replaces the document's program with one produced by
 * AssertionEmitter.generate. It first picks an object builder: an EmptyBuilder when there is no
 * Spring context, otherwise a SpringProxyFactory built from that context and the message formatter
 * in the options. Sandbox use and timeout come from the extraction options, and output encoding is
 * fixed to UTF-8.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.access.AccessChecker;
import com.zalviren.assertion.generator.emit.AssertionEmitter;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.extraction.ExtractionOptions;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.spring.proxy.SpringContext;
import com.zalviren.cover.spring.proxy.SpringProxyFactory;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.tir.ProgramContext;
import com.zalviren.tir.construct.objects.ObjectBuilder;
import com.zalviren.tir.construct.objects.basic.EmptyBuilder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class AssertionGenerationStage extends PipelineStage {

  private static final Logger logger = LoggerFactory.getLogger(AssertionGenerationStage.class);

  /**
   * Null means no Spring context is available, and execute then builds objects with an
   * EmptyBuilder.
   */
  @Nullable
  private final SpringContext springConfig;
  private final ExtractionOptions mockConfig;

  public AssertionGenerationStage(@Nullable final SpringContext springConfig,
                                  final ExtractionOptions mockConfig) {
    this.springConfig = springConfig;
    this.mockConfig = mockConfig;
  }

  @Override
  public final void execute(final TestDocument document) {
    ProgramContext programContext = document.tir;
    AccessChecker accessChecker = document.context;
    // The inner catch absorbs every Exception, so this outer catch only sees Errors and other
    // non-Exception throwables, which are rethrown unchanged.
    try {
      try {
        programContext = document.tir;

        ObjectBuilder objectBuilder;
        if (this.springConfig == null) {
          objectBuilder = new EmptyBuilder();
        } else {
          SpringObjectConstructor creator =
              this.springConfig.getObjectConstructor();
          IsolatedTypes isolatedTypes = this.springConfig.getIsolatedTypes();

          // These checks only run with assertions enabled; the AssertionError they raise is not an
          // Exception, so it escapes the inner catch and propagates to the caller.
          assert creator != null : "Expected non-null Spring object constructor";
          assert isolatedTypes != null : "Expected non-null isolated types";
          SpringProxyFactory proxies = new SpringProxyFactory(
              this.springConfig, this.springConfig.getSettings(),
              mockConfig.configuration.getMessageFormatter());

          objectBuilder = proxies;
        }

        Charset outputEncoding = StandardCharsets.UTF_8;
        // The program read at the top of the try is passed in, and document.tir is reassigned only
        // if generate returns normally.
        document.tir = AssertionEmitter.generate(
            programContext, accessChecker,
            mockConfig.useSandbox,
            mockConfig.timeout,
            outputEncoding,
            objectBuilder);
      } catch (Exception ex) {
        // on failure the document keeps its current program
      }
    } catch (Throwable t) {
      t.getMessage();
      throw t;
    }
  }

}
