/*
 * Holds the result of an analysis as a protobuf message: two flags, a list of method identifier
 * strings, an analysisStatistics string, a list of nested TestCasePatch messages that each carry
 * one patch string, an errorJson string and a list of warningsJson strings. Bytes come in through
 * PARSER, which runs the private stream constructor to read tagged fields until tag 0. They go out
 * through writeTo, which leaves out any field still at its default. A built message's fields are
 * not reassigned afterwards; new values go through AnalysisResultBuilder, which copies any list it
 * shares before writing to it and turns its lists into unmodifiable views when buildPartial hands
 * them to a message. Both message types take their descriptors and field accessor tables from
 * AnalyzerServiceOuterClass, which is how the inherited reflective calls such as setField reach
 * these fields.
 */
package com.zalviren.cover.service.analyzer.messages;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Read-only message type; the single string fields may switch internally between String and
 * ByteString form, but the value each getter reports stays the same for the life of the instance.
 */
public final class AnalysisResultMessage extends GeneratedMessageV3 implements ErrorDetailOrBuilder {
 /**
  * Each string field holds either a String or a ByteString and is volatile, so a form cached by
  * one thread's getter is seen by other threads. memoizedIsInitialized starts at -1, meaning not
  * yet checked. bitField0_ is only ever assigned 0, in buildPartial.
  */
 private int bitField0_; private boolean present_; private boolean success_; private LazyStringList methodIdentifiers_; private volatile Object analysisStatistics_; private List<TestCasePatch> testCases_; private volatile Object errorJson_; private LazyStringList warningsJson_; private byte memoizedIsInitialized;
 /**
  * The builder constructor lets the superclass take over the builder's unknown fields. The no-arg
  * constructor sets every field to its proto3 default and serves both DEFAULT_INSTANCE and,
  * through this(), the start of parsing; the shared empty lists it installs cannot be added to, so
  * parsing replaces them before the first add.
  */
 private AnalysisResultMessage(GeneratedMessageV3.Builder<?> builder) { super(builder); memoizedIsInitialized = -1; } private AnalysisResultMessage() { memoizedIsInitialized = -1; present_ = false; success_ = false; methodIdentifiers_ = LazyStringArrayList.EMPTY; analysisStatistics_ = ""; testCases_ = Collections.emptyList(); errorJson_ = ""; warningsJson_ = LazyStringArrayList.EMPTY; }
 /**
  * Fields read from the wire whose numbers this message does not declare; they are kept so that
  * writeTo emits them again and equals compares them.
  */
 public final UnknownFieldSet getUnknownFields() { return unknownFields; }
 /**
  * Parsing constructor: starts from the defaults, then overwrites fields as their tags arrive, so
  * for a flag or single string repeated on the wire the last value wins, while repeated fields
  * append in wire order.
  */
 private AnalysisResultMessage(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { this();
 // Bits 4, 16 and 64 of mutable_bitField0_ record that the identifier, test case and warning lists
 // have been swapped for private growable lists during this parse. Each tag is the field number
 // shifted left three bits, OR'd with the wire type; readTag returns 0 at the end of input, which
 // ends the loop.
 int mutable_bitField0_ = 0; UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(); try { boolean done = false; while (!done) { int tag; switch (tag = input.readTag()) { case 0: done = true; break;
 // Example tags: 8 is 1<<3|0, the varint for present, and 26 is 3<<3|2, a length-delimited method
 // identifier; 42 carries a nested TestCasePatch read by its own parser. readStringRequireUtf8
 // rejects invalid UTF-8 with InvalidProtocolBufferException. Unknown tags are kept by
 // parseUnknownFieldProto3, and a false return from it stops the loop. On failure the partly
 // filled message rides along on the exception, and the finally block still wraps only the lists
 // this parse created and freezes the unknown fields.
 case 8: present_ = input.readBool(); break; case 16: success_ = input.readBool(); break; case 26: String methodIdentifiers_Item = input.readStringRequireUtf8(); if ((mutable_bitField0_ & 4) != 4) { methodIdentifiers_ = new LazyStringArrayList(); mutable_bitField0_ |= 4; } methodIdentifiers_.add(methodIdentifiers_Item); break; case 34: analysisStatistics_ = input.readStringRequireUtf8(); break; case 42: if ((mutable_bitField0_ & 16) != 16) { testCases_ = new ArrayList<TestCasePatch>(); mutable_bitField0_ |= 16; } testCases_.add(input.readMessage(TestCasePatch.parser(), extensionRegistry)); break; case 50: errorJson_ = input.readStringRequireUtf8(); break; case 58: String warningsJson_Item = input.readStringRequireUtf8(); if ((mutable_bitField0_ & 64) != 64) { warningsJson_ = new LazyStringArrayList(); mutable_bitField0_ |= 64; } warningsJson_.add(warningsJson_Item); break; default: if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) { done = true; } break; } } } catch (InvalidProtocolBufferException e) { throw e.setUnfinishedMessage(this); } catch (IOException e) { throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this); } finally { if ((mutable_bitField0_ & 4) == 4) { methodIdentifiers_ = methodIdentifiers_.getUnmodifiableView(); } if ((mutable_bitField0_ & 16) == 16) { testCases_ = Collections.unmodifiableList(testCases_); } if ((mutable_bitField0_ & 64) == 64) { warningsJson_ = warningsJson_.getUnmodifiableView(); } this.unknownFields = unknownFields.build(); makeExtensionsImmutable(); } }
 /**
  * Schema descriptor shared by all instances; getDescriptorForType in the builder and hashCode
  * both use it.
  */
 public static final Descriptors.Descriptor getDescriptor() { return AnalyzerServiceOuterClass.AnalyzerResultAsPatchProtoDescriptor; }
 /**
  * Binds the descriptor's fields to this class and its builder by accessor name the first time it
  * is asked for, so reflective access works on both.
  */
 protected FieldAccessorTable internalGetFieldAccessorTable() { return AnalyzerServiceOuterClass.AnalyzerResultAsPatchProtoFieldAccessorTable.ensureFieldAccessorsInitialized(AnalysisResultMessage.class, AnalysisResultBuilder.class); }
 /**
  * Each string getter converts lazily and caches the result: a parsed ByteString becomes a String
  * on the first getAnalysisStatistics call and stays a String, while getAnalysisStatisticsBytes
  * does the reverse. The list getters return the stored list itself, without copying.
  * getTestCasesOrBuilderList returns the same list as getTestCasesList, typed as the interface. An
  * index outside a list's range fails in the list's get.
  */
 public boolean getPresent() { return present_; } public boolean getSuccess() { return success_; } public ProtocolStringList getMethodIdentifiersList() { return methodIdentifiers_; } public int getMethodIdentifiersCount() { return methodIdentifiers_.size(); } public String getMethodIdentifiers(int index) { return methodIdentifiers_.get(index); } public ByteString getMethodIdentifiersBytes(int index) { return methodIdentifiers_.getByteString(index); } public String getAnalysisStatistics() { Object ref = analysisStatistics_; if (ref instanceof String) { return (String) ref; } else { ByteString bs = (ByteString) ref; String s = bs.toStringUtf8(); analysisStatistics_ = s; return s; } } public ByteString getAnalysisStatisticsBytes() { Object ref = analysisStatistics_; if (ref instanceof String) { ByteString b = ByteString.copyFromUtf8((String) ref); analysisStatistics_ = b; return b; } else { return (ByteString) ref; } } public List<TestCasePatch> getTestCasesList() { return testCases_; } public List<? extends TestCasePatchOrBuilder> getTestCasesOrBuilderList() { return testCases_; } public int getTestCasesCount() { return testCases_.size(); } public TestCasePatch getTestCases(int index) { return testCases_.get(index); } public TestCasePatchOrBuilder getTestCasesOrBuilder(int index) { return testCases_.get(index); } public String getErrorJson() { Object ref = errorJson_; if (ref instanceof String) { return (String) ref; } else { ByteString bs = (ByteString) ref; String s = bs.toStringUtf8(); errorJson_ = s; return s; } } public ByteString getErrorJsonBytes() { Object ref = errorJson_; if (ref instanceof String) { ByteString b = ByteString.copyFromUtf8((String) ref); errorJson_ = b; return b; } else { return (ByteString) ref; } } public ProtocolStringList getWarningsJsonList() { return warningsJson_; } public int getWarningsJsonCount() { return warningsJson_.size(); } public String getWarningsJson(int index) { return warningsJson_.get(index); } public ByteString getWarningsJsonBytes(int index) { return warningsJson_.getByteString(index); }
 /**
  * No field is required, so the first call records 1 and this call and every later one returns
  * true.
  */
 public final boolean isInitialized() { byte isInitialized = memoizedIsInitialized; if (isInitialized == 1) {
 return true; } if (isInitialized == 0) {
 // writeTo follows the proto3 rule that false flags and empty strings are not written, so a
 // default instance produces no bytes besides its unknown fields; repeated fields are written one
 // entry per element under their field number, and unknown fields come last. getSerializedSize
 // treats memoizedSize -1 as not yet computed; caching works because the fields do not change
 // after construction.
 return false; } memoizedIsInitialized = 1; return true; } public void writeTo(CodedOutputStream output) throws IOException { if (present_ != false) { output.writeBool(1, present_); } if (success_ != false) { output.writeBool(2, success_); } for (int i = 0; i < methodIdentifiers_.size(); i++) { GeneratedMessageV3.writeString(output, 3, methodIdentifiers_.getRaw(i)); } if (!getAnalysisStatisticsBytes().isEmpty()) { GeneratedMessageV3.writeString(output, 4, analysisStatistics_); } for (int i = 0; i < testCases_.size(); i++) { output.writeMessage(5, testCases_.get(i)); } if (!getErrorJsonBytes().isEmpty()) { GeneratedMessageV3.writeString(output, 6, errorJson_); } for (int i = 0; i < warningsJson_.size(); i++) { GeneratedMessageV3.writeString(output, 7, warningsJson_.getRaw(i)); } unknownFields.writeTo(output); } public int getSerializedSize() { int size = memoizedSize; if (size != -1) return size;
 // The size is built with exactly the same skip checks as writeTo; if the two ever disagree, the
 // length prefix written for this message inside another will not match the bytes that follow.
 size = 0; if (present_ != false) { size += CodedOutputStream.computeBoolSize(1, present_); } if (success_ != false) { size += CodedOutputStream.computeBoolSize(2, success_); } { int dataSize = 0; for (int i = 0; i < methodIdentifiers_.size(); i++) { dataSize += computeStringSizeNoTag(methodIdentifiers_.getRaw(i)); } size += dataSize;
 // Field numbers 3 and 7 fit in a one-byte tag, so each element costs one tag byte on top of
 // computeStringSizeNoTag, which counts its length varint and UTF-8 bytes. Example: identifiers
 // "ab" and "cde" give a dataSize of 3 + 4 = 7, plus 2 tag bytes, for 9.
 size += 1 * getMethodIdentifiersList().size(); } if (!getAnalysisStatisticsBytes().isEmpty()) { size += GeneratedMessageV3.computeStringSize(4, analysisStatistics_); } for (int i = 0; i < testCases_.size(); i++) { size += CodedOutputStream.computeMessageSize(5, testCases_.get(i)); } if (!getErrorJsonBytes().isEmpty()) { size += GeneratedMessageV3.computeStringSize(6, errorJson_); } { int dataSize = 0; for (int i = 0; i < warningsJson_.size(); i++) { dataSize += computeStringSizeNoTag(warningsJson_.getRaw(i)); } size += dataSize;
 // Unknown fields are added last, as in writeTo, and the total is stored so later calls return at
 // once.
 size += 1 * getWarningsJsonList().size(); } size += unknownFields.getSerializedSize(); memoizedSize = size; return size; }
 /**
  * Fields are compared by value through their getters, so an instance holding a ByteString and one
  * holding the equal String still match; unknown fields must match too. Any other object type
  * falls through to the superclass comparison.
  */
 @Override public boolean equals(final Object obj) { if (obj == this) { return true; } if (!(obj instanceof AnalysisResultMessage)) { return super.equals(obj); } AnalysisResultMessage other = (AnalysisResultMessage) obj; boolean result = true; result = result && (getPresent() == other.getPresent()); result = result && (getSuccess() == other.getSuccess()); result = result && getMethodIdentifiersList().equals(other.getMethodIdentifiersList()); result = result && getAnalysisStatistics().equals(other.getAnalysisStatistics()); result = result && getTestCasesList().equals(other.getTestCasesList()); result = result && getErrorJson().equals(other.getErrorJson()); result = result && getWarningsJsonList().equals(other.getWarningsJsonList()); result = result && unknownFields.equals(other.unknownFields); return result; }
 /**
  * A memoizedHashCode of 0 means not yet computed. The flags and single strings are always mixed
  * in with their field number, the lists only when non-empty, so two instances that are equal by
  * the rules above get the same hash.
  */
 @Override public int hashCode() { if (memoizedHashCode != 0) { return memoizedHashCode; } int hash = 41; hash = (19 * hash) + getDescriptor().hashCode(); hash = (37 * hash) + 1; hash = (53 * hash) + Internal.hashBoolean(getPresent()); hash = (37 * hash) + 2; hash = (53 * hash) + Internal.hashBoolean(getSuccess()); if (getMethodIdentifiersCount() > 0) { hash = (37 * hash) + 3; hash = (53 * hash) + getMethodIdentifiersList().hashCode(); } hash = (37 * hash) + 4; hash = (53 * hash) + getAnalysisStatistics().hashCode(); if (getTestCasesCount() > 0) { hash = (37 * hash) + 5; hash = (53 * hash) + getTestCasesList().hashCode(); } hash = (37 * hash) + 6; hash = (53 * hash) + getErrorJson().hashCode(); if (getWarningsJsonCount() > 0) { hash = (37 * hash) + 7; hash = (53 * hash) + getWarningsJsonList().hashCode(); } hash = (29 * hash) + unknownFields.hashCode(); memoizedHashCode = hash; return hash; }
 /**
  * Every parse form delegates to PARSER; the InputStream forms surface I/O failures as
  * IOException, and parseDelimitedFrom first reads a varint length, so it reads only data written
  * with such a prefix. toBuilder on DEFAULT_INSTANCE returns a fresh empty builder; any other
  * instance is merged into a new builder, and newBuilder(prototype) does the same through the
  * default instance.
  */
 public static AnalysisResultMessage parseFrom( ByteBuffer data) throws InvalidProtocolBufferException { return PARSER.parseFrom(data); } public static AnalysisResultMessage parseFrom( ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { return PARSER.parseFrom(data, extensionRegistry); } public static AnalysisResultMessage parseFrom(ByteString data) throws InvalidProtocolBufferException { return PARSER.parseFrom(data); } public static AnalysisResultMessage parseFrom( ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { return PARSER.parseFrom(data, extensionRegistry); } public static AnalysisResultMessage parseFrom(byte[] data) throws InvalidProtocolBufferException { return PARSER.parseFrom(data); } public static AnalysisResultMessage parseFrom( byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { return PARSER.parseFrom(data, extensionRegistry); } public static AnalysisResultMessage parseFrom(InputStream input) throws IOException { return GeneratedMessageV3.parseWithIOException(PARSER, input); } public static AnalysisResultMessage parseFrom( InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException { return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry); } public static AnalysisResultMessage parseDelimitedFrom(InputStream input) throws IOException { return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input); } public static AnalysisResultMessage parseDelimitedFrom( InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException { return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry); } public static AnalysisResultMessage parseFrom(CodedInputStream input) throws IOException { return GeneratedMessageV3.parseWithIOException(PARSER, input); } public static AnalysisResultMessage parseFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException { return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry); } @Override public AnalysisResultBuilder newBuilderForType() { return newBuilder(); } public static AnalysisResultBuilder newBuilder() { return DEFAULT_INSTANCE.toBuilder(); } public static AnalysisResultBuilder newBuilder(AnalysisResultMessage prototype) { return DEFAULT_INSTANCE.toBuilder().mergeFromAnalysisResult(prototype); } @Override public AnalysisResultBuilder toBuilder() { return this == DEFAULT_INSTANCE ? new AnalysisResultBuilder() : new AnalysisResultBuilder().mergeFromAnalysisResult(this); } @Override protected AnalysisResultBuilder newBuilderForType(BuilderParent parent) { AnalysisResultBuilder builder = new AnalysisResultBuilder(parent); return builder; }
 /**
  * Bits 4, 16 and 64 of bitField0 mean the builder owns a private mutable list for identifiers,
  * test cases or warnings; without the bit the list may be the shared empty list or one taken from
  * a message, and must be copied before any change. Test cases live in testCases_ until
  * getTestCasesFieldBuilder runs, and from then on in testCasesBuilder_ instead.
  */
 public static final class AnalysisResultBuilder extends GeneratedMessageV3.Builder<AnalysisResultBuilder> implements ErrorDetailOrBuilder { private int bitField0; private boolean present_; private boolean success_; private LazyStringList methodIdentifiers_ = LazyStringArrayList.EMPTY; private Object analysisStatistics_ = ""; private List<TestCasePatch> testCases_ = Collections.emptyList(); private RepeatedFieldBuilderV3<TestCasePatch, TestCasePatch.TestCasePatchBuilder, TestCasePatchOrBuilder> testCasesBuilder_; private Object errorJson_ = ""; private LazyStringList warningsJson_ = LazyStringArrayList.EMPTY;
 /**
  * Same accessor table as the message, so reflective reads and writes on the builder reach these
  * fields.
  */
 protected FieldAccessorTable internalGetFieldAccessorTable() { return AnalyzerServiceOuterClass.AnalyzerResultAsPatchProtoFieldAccessorTable.ensureFieldAccessorsInitialized(AnalysisResultMessage.class, AnalysisResultBuilder.class); }
 // Construct using AnalysisResultMessage.newBuilder()
 private AnalysisResultBuilder() { maybeForceBuilderInitialization(); }
 /**
  * clear resets every field and drops the ownership bits; test cases are cleared inside
  * testCasesBuilder_ when one exists. buildPartial hands each owned list to the result as an
  * unmodifiable view and clears its bit, so the next add copies again and never changes a built
  * message. mergeFromAnalysisResult copies a flag only when it is true and a string only when
  * non-empty, so a merge never resets a value: present true merged with present false stays true.
  * Lists append, identifiers ["b"] then ["a"] giving ["b", "a"], or adopt the other's list when
  * ours is empty. Stream mergeFrom merges even a partly parsed message before rethrowing.
  */
 private AnalysisResultBuilder(BuilderParent parent) { super(parent); maybeForceBuilderInitialization(); } private void maybeForceBuilderInitialization() { if (AnalysisResultMessage.alwaysUseFieldBuilders) { getTestCasesFieldBuilder(); } } @Override public AnalysisResultBuilder clear() { super.clear(); present_ = false; success_ = false; methodIdentifiers_ = LazyStringArrayList.EMPTY; bitField0 = (bitField0 & ~4); analysisStatistics_ = ""; if (testCasesBuilder_ == null) { testCases_ = Collections.emptyList(); bitField0 = (bitField0 & ~16); } else { testCasesBuilder_.clear(); } errorJson_ = ""; warningsJson_ = LazyStringArrayList.EMPTY; bitField0 = (bitField0 & ~64); return this; } @Override public Descriptors.Descriptor getDescriptorForType() { return AnalyzerServiceOuterClass.AnalyzerResultAsPatchProtoDescriptor; } @Override public AnalysisResultMessage getDefaultInstanceForType() { return AnalysisResultMessage.getDefaultInstance(); } @Override public AnalysisResultMessage build() { AnalysisResultMessage result = buildPartial(); if (!result.isInitialized()) { throw newUninitializedMessageException(result); } return result; } @Override public AnalysisResultMessage buildPartial() { AnalysisResultMessage result = new AnalysisResultMessage(this); int from_bitField0_ = bitField0; result.present_ = present_; result.success_ = success_; if ((bitField0 & 4) == 4) { methodIdentifiers_ = methodIdentifiers_.getUnmodifiableView(); bitField0 = (bitField0 & ~4); } result.methodIdentifiers_ = methodIdentifiers_; result.analysisStatistics_ = analysisStatistics_; if (testCasesBuilder_ == null) { if ((bitField0 & 16) == 16) { testCases_ = Collections.unmodifiableList(testCases_); bitField0 = (bitField0 & ~16); } result.testCases_ = testCases_; } else { result.testCases_ = testCasesBuilder_.build(); } result.errorJson_ = errorJson_; if ((bitField0 & 64) == 64) { warningsJson_ = warningsJson_.getUnmodifiableView(); bitField0 = (bitField0 & ~64); } result.warningsJson_ = warningsJson_; result.bitField0_ = 0; onBuilt(); return result; } @Override public AnalysisResultBuilder clone() { return (AnalysisResultBuilder) super.clone(); } @Override public AnalysisResultBuilder setField(Descriptors.FieldDescriptor field, Object value) { return (AnalysisResultBuilder) super.setField(field, value); } @Override public AnalysisResultBuilder clearField(Descriptors.FieldDescriptor field) { return (AnalysisResultBuilder) super.clearField(field); } @Override public AnalysisResultBuilder clearOneof(Descriptors.OneofDescriptor oneof) { return (AnalysisResultBuilder) super.clearOneof(oneof); } @Override public AnalysisResultBuilder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) { return (AnalysisResultBuilder) super.setRepeatedField(field, index, value); } @Override public AnalysisResultBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value) { return (AnalysisResultBuilder) super.addRepeatedField(field, value); } @Override public AnalysisResultBuilder mergeFrom(Message other) { if (other instanceof AnalysisResultMessage) { return mergeFromAnalysisResult((AnalysisResultMessage) other); } else { super.mergeFrom(other); return this; } } public AnalysisResultBuilder mergeFromAnalysisResult(AnalysisResultMessage other) { if (other == AnalysisResultMessage.getDefaultInstance()) return this; if (other.getPresent() != false) { setPresent(other.getPresent()); } if (other.getSuccess() != false) { setSuccess(other.getSuccess()); } if (!other.methodIdentifiers_.isEmpty()) { if (methodIdentifiers_.isEmpty()) { methodIdentifiers_ = other.methodIdentifiers_; bitField0 = (bitField0 & ~4); } else { ensureMethodIdentifiersMutable(); methodIdentifiers_.addAll(other.methodIdentifiers_); } onChanged(); } if (!other.getAnalysisStatistics().isEmpty()) { analysisStatistics_ = other.analysisStatistics_; onChanged(); } if (testCasesBuilder_ == null) { if (!other.testCases_.isEmpty()) { if (testCases_.isEmpty()) { testCases_ = other.testCases_; bitField0 = (bitField0 & ~16); } else { ensureTestCasesMutable(); testCases_.addAll(other.testCases_); } onChanged(); } } else { if (!other.testCases_.isEmpty()) { if (testCasesBuilder_.isEmpty()) { testCasesBuilder_.dispose(); testCasesBuilder_ = null; testCases_ = other.testCases_; bitField0 = (bitField0 & ~16); testCasesBuilder_ = AnalysisResultMessage.alwaysUseFieldBuilders ? getTestCasesFieldBuilder() : null; } else { testCasesBuilder_.addAllMessages(other.testCases_); } } } if (!other.getErrorJson().isEmpty()) { errorJson_ = other.errorJson_; onChanged(); } if (!other.warningsJson_.isEmpty()) { if (warningsJson_.isEmpty()) { warningsJson_ = other.warningsJson_; bitField0 = (bitField0 & ~64); } else { ensureWarningsJsonMutable(); warningsJson_.addAll(other.warningsJson_); } onChanged(); } this.mergeUnknownFields(other.unknownFields); onChanged(); return this; } @Override public final boolean isInitialized() { return true; } @Override public AnalysisResultBuilder mergeFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException { AnalysisResultMessage parsedMessage = null; try { parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry); } catch (InvalidProtocolBufferException e) { parsedMessage = (AnalysisResultMessage) e.getUnfinishedMessage(); throw e.unwrapIOException(); } finally { if (parsedMessage != null) { mergeFromAnalysisResult(parsedMessage); } } return this; }
 /**
  * Sets the flag directly; false is the default and will not be written by writeTo.
  */
 public AnalysisResultBuilder setPresent(boolean value) { present_=value; onChanged(); return this; }
 /**
  * Sets the flag directly; like present, only a true value reaches the wire.
  */
 public AnalysisResultBuilder setSuccess(boolean value) { success_=value; onChanged(); return this; }
 /**
  * Takes a private copy of the list first, then appends the values in iteration order after any
  * existing identifiers.
  */
 public AnalysisResultBuilder addAllMethodIdentifiers( Iterable<String> values) { ensureMethodIdentifiersMutable(); AbstractMessageLite.Builder.addAll( values, methodIdentifiers_); onChanged(); return this; }
 /**
  * Null is rejected with NullPointerException; an empty string is accepted but is then not written
  * by writeTo.
  */
 public AnalysisResultBuilder setAnalysisStatistics( String value) { if (value == null) { throw new NullPointerException(); } analysisStatistics_ = value; onChanged(); return this; }
 /**
  * Switches test cases to builder mode and returns a child builder linked to this one, so edits
  * made through it appear in the next build.
  */
 public TestCasePatch.TestCasePatchBuilder addTestCasesBuilder() { return getTestCasesFieldBuilder().addBuilder( TestCasePatch.getDefaultInstance()); }
 /**
  * Null is rejected with NullPointerException; an empty string is accepted and leaves the field
  * out of serialization.
  */
 public AnalysisResultBuilder setErrorJson( String value) { if (value == null) { throw new NullPointerException(); } errorJson_ = value; onChanged(); return this; }
 /**
  * Takes a private copy of the warning list first, then appends the values in list order.
  */
 public AnalysisResultBuilder addAllWarningsJson( List<String> values) { ensureWarningsJsonMutable(); AbstractMessageLite.Builder.addAll( values, warningsJson_); onChanged(); return this; }

 /**
  * Copy on first write: the current entries, possibly shared with a built message, are copied into
  * a new list owned by this builder, and bit 4 records the ownership.
  */
 private void ensureMethodIdentifiersMutable() { if ((bitField0 & 4) != 4) { methodIdentifiers_ = new LazyStringArrayList(methodIdentifiers_); bitField0 |= 4; } }

 /**
  * ensureTestCasesMutable copies the list once, the same way, and sets bit 16.
  * getTestCasesFieldBuilder hands the current list and its ownership bit to a
  * RepeatedFieldBuilderV3 and nulls testCases_, which is why every test case path checks
  * testCasesBuilder_ first. ensureWarningsJsonMutable copies once and sets bit 64.
  */
 private void ensureTestCasesMutable() { if ((bitField0 & 16) != 16) { testCases_ = new ArrayList<TestCasePatch>(testCases_); bitField0 |= 16; } } private RepeatedFieldBuilderV3<TestCasePatch, TestCasePatch.TestCasePatchBuilder, TestCasePatchOrBuilder> getTestCasesFieldBuilder() { if (testCasesBuilder_ == null) { testCasesBuilder_ = new RepeatedFieldBuilderV3<TestCasePatch, TestCasePatch.TestCasePatchBuilder, TestCasePatchOrBuilder>( testCases_, ((bitField0 & 16) == 16), getParentForChildren(), isClean()); testCases_ = null; } return testCasesBuilder_; } private void ensureWarningsJsonMutable() { if ((bitField0 & 64) != 64) { warningsJson_ = new LazyStringArrayList(warningsJson_); bitField0 |= 64; } }

 /**
  * Replaces the unknown field set through the proto3 variant of the superclass setter.
  */
 @Override public AnalysisResultBuilder setUnknownFields( final UnknownFieldSet unknownFields) { return (AnalysisResultBuilder)super.setUnknownFieldsProto3(unknownFields); }
 /**
  * mergeUnknownFields adds the given unknown fields to those already held. TestCasePatch is a
  * message with a single string field, patch, held as either a String or a ByteString like the
  * outer strings.
  */
 @Override public AnalysisResultBuilder mergeUnknownFields( final UnknownFieldSet unknownFields) { return (AnalysisResultBuilder) super.mergeUnknownFields(unknownFields); } } public static final class TestCasePatch extends GeneratedMessageV3 implements TestCasePatchOrBuilder { private volatile Object patch_; private byte memoizedIsInitialized;
 /**
  * The no-arg constructor gives an empty patch and backs DEFAULT_INSTANCE and the start of
  * parsing.
  */
 private TestCasePatch(GeneratedMessageV3.Builder<?> builder) { super(builder); memoizedIsInitialized = -1; } private TestCasePatch() { memoizedIsInitialized = -1; patch_ = ""; }
 /**
  * Unknown wire fields kept for re-serialization and equality.
  */
 public final UnknownFieldSet getUnknownFields() { return unknownFields; }
 /**
  * Parsing constructor: starts from an empty patch and keeps the last patch value found on the
  * wire.
  */
 private TestCasePatch(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { this();
 // Reads tags until readTag returns 0 at the end of input.
 UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(); try { boolean done = false; while (!done) { int tag; switch (tag = input.readTag()) { case 0: done = true; break;
 // Tag 10 is 1<<3|2, field 1 as a length-delimited UTF-8 string. On failure the partial message is
 // attached to the exception, and the finally block freezes the unknown fields either way.
 case 10: patch_ = input.readStringRequireUtf8(); break; default: if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) { done = true; } break; } } } catch (InvalidProtocolBufferException e) { throw e.setUnfinishedMessage(this); } catch (IOException e) { throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this); } finally { this.unknownFields = unknownFields.build(); makeExtensionsImmutable(); } }
 /**
  * Descriptor of the nested patch type, separate from the outer message's.
  */
 public static final Descriptors.Descriptor getDescriptor() { return AnalyzerServiceOuterClass.PatchProtoDescriptor; }
 /**
  * Binds the patch descriptor to TestCasePatch and its builder for reflective access.
  */
 protected FieldAccessorTable internalGetFieldAccessorTable() { return AnalyzerServiceOuterClass.PatchProtoFieldAccessorTable.ensureFieldAccessorsInitialized(TestCasePatch.class, TestCasePatchBuilder.class); }
 /**
  * Converts between String and ByteString on demand and caches whichever form was last requested.
  */
 public String getPatch() { Object ref = patch_; if (ref instanceof String) { return (String) ref; } else { ByteString bs = (ByteString) ref; String s = bs.toStringUtf8(); patch_ = s; return s; } } public ByteString getPatchBytes() { Object ref = patch_; if (ref instanceof String) { ByteString b = ByteString.copyFromUtf8((String) ref); patch_ = b; return b; } else { return (ByteString) ref; } }
 /**
  * Has no required fields, so the first call records 1 and this and every later call returns true.
  */
 public final boolean isInitialized() { byte isInitialized = memoizedIsInitialized; if (isInitialized == 1) {
 return true; } if (isInitialized == 0) {
 // An empty patch writes nothing, so a default TestCasePatch serializes to no bytes apart from
 // unknown fields. A size of -1 means not yet computed.
 return false; } memoizedIsInitialized = 1; return true; } public void writeTo(CodedOutputStream output) throws IOException { if (!getPatchBytes().isEmpty()) { GeneratedMessageV3.writeString(output, 1, patch_); } unknownFields.writeTo(output); } public int getSerializedSize() { int size = memoizedSize; if (size != -1) return size;
 // Counts the same bytes writeTo emits: the one-byte tag, the length varint and the UTF-8 patch,
 // plus unknown fields.
 size = 0; if (!getPatchBytes().isEmpty()) { size += GeneratedMessageV3.computeStringSize(1, patch_); } size += unknownFields.getSerializedSize(); memoizedSize = size; return size; }
 /**
  * Equal when patch text and unknown fields match, whichever internal form each side holds.
  */
 @Override public boolean equals(final Object obj) { if (obj == this) { return true; } if (!(obj instanceof TestCasePatch)) { return super.equals(obj); } TestCasePatch other = (TestCasePatch) obj; boolean result = true; result = result && getPatch().equals(other.getPatch()); result = result && unknownFields.equals(other.unknownFields); return result; }
 /**
  * Mixes the descriptor, field number 1 and the patch text; 0 means not yet computed.
  */
 @Override public int hashCode() { if (memoizedHashCode != 0) { return memoizedHashCode; } int hash = 41; hash = (19 * hash) + getDescriptor().hashCode(); hash = (37 * hash) + 1; hash = (53 * hash) + getPatch().hashCode(); hash = (29 * hash) + unknownFields.hashCode(); memoizedHashCode = hash; return hash; }
 /**
  * Parse forms all go through PARSER, and parseDelimitedFrom expects a varint length prefix.
  * toBuilder on the default instance returns a fresh builder, otherwise it merges this patch into
  * a new one.
  */
 public static TestCasePatch parseFrom( ByteBuffer data) throws InvalidProtocolBufferException { return PARSER.parseFrom(data); } public static TestCasePatch parseFrom( ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { return PARSER.parseFrom(data, extensionRegistry); } public static TestCasePatch parseFrom(ByteString data) throws InvalidProtocolBufferException { return PARSER.parseFrom(data); } public static TestCasePatch parseFrom( ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { return PARSER.parseFrom(data, extensionRegistry); } public static TestCasePatch parseFrom(byte[] data) throws InvalidProtocolBufferException { return PARSER.parseFrom(data); } public static TestCasePatch parseFrom( byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { return PARSER.parseFrom(data, extensionRegistry); } public static TestCasePatch parseFrom(InputStream input) throws IOException { return GeneratedMessageV3.parseWithIOException(PARSER, input); } public static TestCasePatch parseFrom( InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException { return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry); } public static TestCasePatch parseDelimitedFrom(InputStream input) throws IOException { return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input); } public static TestCasePatch parseDelimitedFrom( InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException { return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry); } public static TestCasePatch parseFrom(CodedInputStream input) throws IOException { return GeneratedMessageV3.parseWithIOException(PARSER, input); } public static TestCasePatch parseFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException { return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry); } @Override public TestCasePatchBuilder newBuilderForType() { return newBuilder(); } public static TestCasePatchBuilder newBuilder() { return DEFAULT_INSTANCE.toBuilder(); } public static TestCasePatchBuilder newBuilder(TestCasePatch prototype) { return DEFAULT_INSTANCE.toBuilder().mergeFromPatch(prototype); } @Override public TestCasePatchBuilder toBuilder() { return this == DEFAULT_INSTANCE ? new TestCasePatchBuilder() : new TestCasePatchBuilder().mergeFromPatch(this); } @Override protected TestCasePatchBuilder newBuilderForType(BuilderParent parent) { TestCasePatchBuilder builder = new TestCasePatchBuilder(parent); return builder; }
 /**
  * Builder holding just the patch value, in either String or ByteString form.
  */
 public static final class TestCasePatchBuilder extends GeneratedMessageV3.Builder<TestCasePatchBuilder> implements TestCasePatchOrBuilder { private Object patch_ = "";
 /**
  * Same accessor table as TestCasePatch, so reflective writes on the builder reach patch.
  */
 protected FieldAccessorTable internalGetFieldAccessorTable() { return AnalyzerServiceOuterClass.PatchProtoFieldAccessorTable.ensureFieldAccessorsInitialized(TestCasePatch.class, TestCasePatchBuilder.class); }
 // Construct using TestCasePatch.newBuilder()
 private TestCasePatchBuilder() { maybeForceBuilderInitialization(); }
 /**
  * buildPartial passes the patch value straight to the new message, and build adds the
  * always-passing initialization check. mergeFromPatch overwrites patch only when the other's is
  * non-empty, so merging an empty patch keeps the current text. Stream mergeFrom merges whatever
  * was parsed before an error and then rethrows.
  */
 private TestCasePatchBuilder(BuilderParent parent) { super(parent); maybeForceBuilderInitialization(); } private void maybeForceBuilderInitialization() { if (TestCasePatch.alwaysUseFieldBuilders) { } } @Override public TestCasePatchBuilder clear() { super.clear(); patch_ = ""; return this; } @Override public Descriptors.Descriptor getDescriptorForType() { return AnalyzerServiceOuterClass.PatchProtoDescriptor; } @Override public TestCasePatch getDefaultInstanceForType() { return TestCasePatch.getDefaultInstance(); } @Override public TestCasePatch build() { TestCasePatch result = buildPartial(); if (!result.isInitialized()) { throw newUninitializedMessageException(result); } return result; } @Override public TestCasePatch buildPartial() { TestCasePatch result = new TestCasePatch(this); result.patch_ = patch_; onBuilt(); return result; } @Override public TestCasePatchBuilder clone() { return (TestCasePatchBuilder) super.clone(); } @Override public TestCasePatchBuilder setField(Descriptors.FieldDescriptor field, Object value) { return (TestCasePatchBuilder) super.setField(field, value); } @Override public TestCasePatchBuilder clearField(Descriptors.FieldDescriptor field) { return (TestCasePatchBuilder) super.clearField(field); } @Override public TestCasePatchBuilder clearOneof(Descriptors.OneofDescriptor oneof) { return (TestCasePatchBuilder) super.clearOneof(oneof); } @Override public TestCasePatchBuilder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) { return (TestCasePatchBuilder) super.setRepeatedField(field, index, value); } @Override public TestCasePatchBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value) { return (TestCasePatchBuilder) super.addRepeatedField(field, value); } @Override public TestCasePatchBuilder mergeFrom(Message other) { if (other instanceof TestCasePatch) { return mergeFromPatch((TestCasePatch) other); } else { super.mergeFrom(other); return this; } } public TestCasePatchBuilder mergeFromPatch(TestCasePatch other) { if (other == TestCasePatch.getDefaultInstance()) return this; if (!other.getPatch().isEmpty()) { patch_ = other.patch_; onChanged(); } this.mergeUnknownFields(other.unknownFields); onChanged(); return this; } @Override public final boolean isInitialized() { return true; } @Override public TestCasePatchBuilder mergeFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException { TestCasePatch parsedMessage = null; try { parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry); } catch (InvalidProtocolBufferException e) { parsedMessage = (TestCasePatch) e.getUnfinishedMessage(); throw e.unwrapIOException(); } finally { if (parsedMessage != null) { mergeFromPatch(parsedMessage); } } return this; }
 /**
  * Null is rejected with NullPointerException; an empty string is allowed and is not written on
  * the wire.
  */
 public TestCasePatchBuilder setPatch( String value) { if (value == null) { throw new NullPointerException(); } patch_ = value; onChanged(); return this; }

 /**
  * Replaces the unknown field set through the proto3 variant of the superclass setter.
  */
 @Override public TestCasePatchBuilder setUnknownFields( final UnknownFieldSet unknownFields) { return (TestCasePatchBuilder)super.setUnknownFieldsProto3(unknownFields); }
 /**
  * Adds the given unknown fields to the builder's existing set.
  */
 @Override public TestCasePatchBuilder mergeUnknownFields( final UnknownFieldSet unknownFields) { return (TestCasePatchBuilder) super.mergeUnknownFields(unknownFields); } }
 /**
  * Each type keeps one shared default instance and one stateless parser; parsePartialFrom simply
  * runs the parsing constructor, and the parseFrom forms used above come from AbstractParser. Both
  * getDefaultInstanceForType overrides return that shared default, and mergeFromAnalysisResult
  * compares against it by reference to skip a merge that cannot change anything.
  */
 private static final TestCasePatch DEFAULT_INSTANCE = new TestCasePatch(); private static final Parser<TestCasePatch> PARSER = new AbstractParser<TestCasePatch>() { @Override public TestCasePatch parsePartialFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { return new TestCasePatch(input, extensionRegistry); } }; public static TestCasePatch getDefaultInstance() { return DEFAULT_INSTANCE; } public static Parser<TestCasePatch> parser() { return PARSER; } @Override public Parser<TestCasePatch> getParserForType() { return PARSER; } @Override public TestCasePatch getDefaultInstanceForType() { return DEFAULT_INSTANCE; } } private static final AnalysisResultMessage DEFAULT_INSTANCE = new AnalysisResultMessage(); private static final Parser<AnalysisResultMessage> PARSER = new AbstractParser<AnalysisResultMessage>() { @Override public AnalysisResultMessage parsePartialFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException { return new AnalysisResultMessage(input, extensionRegistry); } }; public static AnalysisResultMessage getDefaultInstance() { return DEFAULT_INSTANCE; } public static Parser<AnalysisResultMessage> parser() { return PARSER; } @Override public Parser<AnalysisResultMessage> getParserForType() { return PARSER; } @Override public AnalysisResultMessage getDefaultInstanceForType() { return DEFAULT_INSTANCE; }
 /**
  * Common read-only view of a patch, implemented by TestCasePatch and its builder; it declares no
  * accessors of its own, so getTestCasesOrBuilder callers reach the patch text only through the
  * MessageOrBuilder methods.
  */
 public interface TestCasePatchOrBuilder extends MessageOrBuilder {} }
