/*
 * Static helpers that translate between the analyzer's message types and its in-process objects:
 * configuration, method lists, request handles and results. Errors travel as JSON strings. A blank
 * string means no error, and throwIfErrorJson turns a non-blank one back into a BaseException on
 * the receiving side. Most conversions come in pairs, for example toAnalysisResultMessage with
 * fromAnalysisResultMessage and toAnalyzerConfigMessage with toAnalyzerConfig, so a field added on
 * one side must be added on the other.
 */
package com.zalviren.cover.service.analyzer.grpc;

import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.ServiceResult;
import com.zalviren.cover.service.analyzer.messages.AnalysisRequestHandle;
import com.zalviren.cover.service.analyzer.messages.AnalysisResult;
import com.zalviren.cover.service.analyzer.messages.AnalysisResultMessage;
import com.zalviren.cover.service.analyzer.messages.AnalysisResultPatchRequest;
import com.zalviren.cover.service.analyzer.messages.AnalysisStatus;
import com.zalviren.cover.service.analyzer.messages.AnalyzerConfigMessage;
import com.zalviren.cover.service.analyzer.messages.JsonContentMessage;
import com.zalviren.cover.service.analyzer.messages.MethodListMessage;
import com.zalviren.cover.service.analyzer.messages.StateMessage;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class Converters {
  private Converters() {
  }

  public static StateMessage booleanMessage(boolean b) {
    return StateMessage.newBuilder().setValue(b).build();
  }

  /**
   * Fails with IOException while parsing the embedded configuration JSON before any other field is
   * read.
   */
  public static AnalyzerConfig toAnalyzerConfig(AnalyzerConfigMessage message) throws IOException {
    JsonContentMessage configurationProto = message.getConfigurationProto();
    Configuration configuration = Configuration.fromJSON(configurationProto.getJsonContent());

    AnalyzerConfig config = new AnalyzerConfig(configuration);
    config.module = message.getModule();

    // An empty dummy string on the wire leaves the AnalyzerConfig default untouched, mirroring
    // toAnalyzerConfigMessage, which sends it only when non-null.
    if (!message.getDummy().isEmpty()) {
      config.dummy = message.getDummy();
    }
    config.logLevel = message.getLogLevel();
    // Log files are set only when both names are non-empty; a user log without a support log is
    // dropped entirely.
    if (!StringUtils.isEmpty(message.getUserLogFile()) && !StringUtils.isEmpty(message.getSupportLogFile())) {
      config.logFiles = new LogFiles(message.getUserLogFile(), message.getSupportLogFile());
    }
    if (message.getWorkspaceMapList() != null) {
      // Collectors.toMap throws IllegalStateException if two entries share a source directory.
      config.workspaceMapping = message.getWorkspaceMapList().stream()
        .collect(Collectors.toMap(workspaceMapping -> Paths.get(workspaceMapping.getSourceDirectory()),
          workspaceMapping -> Paths.get(workspaceMapping.getTargetDirectory())));
    }
    // An empty path maps to null, e.g. "" gives null while "src/test/java" gives a relative Path.
    config.testSourcePath = StringUtils.isEmpty(message.getPathToTestSourceCode()) ? null : Paths.get(message.getPathToTestSourceCode());
    return config;
  }

  public static MethodsUnderTest toAnalyzerMethods(
    MethodListMessage message) {
    // Each identifier string is parsed with MethodIdentifier.parse, keeping the list order;
    // toMethodListMessage is the reverse.
    return new MethodsUnderTest(
      message.getMethodIdentifiersList().stream().
        map(identifier -> MethodIdentifier.parse(identifier)).collect(Collectors.toList()));
  }

  /**
   * The handle carries only the identifier and no error JSON, so requestIdOf on it returns the
   * identifier without throwing.
   */
  public static AnalysisRequestHandle errorResponseForId(int requestIdentifier) {
    return AnalysisRequestHandle.newBuilder().setRequestIdentifier(requestIdentifier).build();
  }

  public static AnalysisResultPatchRequest idResponse(int requestIdentifier) {
    return AnalysisResultPatchRequest.newBuilder().setRequestIdentifier(requestIdentifier).build();
  }

  /**
   * The error check must come first, because a handle from errorResponseFromException sets no
   * identifier; a non-blank error JSON throws instead of returning.
   */
  public static int requestIdOf(AnalysisRequestHandle handle) {
    throwIfErrorJson(handle.getErrorJson());
    return handle.getRequestIdentifier();
  }

  public static AnalysisRequestHandle errorResponseFromException(BaseException e) {
    return AnalysisRequestHandle.newBuilder().setErrorJson(errorJsonOf(e)).build();
  }

  /**
   * Null fields of the result are skipped rather than written. Method identifiers go out as JBMC
   * signature strings, and each test patch becomes a test case carrying it as JSON.
   */
  public static AnalysisResult toAnalyzerResultMessage(ServiceResult analyzerResult) {
    assert analyzerResult != null : "Non-null AnalyzerResult expected";
    AnalysisResult.AnalysisResultBuilder builder = AnalysisResult.newBuilder();

    if (analyzerResult.methodIdentifiers != null) {
      builder.addAllMethodIdentifiers(analyzerResult.methodIdentifiers.stream().map(MethodIdentifier::toJbmcSignature).collect(Collectors.toList()));
    }

    if (analyzerResult.testPatches != null) {
      analyzerResult.testPatches.forEach(patch ->
        builder.addTestCasesBuilder().setJson(patch).build()
      );
    }

    if (analyzerResult.errorJson != null) {
      builder.setErrorJson(analyzerResult.errorJson);
    }

    if (analyzerResult.warningsJson != null) {
      builder.addAllWarningsJson(analyzerResult.warningsJson);
    }

    if (analyzerResult.statistics != null) {
      builder.setAnalysisStatistics(analyzerResult.statistics);
    }

    // success is the negation of hasFailed, and present comes from isPresent;
    // fromAnalysisResultMessage reads present first.
    return builder
      .setSuccess(!analyzerResult.hasFailed())
      .setPresent(analyzerResult.isPresent()).build();
  }

  /**
   * Same mapping as toAnalyzerResultMessage, except that patches go into the test case's patch
   * field, which fromAnalysisResultMessage reads back.
   */
  public static AnalysisResultMessage toAnalysisResultMessage(
    ServiceResult analyzerResult) {
    assert analyzerResult != null : "Non-null AnalyzerResult expected";
    AnalysisResultMessage.AnalysisResultBuilder builder = AnalysisResultMessage.newBuilder();

    if (analyzerResult.methodIdentifiers != null) {
      builder.addAllMethodIdentifiers(analyzerResult.methodIdentifiers.stream().map(MethodIdentifier::toJbmcSignature).collect(Collectors.toList()));
    }

    if (analyzerResult.testPatches != null) {
      analyzerResult.testPatches.forEach(patch ->
        builder.addTestCasesBuilder().setPatch(patch).build()
      );
    }

    if (analyzerResult.errorJson != null) {
      builder.setErrorJson(analyzerResult.errorJson);
    }

    if (analyzerResult.warningsJson != null) {
      builder.addAllWarningsJson(analyzerResult.warningsJson);
    }

    if (analyzerResult.statistics != null) {
      builder.setAnalysisStatistics(analyzerResult.statistics);
    }

    return builder
      .setSuccess(!analyzerResult.hasFailed())
      .setPresent(analyzerResult.isPresent()).build();
  }

  public static AnalyzerConfigMessage toAnalyzerConfigMessage(AnalyzerConfig config) {
    assert config != null : "Non-null AnalyzerConfig expected";
    AnalyzerConfigMessage.Builder builder = AnalyzerConfigMessage.newBuilder();

    Configuration configuration = config.configuration;
    // Module and log level are always written; the optional fields below only when non-null.
    builder.setConfigurationProto(JsonContentMessage.newBuilder().setJsonContent(configuration.toJSON()).build())
      .setModule(config.module)
      .setLogLevel(config.logLevel);

    if (config.dummy != null) {
      builder.setDummy(config.dummy);
    }

    if (config.logFiles != null) {
      // Paths are sent absolute, resolved against the sender's working directory, so the receiver
      // does not depend on its own.
      builder.setUserLogFile(config.logFiles.getUserLog().toAbsolutePath().toString());
      builder.setSupportLogFile(config.logFiles.getSupportLog().toAbsolutePath().toString());
    }

    if (config.testSourcePath != null) {
      builder.setPathToTestSourceCode(config.testSourcePath.toAbsolutePath().toString());
    }

    if (config.workspaceMapping != null) {
      // Each map entry becomes one WorkspaceMapping, both sides made absolute.
      config.workspaceMapping.forEach((sr, st) ->
        builder.addWorkspaceMap(
          AnalyzerConfigMessage.WorkspaceMapping.newBuilder()
            .setSourceDirectory(sr.toAbsolutePath().toString())
            .setTargetDirectory(st.toAbsolutePath().toString())
            .build()));

    }
    return builder.build();
  }

  public static MethodListMessage toMethodListMessage(List<MethodIdentifier> methodsUnderTest) {
    assert methodsUnderTest != null : "Non-null methodsUnderTest expected";
    return MethodListMessage.newBuilder()
      .addAllMethodIdentifiers(methodsUnderTest.stream()
        .map(MethodIdentifier::toJbmcSignature)
        .collect(Collectors.toList()))
      .build();
  }

  public static ServiceResult fromAnalysisResultMessage(
    AnalysisResultMessage analysisResultMessage) {
    // A message not marked present yields an empty result, whatever its other fields hold.
    if (!analysisResultMessage.getPresent()) {
      return ServiceResult.empty();
    }

    // On success the test patches are kept. On failure they are dropped and the error JSON is kept
    // instead; method identifiers, statistics and warnings are copied in both cases.
    if (analysisResultMessage.getSuccess()) {
      return ServiceResult.success(
        analysisResultMessage.getMethodIdentifiersList().stream()
          .map(MethodIdentifier::parse)
          .collect(Collectors.toList()),
        analysisResultMessage.getTestCasesList().stream()
          .map(AnalysisResultMessage.TestCasePatch::getPatch)
          .collect(Collectors.toList()),
        analysisResultMessage.getAnalysisStatistics(),
        analysisResultMessage.getWarningsJsonList());
    } else {
      return ServiceResult.failure(
        analysisResultMessage.getMethodIdentifiersList().stream()
          .map(MethodIdentifier::parse)
          .collect(Collectors.toList()),
        analysisResultMessage.getAnalysisStatistics(),
        analysisResultMessage.getErrorJson(),
        analysisResultMessage.getWarningsJsonList());

    }
  }

  public static AnalysisStatus toErrorResultMessage(BaseException baseException) {
    return AnalysisStatus.newBuilder().
      setErrorJson(errorJsonOf(baseException)).build();
  }

  public static void checkErrorResult(AnalysisStatus errorResultMessage) {
    throwIfErrorJson(errorResultMessage.getErrorJson());
  }

  /**
   * Serialization failure falls back to the literal "{}" instead of propagating.
   */
  private static String errorJsonOf(BaseException baseException) {
    try {
      return baseException.getBaseMessage().jsonOf();
    } catch (IOException ex) {
      return "{}";
    }
  }

  private static void throwIfErrorJson(String errorJson) {
    try {
      // StringUtils.isBlank treats null, empty and whitespace-only the same, so none of them
      // throws.
      if (!StringUtils.isBlank(errorJson)) {
        throw new BaseException(BaseMessage.fromJson(errorJson));
      }
    } catch (IOException e) {
      // Only a decoding failure lands here; the BaseException thrown above is not an IOException
      // and passes straight through.
      throw new BaseException(new UnexpectedMessage("Cannot decode" + errorJson, e));
    }
  }
}
