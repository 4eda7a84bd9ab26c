package com.zalviren.cover.service.analyzer.messages;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessageV3;

public final class AnalyzerServiceOuterClass {

    static final Descriptors.Descriptor EmptyDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable EmptyFieldAccessorTable;

    static final Descriptors.Descriptor OptionalBaseExceptionProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable OptionalBaseExceptionProtoFieldAccessorTable;

    static final Descriptors.Descriptor SignatureCheckProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable SignatureCheckProtoFieldAccessorTable;

    static final Descriptors.Descriptor AnalyzerConfigProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable AnalyzerConfigProtoFieldAccessorTable;

    static final Descriptors.Descriptor WorkspaceEntryDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable WorkspaceEntryFieldAccessorTable;

    static final Descriptors.Descriptor ConfigurationProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable ConfigurationProtoFieldAccessorTable;

    static final Descriptors.Descriptor AnalysisParametersProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable AnalysisParametersProtoFieldAccessorTable;

    static final Descriptors.Descriptor AnalysisRequestIdentifierProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable AnalysisRequestIdentifierProtoFieldAccessorTable;

    static final Descriptors.Descriptor AnalysisRequestAsPatchProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable AnalysisRequestAsPatchProtoFieldAccessorTable;

    static final Descriptors.Descriptor AnalyzerResultProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable AnalyzerResultProtoFieldAccessorTable;

    static final Descriptors.Descriptor TestCaseProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable TestCaseProtoFieldAccessorTable;

    static final Descriptors.Descriptor AnalyzerResultAsPatchProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable AnalyzerResultAsPatchProtoFieldAccessorTable;

    static final Descriptors.Descriptor PatchProtoDescriptor;

    static final GeneratedMessageV3.FieldAccessorTable PatchProtoFieldAccessorTable;
    private static Descriptors.FileDescriptor fileDescriptor;

    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }

    static {
        String[] descriptorData = {"\n\u0016analyzer_service.proto\u00125com.zalviren.cover.service.analyzer.internal.protobuf\"\u0007\n\u0005Empty\"/\n\u001aOptionalBaseExceptionProto\u0012\u0011\n\terrorJson\u0018\u0001 \u0001(\t\"$\n\u0013SignatureCheckProto\u0012\r\n\u0005state\u0018\u0001 \u0001(\b\"\u00c0\u0003\n\u0013AnalyzerConfigProto\u0012e\n\u0012configurationProto\u0018\u0001 \u0001(\u000b2I.com.zalviren.cover.service.analyzer.internal.protobuf.ConfigurationProto\u0012\r\n\u0005dummy\u0018\u0002 \u0001(\t\u0012\u0010\n\blogLevel\u0018\u0003 \u0001(\t\u0012\u0011\n\ttracePath\u0018\u0004 \u0001(\t\u0012\u000e\n\u0006module\u0018\u0005 \u0001(\t\u0012\u0013\n\u000buserLogFile\u0018\u0006 \u0001(\t\u0012\u0016\n\u000esuppo",
                "rtLogFile\u0018\u0007 \u0001(\t\u0012o\n\fworkspaceMap\u0018\b \u0003(\u000b2Y.com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerConfigProto.WorkspaceEntry\u0012\u001c\n\u0014pathToTestSourceCode\u0018\t \u0001(\t\u001aB\n\u000eWorkspaceEntry\u0012\u0017\n\u000fsourceDirectory\u0018\u0001 \u0001(\t\u0012\u0017\n\u000ftargetDirectory\u0018\u0002 \u0001(\t\")\n\u0012ConfigurationProto\u0012\u0013\n\u000bjsonContent\u0018\u0001 \u0001(\t\"4\n\u0017AnalysisParametersProto\u0012\u0019\n\u0011methodIdentifiers\u0018\u0001 \u0003(\t\"N\n\u001eAnalysisRequestIdentifierProto\u0012\u0019\n\u0011requestIdentifier\u0018\u0001 \u0001(\u0005\u0012\u0011\n\terrorJson\u0018\u0002 ",
                "\u0001(\t\"8\n\u001bAnalysisRequestAsPatchProto\u0012\u0019\n\u0011requestIdentifier\u0018\u0001 \u0001(\u0005\"\u00a3\u0002\n\u0013AnalyzerResultProto\u0012\u000f\n\u0007present\u0018\u0001 \u0001(\b\u0012\u000f\n\u0007success\u0018\u0002 \u0001(\b\u0012\u0019\n\u0011methodIdentifiers\u0018\u0003 \u0003(\t\u0012\u001a\n\u0012analysisStatistics\u0018\u0004 \u0001(\t\u0012k\n\ttestCases\u0018\u0005 \u0003(\u000b2X.com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerResultProto.TestCaseProto\u0012\u0011\n\terrorJson\u0018\u0006 \u0001(\t\u0012\u0014\n\fwarningsJson\u0018\u0007 \u0003(\t\u001a\u001d\n\rTestCaseProto\u0012\f\n\u0004json\u0018\u0001 \u0001(\t\"\u00ac\u0002\n\u001aAnalyzerResultAsPatchProto\u0012\u000f\n\u0007present\u0018\u0001 ",
                "\u0001(\b\u0012\u000f\n\u0007success\u0018\u0002 \u0001(\b\u0012\u0019\n\u0011methodIdentifiers\u0018\u0003 \u0003(\t\u0012\u001a\n\u0012analysisStatistics\u0018\u0004 \u0001(\t\u0012o\n\ttestCases\u0018\u0005 \u0003(\u000b2\\.com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerResultAsPatchProto.PatchProto\u0012\u0011\n\terrorJson\u0018\u0006 \u0001(\t\u0012\u0014\n\fwarningsJson\u0018\u0007 \u0003(\t\u001a\u001b\n\nPatchProto\u0012\r\n\u0005patch\u0018\u0001 \u0001(\t2\u00a2\u000b\n\u000fAnalyzerService\u0012\u0084\u0001\n\u0004ping\u0012<.com.zalviren.cover.service.analyzer.internal.protobuf.Empty\u001a<.com.zalviren.cover.service.analyzer.internal.pro",
                "tobuf.Empty\"\0\u0012\u009e\u0001\n\u0010isSignatureValid\u0012<.com.zalviren.cover.service.analyzer.internal.protobuf.Empty\u001aJ.com.zalviren.cover.service.analyzer.internal.protobuf.SignatureCheckProto\"\0\u0012\u00ba\u0001\n\u0017configureAnalysisDriver\u0012J.com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerConfigProto\u001aQ.com.zalviren.cover.service.analyzer.internal.protobuf.OptionalBaseExceptionProto\"\0\u0012\u00bd\u0001\n\u0012newAnalysisRequest\u0012N.com.zalvire",
                "n.cover.service.analyzer.internal.protobuf.AnalysisParametersProto\u001aU.com.zalviren.cover.service.analyzer.internal.protobuf.AnalysisRequestIdentifierProto\"\0\u0012\u00b9\u0001\n\u0012nextAnalysisResult\u0012U.com.zalviren.cover.service.analyzer.internal.protobuf.AnalysisRequestIdentifierProto\u001aJ.com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerResultProto\"\0\u0012\u00c4\u0001\n\u0019nextAnalysisResultAsPatch\u0012R.com.zalviren.cover.servi",
                "ce.analyzer.internal.protobuf.AnalysisRequestAsPatchProto\u001aQ.com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerResultAsPatchProto\"\0\u0012\u00c2\u0001\n\u0014closeAnalysisRequest\u0012U.com.zalviren.cover.service.analyzer.internal.protobuf.AnalysisRequestIdentifierProto\u001aQ.com.zalviren.cover.service.analyzer.internal.protobuf.OptionalBaseExceptionProto\"\0\u0012\u00a1\u0001\n\fcloseService\u0012<.com.zalviren.cover.service.analyzer.inter",
                "nal.protobuf.Empty\u001aQ.com.zalviren.cover.service.analyzer.internal.protobuf.OptionalBaseExceptionProto\"\0B\u0002P\u0001b\u0006proto3"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {

            public final ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                fileDescriptor = root;
                return null;
            }
        }
        ;
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
        EmptyDescriptor = getDescriptor().getMessageTypes().get(0);
        EmptyFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(EmptyDescriptor, new String[0]);
        OptionalBaseExceptionProtoDescriptor = getDescriptor().getMessageTypes().get(1);
        OptionalBaseExceptionProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(OptionalBaseExceptionProtoDescriptor, new String[] { "ErrorJson" });
        SignatureCheckProtoDescriptor = getDescriptor().getMessageTypes().get(2);
        SignatureCheckProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(SignatureCheckProtoDescriptor, new String[] { "State" });
        AnalyzerConfigProtoDescriptor = getDescriptor().getMessageTypes().get(3);
        AnalyzerConfigProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(AnalyzerConfigProtoDescriptor, new String[] { "ConfigurationProto", "Dummy", "LogLevel", "TracePath", "Module", "UserLogFile", "SupportLogFile", "WorkspaceMap", "PathToTestSourceCode" });
        WorkspaceEntryDescriptor = AnalyzerConfigProtoDescriptor.getNestedTypes().get(0);
        WorkspaceEntryFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(WorkspaceEntryDescriptor, new String[] { "SourceDirectory", "TargetDirectory" });
        ConfigurationProtoDescriptor = getDescriptor().getMessageTypes().get(4);
        ConfigurationProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(ConfigurationProtoDescriptor, new String[] { "JsonContent" });
        AnalysisParametersProtoDescriptor = getDescriptor().getMessageTypes().get(5);
        AnalysisParametersProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(AnalysisParametersProtoDescriptor, new String[] { "MethodIdentifiers" });
        AnalysisRequestIdentifierProtoDescriptor = getDescriptor().getMessageTypes().get(6);
        AnalysisRequestIdentifierProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(AnalysisRequestIdentifierProtoDescriptor, new String[] { "RequestIdentifier", "ErrorJson" });
        AnalysisRequestAsPatchProtoDescriptor = getDescriptor().getMessageTypes().get(7);
        AnalysisRequestAsPatchProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(AnalysisRequestAsPatchProtoDescriptor, new String[] { "RequestIdentifier" });
        AnalyzerResultProtoDescriptor = getDescriptor().getMessageTypes().get(8);
        AnalyzerResultProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(AnalyzerResultProtoDescriptor, new String[] { "Present", "Success", "MethodIdentifiers", "AnalysisStatistics", "TestCases", "ErrorJson", "WarningsJson" });
        TestCaseProtoDescriptor = AnalyzerResultProtoDescriptor.getNestedTypes().get(0);
        TestCaseProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(TestCaseProtoDescriptor, new String[] { "Json" });
        AnalyzerResultAsPatchProtoDescriptor = getDescriptor().getMessageTypes().get(9);
        AnalyzerResultAsPatchProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(AnalyzerResultAsPatchProtoDescriptor, new String[] { "Present", "Success", "MethodIdentifiers", "AnalysisStatistics", "TestCases", "ErrorJson", "WarningsJson" });
        PatchProtoDescriptor = AnalyzerResultAsPatchProtoDescriptor.getNestedTypes().get(0);
        PatchProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(PatchProtoDescriptor, new String[] { "Patch" });
    }
}
