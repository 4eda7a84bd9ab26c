/*
 * Loads the YAML domain rules files found under the working directory, using a sandbox class
 * loader built from the selected classpath. The outcome becomes two facts: whether rules files
 * were found, and whether loading produced warnings. Each rules file the loader reports is
 * forwarded to the progress listener as a done message with its rule count. Loading errors
 * collected by the loader, or thrown as a rules-loading BaseException, become the warnings error
 * while the files fact stays true. Any other BaseException marks the files fact as an error and
 * sets the warnings fact to false.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES;
import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_DIFFBLUE_RULES_WARNINGS;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_CLASSPATH;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_WORKING_DIRECTORY;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.DomainObjectRuleDetectorMessage;
import com.zalviren.cover.message.environment.DomainObjectRulesLoadingMessage;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.fuzztest.rules.YamlRulesLoader;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.nio.file.Path;
import java.util.function.BiConsumer;

/**
 * Detector used to locate domain rules files within a project.
 */
public final class DomainRulesDetector extends DetectorBase {

  public DomainRulesDetector() {
    super(
        description()
            .produces(DETECTED_DIFFBLUE_RULES_FILES, DETECTED_DIFFBLUE_RULES_WARNINGS)
            .consumes(SPECIFIED_WORKING_DIRECTORY, SELECTED_CLASSPATH));
  }

  @Override
  protected final void detect(Facts factContext, Object progressListener) {
    ProgressListener listener = (ProgressListener) progressListener;

    // The selected classpath must already be present, because its value is read with get() without
    // a check.
    ClassLoaderTypes ruleFiles =
        new ClassLoaderTypes(
            new SandboxClassLoader(
                SELECTED_CLASSPATH.getValue(factContext).get()));

    // the consumer will report progress for each rules file found
    BiConsumer<Path, Integer> progressReporter =
        (rule, numberRules) -> listener.reportDone(
            DETECTED_DIFFBLUE_RULES_FILES,
                new DomainObjectRuleDetectorMessage(numberRules, rule));
    try {

    final Path directory = SPECIFIED_WORKING_DIRECTORY.getValue(factContext).get();

    YamlRulesLoader loader = new YamlRulesLoader(directory, ruleFiles);

    YamlRulesLoader ruleFinder =
        new YamlRulesLoader(directory, ruleFiles);

    ruleFinder.loadRules(progressReporter);

    Pair<YamlRulesLoader, BaseException> loadPair =
        Pair.of(ruleFinder, ruleFinder.getErrors());

    // Warnings are recorded only when the collected error carries a rules-loading message that
    // reports errors. Any other message, or one without errors, leaves the warnings fact false.
    if (loadPair.second.getBaseMessage() instanceof DomainObjectRulesLoadingMessage
           && ((DomainObjectRulesLoadingMessage) loadPair.second.getBaseMessage()).containsErrors()) {
      DETECTED_DIFFBLUE_RULES_WARNINGS.setError(factContext, loadPair.second);
    } else {
        DETECTED_DIFFBLUE_RULES_WARNINGS.setValue(factContext, false);
    }

    // we managed to find rules files
    DETECTED_DIFFBLUE_RULES_FILES.setValue(factContext, true);

    } catch (BaseException e) {
      if (e.getBaseMessage() instanceof DomainObjectRulesLoadingMessage) {
        // a rules loading problem still counts as rules files found, reported as warnings
        DETECTED_DIFFBLUE_RULES_FILES.setValue(factContext, true);
        DETECTED_DIFFBLUE_RULES_WARNINGS.setError(factContext, e);
      } else {
        // Any other kind of failure is recorded as an error on the files fact itself.
        DETECTED_DIFFBLUE_RULES_FILES.setError(factContext, e);
        // warnings can only be found when there are rule files found, thus in case of an exception
        // we can signal no warnings.
        DETECTED_DIFFBLUE_RULES_WARNINGS.setValue(factContext, false);
      }
    }
  }
}
