/*
 * Converts between the generated protobuf messages and the assertion service's own Java types,
 * with one static, stateless method for each direction. Each "from" method reads the message into
 * a new domain object, and each "to" method fills a new builder from a domain object. The config,
 * command and suggestion pairs copy the same fields in both directions. Enums are matched by
 * constant name. Execution and signature results travel as a single boolean.
 */
package com.zalviren.assertion.service;

import com.zalviren.assertion.AssertionConfig;
import com.zalviren.assertion.SuggestionResult;
import com.zalviren.assertion.protobuf.AssertionConfigProto;
import com.zalviren.assertion.protobuf.EssentialTestsCommandPropsProto;
import com.zalviren.assertion.protobuf.EssentialTestsCommandResultProto;
import com.zalviren.assertion.protobuf.SignatureCheckProto;
import com.zalviren.assertion.protobuf.SuggestionResultsProto;
import com.zalviren.assertion.protobuf.TestFrameworkProto;
import com.zalviren.cover.runner.EssentialTestsCommand;
import com.zalviren.cover.runner.RunnerType;
import com.zalviren.fuzztest.errors.ExecutionOptions;

import java.util.ArrayList;

public class ProtobufTransformUtil {

    /**
     * Transforms TestFrameworkProto to RunnerType.
     */
    public static RunnerType fromTestFrameworkProto(TestFrameworkProto testFrameworkProto) {
        // Enum.valueOf matches the constant by name, so it throws IllegalArgumentException for any
        // proto constant that has no RunnerType of the same name.
        return RunnerType.valueOf(testFrameworkProto.name());
    }

    /**
     * Transforms AssertionConfigProto to AssertionConfig.
     */
    public static AssertionConfig fromAssertionConfigProto(AssertionConfigProto proto) {
        AssertionConfig assertionConfig = new AssertionConfig();
        // AssertionConfig is filled through its setter-style methods one field at a time; all nine
        // message fields are read, matching the nine written by toAssertionConfigProto.
        assertionConfig.createIndexIfNoneExists(proto.getCreateindexifnoneexists());
        assertionConfig.lineNumber(proto.getLinenumber());
        assertionConfig.methodSignature(proto.getMethodsignature());
        assertionConfig.testFramework(fromTestFrameworkProto(proto.getTestFramework()));
        // The message's dependencies classpath becomes the config's full classpath, the inverse of
        // toAssertionConfigProto. Each list is copied into a new ArrayList so the config owns its
        // own list, separate from the message.
        assertionConfig.fullClasspath(new ArrayList<>(proto.getDependenciesclasspathList()));
        assertionConfig.applicationClasspath(new ArrayList<>(proto.getApplicationclasspathList()));
        assertionConfig.indexDatabase(proto.getIndexdatabase());
        assertionConfig.oneLineOnly(proto.getOneLineOnly());
        // The message field is named timeout but it is stored as timeoutSeconds on the config.
        assertionConfig.timeoutSeconds(proto.getTimeout());
        return assertionConfig;
    }

    public static TestFrameworkProto toTestFrameworkProto(RunnerType runnerType) {
        // The inverse of fromTestFrameworkProto, matched by name in the same way, so it throws
        // IllegalArgumentException for a RunnerType with no proto constant of that name.
        return TestFrameworkProto.valueOf(runnerType.name());
    }

    /**
     * Transforms AssertionConfig to AssertionConfigProto.
     */
    public static AssertionConfigProto toAssertionConfigProto(AssertionConfig assertionConfig) {
        // Protobuf builder setters throw NullPointerException on null, so every string getter and
        // both classpath lists, including their elements, must be non-null here.
        return AssertionConfigProto.newBuilder()
            .setMethodsignature(assertionConfig.getMethodSignature())
            .setLinenumber(assertionConfig.getLineNumber())
            .setTestFramework(toTestFrameworkProto(assertionConfig.getTestFramework()))
            .addAllDependenciesclasspath(assertionConfig.getFullClasspath())
            .addAllApplicationclasspath(assertionConfig.getApplicationClasspath())
            .setIndexdatabase(assertionConfig.getIndexDatabase())
            .setCreateindexifnoneexists(assertionConfig.isCreateIndexIfNoneExists())
            .setOneLineOnly(assertionConfig.isOneLineOnly())
            .setTimeout(assertionConfig.getTimeoutSeconds()).build();
    }

    /**
     * Transforms SuggestionResultsProto to SuggestionResult.
     */
    public static SuggestionResult fromSuggestionResultsProto(SuggestionResultsProto proto) {
        // Both repeated fields are copied into new ArrayLists: suggestion results become the
        // assertions and failures become the errors. The order matches the SuggestionResult
        // constructor's parameters.
        return new SuggestionResult(
            new ArrayList<>(proto.getSuggestionresultsList()),
            new ArrayList<>(proto.getFailuresList()));
    }

    /**
     * Transforms SuggestionResult to SuggestionResultsProto.
     */
    public static SuggestionResultsProto toSuggestionResultsProto(
        SuggestionResult suggestionResult) {
        // The inverse of the method above: assertions go to suggestionresults and errors go to
        // failures. Null lists or null elements fail in the builder.
        return SuggestionResultsProto.newBuilder()
            .addAllSuggestionresults(suggestionResult.getAssertions())
            .addAllFailures(suggestionResult.getErrors())
            .build();
    }


    /**
     * Transforms EssentialTestsCommandPropsProto to EssentialTestsCommand.
     */
    public static EssentialTestsCommand fromEssentialTestsCommandPropsProto(
        EssentialTestsCommandPropsProto proto) {
        EssentialTestsCommand essentialTestsCommand = new EssentialTestsCommand();
        // EssentialTestsCommand exposes public fields, so they are assigned directly. All ten
        // fields are mirrored by toEssentialTestsCommandPropsProto.
        essentialTestsCommand.methodName = proto.getMethodName();
        essentialTestsCommand.logLevel = proto.getLogLevel();
        essentialTestsCommand.indexPath = proto.getIndexPath();
        essentialTestsCommand.configFile = proto.getConfigFile();
        essentialTestsCommand.reportFileName = proto.getReportFileName();
        essentialTestsCommand.outputDir = proto.getOutputDir();
        essentialTestsCommand.timeout = proto.getTimeout();
        essentialTestsCommand.classPath = proto.getClassPath();
        essentialTestsCommand.dFuzzCount = proto.getDFuzzCount();
        // Unlike the other list conversions here, the mock prefixes field holds the list returned
        // by the message rather than a new ArrayList.
        essentialTestsCommand.mockPrefixes = proto.getMockPrefixesList();
        return essentialTestsCommand;
    }

    /**
     * Transforms EssentialTestsCommand to EssentialTestsCommandPropsProto.
     */
    public static EssentialTestsCommandPropsProto toEssentialTestsCommandPropsProto(
        EssentialTestsCommand cmd) {
        // Each command field is passed to a builder setter, so a null string field or a null
        // mockPrefixes list throws NullPointerException.
        return EssentialTestsCommandPropsProto
            .newBuilder()
            .setMethodName(cmd.methodName)
            .setLogLevel(cmd.logLevel)
            .setIndexPath(cmd.indexPath)
            .setConfigFile(cmd.configFile)
            .setReportFileName(cmd.reportFileName)
            .setOutputDir(cmd.outputDir)
            .setTimeout(cmd.timeout)
            .setClassPath(cmd.classPath)
            .setDFuzzCount(cmd.dFuzzCount)
            .addAllMockPrefixes(cmd.mockPrefixes)
            .build();
    }

    /**
     * Transforms EssentialTestsCommandResultProto to ExecutionOptions.
     */
    public static ExecutionOptions fromEssentialTestsCommandResultProto(
        EssentialTestsCommandResultProto proto) {
        // Only the success flag is carried. True gives ExecutionOptions(true) and false gives
        // whatever ExecutionOptions.create() builds.
        if (proto.getSuccess()) {
            return new ExecutionOptions(true);
        } else {
            return ExecutionOptions.create();
        }
    }

    /**
     * Transforms ExecutionOptions to EssentialTestsCommandResultProto.
     */
    public static EssentialTestsCommandResultProto toEssentialTestsCommandResultProto(
        ExecutionOptions options) {
        return EssentialTestsCommandResultProto
            .newBuilder()
            .setSuccess(options.isEnabled())
            .build();
    }

    public static boolean fromSignatureCheckProto(SignatureCheckProto proto) {
        // The signature check message carries one boolean, its state, which is returned as is.
        return proto.getState();
    }

    public static SignatureCheckProto toSignatureCheckProto(boolean valid) {
        return SignatureCheckProto
            .newBuilder()
            .setState(valid)
            .build();
    }
}
