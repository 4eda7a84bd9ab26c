/*
 * Holds the result of an analysis as a protocol buffer message and converts it to and from the
 * binary wire format: two flags, a list of method identifier strings, a statistics string, a list
 * of nested TestCase messages that each carry one string, an error string and a list of warning
 * strings. Incoming bytes reach the private stream constructors through the static PARSER objects,
 * while writeTo and getSerializedSize do the reverse and must agree byte for byte. Values are
 * built up in AnalysisResultBuilder or TestCaseBuilder, and buildPartial hands their lists to the
 * message. Bit flags in each builder record which lists it owns as mutable copies. Descriptors and
 * reflective accessor tables come from AnalyzerServiceOuterClass.
 */
package com.zalviren.cover.service.analyzer.messages;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Instances do not change after construction: all state is set either by the parsing constructor
 * or by AnalysisResultBuilder.buildPartial, and repeated fields end up as unmodifiable views or
 * the shared empty defaults. The only later writes are the cached String or ByteString forms in
 * the getters and the memoized size, hash and initialization results.
 */
public final class AnalysisResult extends
		GeneratedMessageV3 
		implements ErrorStatusOrBuilder
{

	// Use AnalysisResult.newBuilder() to construct.
	private AnalysisResult(GeneratedMessageV3.Builder<?> builder) {
		// No field values pass through here; buildPartial assigns each field of the new instance
		// directly after this call returns.
		super(builder);
	}
	/**
	 * Used for DEFAULT_INSTANCE and as the start of parsing: every field takes its proto3 default
	 * (false, an empty string or a shared empty list), so a field missing from the input keeps
	 * that value.
	 */
	private AnalysisResult() {
		present_ = false;
		success_ = false;
		methodIdentifiers_ = LazyStringArrayList.EMPTY;
		analysisStatistics_ = "";
		testCases_ = Collections.emptyList();
		errorJson_ = "";
		warningsJson_ = LazyStringArrayList.EMPTY;
	}

	@Override
	public final UnknownFieldSet
	getUnknownFields() {
		return this.unknownFields;
	}
	/**
	 * Reads tags until tag 0, which marks the end of input, or until an unknown-field read returns
	 * false. A tag is the field number shifted left three bits plus the wire type. For example, 8
	 * = 1<<3 | 0 is field 1 as a varint, and 26 = 3<<3 | 2 is field 3 as length-delimited.
	 * Repeated fields append in input order, and a singular field that is seen twice keeps its
	 * last value.
	 */
	private AnalysisResult(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		this();
		// bits 0x04, 0x10 and 0x40 mark the repeated fields replaced by mutable lists while parsing
		int mutable_bitField0_ = 0;
		UnknownFieldSet.Builder unknownFields =
				UnknownFieldSet.newBuilder();
		try {
			boolean done = false;
			while (!done) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					done = true;
					break;
				case 8: {

					present_ = input.readBool();
					break;
				}
				case 16: {

					success_ = input.readBool();
					break;
				}
				case 26: {
					java.lang.String s = input.readStringRequireUtf8();
					// The first element of a repeated field replaces the shared empty default with
					// a fresh list, and the bit keeps later elements from allocating again. Three
					// occurrences of tag 26 therefore yield one list of three strings.
					if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
						methodIdentifiers_ = new LazyStringArrayList();
						mutable_bitField0_ |= 0x00000004;
					}
					methodIdentifiers_.add(s);
					break;
				}
				case 34: {
					java.lang.String s = input.readStringRequireUtf8();

					analysisStatistics_ = s;
					break;
				}
				// Tag 42 is field 5, length-delimited. Each occurrence parses one nested TestCase
				// with its own parser and the same extension registry.
				case 42: {
					if (!((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
						testCases_ = new ArrayList<TestCase>();
						mutable_bitField0_ |= 0x00000010;
					}
					testCases_.add(
							input.readMessage(TestCase.parser(), extensionRegistry));
					break;
				}
				case 50: {
					java.lang.String s = input.readStringRequireUtf8();

					errorJson_ = s;
					break;
				}
				case 58: {
					java.lang.String s = input.readStringRequireUtf8();
					if (!((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
						warningsJson_ = new LazyStringArrayList();
						mutable_bitField0_ |= 0x00000040;
					}
					warningsJson_.add(s);
					break;
				}
				// Tags with no case here are stored in unknownFields, so they are written back out
				// by writeTo. A false return ends the loop.
				default: {
					if (!parseUnknownFieldProto3(
							input, unknownFields, extensionRegistry, tag)) {
						done = true;
					}
					break;
				}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// Attaching this partly filled object lets callers such as the builder's mergeFrom
			// recover the fields that were read before the failure.
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			// Plain I/O errors are wrapped so that the constructor throws only
			// InvalidProtocolBufferException, with the partial message attached in the same way.
			throw new InvalidProtocolBufferException(
					e).setUnfinishedMessage(this);
		} finally {
			// This block runs on success and on failure alike, so even a partial message passed
			// out with an exception has unmodifiable lists and a built unknown-field set. Only
			// lists replaced during parsing need wrapping; the others are still the empty
			// defaults.
			if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
				methodIdentifiers_ = methodIdentifiers_.getUnmodifiableView();
			}
			if (((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
				testCases_ = Collections.unmodifiableList(testCases_);
			}
			if (((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
				warningsJson_ = warningsJson_.getUnmodifiableView();
			}
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}
	/**
	 * Returns the schema description that reflection, the accessor table and hashCode rely on.
	 */
	public static final com.google.protobuf.Descriptors.Descriptor
	getDescriptor() {
		return AnalyzerServiceOuterClass.AnalyzerResultProtoDescriptor;
	}


	/**
	 * Declares nothing beyond MessageOrBuilder, so code typed against it can use only the
	 * reflective accessors.
	 */
	public interface TestCaseOrBuilder extends
			MessageOrBuilder {
	}

	/**
	 * Nested message with a single string field, number 1, that follows the same parse, serialize
	 * and build pattern as the outer message.
	 */
	public static final class TestCase extends GeneratedMessageV3 implements TestCaseOrBuilder {

		/**
		 * Holds either a String or the ByteString it was read as. It is volatile so that a value
		 * converted and cached by one thread is seen as a complete reference by other threads.
		 */
		private volatile java.lang.Object json_;

		/**
		 * -1 means not yet computed, 1 means true and 0 means false.
		 */
		private byte memoizedIsInitialized = -1;

		private TestCase(GeneratedMessageV3.Builder<?> builder) {
			super(builder);
		}
		private TestCase() {
			json_ = "";
		}

		@Override
		public final UnknownFieldSet getUnknownFields() {
			return this.unknownFields;
		}
		/**
		 * Only tag 10 (field 1, wire type 2) is read into json_. Anything else goes to
		 * unknownFields, and the finally block builds that set even when parsing fails.
		 */
		private TestCase(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			this();
			UnknownFieldSet.Builder unknownFields =
					UnknownFieldSet.newBuilder();
			try {
				boolean done = false;
				while (!done) {
					int tag = input.readTag();
					switch (tag) {
					case 0:
						done = true;
						break;
					case 10: {
						java.lang.String s = input.readStringRequireUtf8();

						json_ = s;
						break;
					}
					default: {
						if (!parseUnknownFieldProto3(
								input, unknownFields, extensionRegistry, tag)) {
							done = true;
						}
						break;
					}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				throw e.setUnfinishedMessage(this);
			} catch (IOException e) {
				throw new InvalidProtocolBufferException(
						e).setUnfinishedMessage(this);
			} finally {
				this.unknownFields = unknownFields.build();
				makeExtensionsImmutable();
			}
		}
		public static final com.google.protobuf.Descriptors.Descriptor
		getDescriptor() {
			return AnalyzerServiceOuterClass.TestCaseProtoDescriptor;
		}

		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable() {
			return AnalyzerServiceOuterClass.TestCaseProtoFieldAccessorTable
					.ensureFieldAccessorsInitialized(TestCase.class, TestCaseBuilder.class);
		}


		/**
		 * Decodes a ByteString to a String at most once and caches the result in json_, so
		 * repeated calls return the same String without decoding again.
		 */
		public java.lang.String getJson() {
			java.lang.Object ref = json_;
			if (ref instanceof java.lang.String) {
				return (java.lang.String) ref;
			} else {
				com.google.protobuf.ByteString bs =
						(com.google.protobuf.ByteString) ref;
				java.lang.String s = bs.toStringUtf8();
				json_ = s;
				return s;
			}
		}

		/**
		 * The reverse of getJson: encodes a String once as UTF-8 and caches the bytes. Calls
		 * alternating between the two getters therefore switch the cached form back and forth.
		 */
		public com.google.protobuf.ByteString getJsonBytes() {
			java.lang.Object ref = json_;
			if (ref instanceof java.lang.String) {
				com.google.protobuf.ByteString b =
						com.google.protobuf.ByteString.copyFromUtf8(
								(java.lang.String) ref);
				json_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}

		/**
		 * There are no required fields, so nothing can be missing: the first call stores 1 and
		 * every call returns true.
		 */
		@Override
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) {
				return true;
			}
			if (isInitialized == 0) {
				return false;
			}

			memoizedIsInitialized = 1;
			return true;
		}

		/**
		 * An empty string is the proto3 default and is left out entirely. getJsonBytes runs first,
		 * so json_ already holds the encoded bytes that writeString then reuses.
		 */
		@Override
		public void writeTo(CodedOutputStream output)
				throws IOException {
			if (!getJsonBytes().isEmpty()) {
				GeneratedMessageV3.writeString(output, 1, json_);
			}
			unknownFields.writeTo(output);
		}

		/**
		 * memoizedSize starts at -1 in the library base class. Because the message cannot change,
		 * the first computed size is cached and returned from then on.
		 */
		@Override
		public int getSerializedSize() {
			int size = memoizedSize;
			if (size != -1) {
				return size;
			}

			size = 0;
			if (!getJsonBytes().isEmpty()) {
				size += GeneratedMessageV3.computeStringSize(1, json_);
			}
			size += unknownFields.getSerializedSize();
			memoizedSize = size;
			return size;
		}

		/**
		 * Compares the string and the unknown fields. Objects that are not a TestCase go to the
		 * base class comparison.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof TestCase)) {
				return super.equals(obj);
			}
			TestCase other = (TestCase) obj;

			if (!getJson()
					.equals(other.getJson())) {
				return false;
			}
			if (!unknownFields.equals(other.unknownFields)) {
				return false;
			}
			return true;
		}

		/**
		 * Mixes the descriptor, field number 1 and the string, using a different prime multiplier
		 * at each step, then caches the result. A hash that comes out as 0 is recomputed on every
		 * call, because 0 means not cached.
		 */
		@Override
		public int hashCode() {
			if (memoizedHashCode != 0) {
				return memoizedHashCode;
			}
			int hash = 41;
			hash = (19 * hash) + getDescriptor().hashCode();
			hash = (37 * hash) + 1;
			hash = (53 * hash) + getJson().hashCode();
			hash = (29 * hash) + unknownFields.hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		/**
		 * Each overload delegates to PARSER. The in-memory forms report malformed data as
		 * InvalidProtocolBufferException, while the stream forms below can also pass on a plain
		 * IOException from the stream.
		 */
		public static TestCase parseFrom(
				java.nio.ByteBuffer data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static TestCase parseFrom(
				java.nio.ByteBuffer data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static TestCase parseFrom(
				com.google.protobuf.ByteString data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static TestCase parseFrom(
				com.google.protobuf.ByteString data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static TestCase parseFrom(byte[] data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static TestCase parseFrom(
				byte[] data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static TestCase parseFrom(java.io.InputStream input)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static TestCase parseFrom(
				java.io.InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}
		/**
		 * Reads a varint length prefix and then exactly that many bytes as one message, so several
		 * messages can be read one after another from a single stream.
		 */
		public static TestCase parseDelimitedFrom(java.io.InputStream input)
				throws IOException {
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input);
		}
		public static TestCase parseDelimitedFrom(
				java.io.InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
		}
		public static TestCase parseFrom(CodedInputStream input)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static TestCase parseFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}

		@Override
		public TestCaseBuilder newBuilderForType() {
			return newBuilder();
		}
		/**
		 * The default instance's toBuilder returns a new empty builder.
		 */
		public static TestCaseBuilder newBuilder() {
			return DEFAULT_INSTANCE.toBuilder();
		}
		public static TestCaseBuilder newBuilder(TestCase prototype) {
			return DEFAULT_INSTANCE.toBuilder().mergeFromTestCase(prototype);
		}
		/**
		 * The default instance has nothing to copy, so it gets a plain new builder. Any other
		 * instance is merged into a fresh builder, which copies only its non-default values.
		 */
		public TestCaseBuilder toBuilder() {
			return this == DEFAULT_INSTANCE
					? new TestCaseBuilder() : new TestCaseBuilder().mergeFromTestCase(this);
		}

		@Override
		protected TestCaseBuilder newBuilderForType(
				BuilderParent parent) {
			TestCaseBuilder builder = new TestCaseBuilder(parent);
			return builder;
		}

		public static TestCase getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		public static Parser<TestCase> parser() {
			return PARSER;
		}

		@Override
		public Parser<TestCase> getParserForType() {
			return PARSER;
		}

		@Override
		public TestCase getDefaultInstanceForType() {
			return DEFAULT_INSTANCE;
		}

		/**
		 * Shared all-default instance. mergeFromTestCase checks for it by identity so it can skip
		 * the merge.
		 */
		private static final TestCase DEFAULT_INSTANCE;
		static {
			DEFAULT_INSTANCE = new TestCase();
		}

		/**
		 * parsePartialFrom builds through the stream constructor. AbstractParser's parseFrom
		 * variants call it and then check isInitialized, which always passes here.
		 */
		private static final Parser<TestCase> PARSER =
				new AbstractParser<TestCase>() {
					@Override
					public TestCase parsePartialFrom(
							CodedInputStream input,
							ExtensionRegistryLite extensionRegistry)
							throws InvalidProtocolBufferException {
						return new TestCase(input, extensionRegistry);
					}
				};

		/**
		 * Mutable counterpart of TestCase. It holds its own json_ value until buildPartial copies
		 * it into a new message.
		 */
		public static final class TestCaseBuilder
				extends GeneratedMessageV3.Builder<TestCaseBuilder>
				implements AnalysisResult.TestCaseOrBuilder {

			/**
			 * Holds either a String set through setJson or whatever form was copied from another
			 * message in mergeFromTestCase.
			 */
			private java.lang.Object json_ = "";

			@Override
			protected FieldAccessorTable internalGetFieldAccessorTable() {
				return AnalyzerServiceOuterClass.TestCaseProtoFieldAccessorTable
						.ensureFieldAccessorsInitialized(
								TestCase.class,
								TestCaseBuilder.class);
			}

			// Construct using TestCase.newBuilder()
			private TestCaseBuilder() {
				maybeForceBuilderInitialization();
			}

			private TestCaseBuilder(
					BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}
			/**
			 * TestCase has no message fields, so there are no nested field builders to create
			 * eagerly.
			 */
			private void maybeForceBuilderInitialization() {

			}
			@Override
			public TestCaseBuilder clear() {
				super.clear();
				json_ = "";

				return this;
			}

			@Override
			public Descriptors.Descriptor getDescriptorForType() {
				return AnalyzerServiceOuterClass.TestCaseProtoDescriptor;
			}

			@Override
			public TestCase getDefaultInstanceForType() {
				return TestCase.getDefaultInstance();
			}

			@Override
			public TestCase build() {
				TestCase result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			/**
			 * Copies the json_ reference as it is, whether String or ByteString, without any
			 * check. build adds the isInitialized check, which always succeeds for this type.
			 */
			@Override
			public TestCase buildPartial() {
				TestCase result = new TestCase(this);
				result.json_ = json_;
				onBuilt();
				return result;
			}

			@Override
			public TestCaseBuilder clone() {
				return (TestCaseBuilder) super.clone();
			}
			@Override
			public TestCaseBuilder setField(
					Descriptors.FieldDescriptor field,
					Object value) {
				return (TestCaseBuilder) super.setField(field, value);
			}
			@Override
			public TestCaseBuilder clearField(
					Descriptors.FieldDescriptor field) {
				return (TestCaseBuilder) super.clearField(field);
			}
			@Override
			public TestCaseBuilder clearOneof(
					Descriptors.OneofDescriptor oneof) {
				return (TestCaseBuilder) super.clearOneof(oneof);
			}
			@Override
			public TestCaseBuilder setRepeatedField(
					Descriptors.FieldDescriptor field,
					int index,
					Object value) {
				return (TestCaseBuilder) super.setRepeatedField(field, index, value);
			}
			@Override
			public TestCaseBuilder addRepeatedField(
					Descriptors.FieldDescriptor field,
					Object value) {
				return (TestCaseBuilder) super.addRepeatedField(field, value);
			}
			@Override
			public TestCaseBuilder mergeFrom(Message other) {
				if (other instanceof TestCase) {
					return mergeFromTestCase((TestCase)other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			/**
			 * Follows proto3 merge rules: an empty json in other counts as unset and does not
			 * overwrite the builder's value, while any non-empty value replaces it. Unknown fields
			 * are always merged.
			 */
			public TestCaseBuilder mergeFromTestCase(TestCase other) {
				if (other == TestCase.getDefaultInstance()) {
					return this;
				}
				if (!other.getJson().isEmpty()) {
					this.json_ = other.json_;
					onChanged();
				}
				this.mergeUnknownFields(other.unknownFields);
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized() {
				return true;
			}

			/**
			 * If parsing fails partway, the finally block still merges the unfinished message
			 * before the exception leaves. A caller that catches the exception finds the fields
			 * read so far already in this builder.
			 */
			@Override
			public TestCaseBuilder mergeFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws IOException {
				TestCase parsedMessage = null;
				try {
					parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					parsedMessage = (TestCase) e.getUnfinishedMessage();
					throw e.unwrapIOException();
				} finally {
					if (parsedMessage != null) {
						mergeFromTestCase(parsedMessage);
					}
				}
				return this;
			}

			/**
			 * Null is rejected here, so json_ is never null in a built message.
			 */
			public TestCaseBuilder setJson(java.lang.String value) {
				if (value == null) {
					throw new NullPointerException();
				}

				json_ = value;
				onChanged();
				return this;
			}

			/**
			 * Uses the proto3 form of the library setter for unknown fields.
			 */
			@Override
			public TestCaseBuilder setUnknownFields(
					final UnknownFieldSet unknownFields) {
				return super.setUnknownFieldsProto3(unknownFields);
			}

			@Override
			public TestCaseBuilder mergeUnknownFields(
					final UnknownFieldSet unknownFields) {
				return super.mergeUnknownFields(unknownFields);
			}

		}
	}

	/**
	 * The accessor table links descriptor fields to the reflective getters and setters of this
	 * class and its builder. ensureFieldAccessorsInitialized fills it in on first use.
	 */
	@Override
	protected FieldAccessorTable
	internalGetFieldAccessorTable() {
		return AnalyzerServiceOuterClass.AnalyzerResultProtoFieldAccessorTable
				.ensureFieldAccessorsInitialized(
						AnalysisResult.class,
						AnalysisResultBuilder.class);
	}

	/**
	 * buildPartial sets this to 0 on every message it builds.
	 */
	private int bitField0;

	private boolean present_;

	public boolean getPresent() {
		return present_;
	}

	private boolean success_;

	public boolean getSuccess() {
		return success_;
	}

	/**
	 * Holds either the empty default or an unmodifiable view. writeTo reads elements with getRaw,
	 * which returns each element as stored, String or ByteString, with no conversion.
	 */
	private LazyStringList methodIdentifiers_;

	/**
	 * Returns the stored list object directly, without copying it.
	 */
	public ProtocolStringList
	getMethodIdentifiersList() {
		return methodIdentifiers_;
	}

	public int getMethodIdentifiersCount() {
		return methodIdentifiers_.size();
	}

	public java.lang.String getMethodIdentifiers(int index) {
		return methodIdentifiers_.get(index);
	}

	/**
	 * Returns the UTF-8 bytes of one element. index must be between 0 and
	 * getMethodIdentifiersCount() - 1.
	 */
	public com.google.protobuf.ByteString
	getMethodIdentifiersBytes(int index) {
		return methodIdentifiers_.getByteString(index);
	}

	private volatile java.lang.Object analysisStatistics_;

	/**
	 * Same caching scheme as TestCase.getJson: a ByteString is decoded once and the String
	 * replaces it in the field.
	 */
	public java.lang.String getAnalysisStatistics() {
		java.lang.Object ref = analysisStatistics_;
		if (ref instanceof java.lang.String) {
			return (java.lang.String) ref;
		} else {
			com.google.protobuf.ByteString bs =
					(com.google.protobuf.ByteString) ref;
			java.lang.String s = bs.toStringUtf8();
			analysisStatistics_ = s;
			return s;
		}
	}

	/**
	 * Encodes the String once and caches the bytes. writeTo and getSerializedSize call this first
	 * so that they can reuse the bytes.
	 */
	public com.google.protobuf.ByteString
	getAnalysisStatisticsBytes() {
		java.lang.Object ref = analysisStatistics_;
		if (ref instanceof java.lang.String) {
			com.google.protobuf.ByteString b =
					com.google.protobuf.ByteString.copyFromUtf8(
							(java.lang.String) ref);
			analysisStatistics_ = b;
			return b;
		} else {
			return (com.google.protobuf.ByteString) ref;
		}
	}

	/**
	 * Holds either the empty default or an unmodifiable list of built TestCase messages.
	 */
	private List<TestCase> testCases_;

	public List<TestCase> getTestCasesList() {
		return testCases_;
	}

	/**
	 * Returns the same list, typed as the read-only interface.
	 */
	public List<? extends TestCaseOrBuilder>
	getTestCasesOrBuilderList() {
		return testCases_;
	}

	public int getTestCasesCount() {
		return testCases_.size();
	}

	public TestCase getTestCases(int index) {
		return testCases_.get(index);
	}

	public TestCaseOrBuilder getTestCasesOrBuilder(
			int index) {
		return testCases_.get(index);
	}

	/**
	 * Holds a String or a ByteString, converted lazily by the two getters below in the same way as
	 * analysisStatistics_.
	 */
	private volatile java.lang.Object errorJson_;

	public java.lang.String getErrorJson() {
		java.lang.Object ref = errorJson_;
		if (ref instanceof java.lang.String) {
			return (java.lang.String) ref;
		} else {
			com.google.protobuf.ByteString bs =
					(com.google.protobuf.ByteString) ref;
			java.lang.String s = bs.toStringUtf8();
			errorJson_ = s;
			return s;
		}
	}

	public com.google.protobuf.ByteString getErrorJsonBytes() {
		java.lang.Object ref = errorJson_;
		if (ref instanceof java.lang.String) {
			com.google.protobuf.ByteString b =
					com.google.protobuf.ByteString.copyFromUtf8(
							(java.lang.String) ref);
			errorJson_ = b;
			return b;
		} else {
			return (com.google.protobuf.ByteString) ref;
		}
	}

	/**
	 * Same representation as methodIdentifiers_: either the empty default or an unmodifiable view.
	 */
	private LazyStringList warningsJson_;

	public ProtocolStringList
	getWarningsJsonList() {
		return warningsJson_;
	}

	public int getWarningsJsonCount() {
		return warningsJson_.size();
	}

	public java.lang.String getWarningsJson(int index) {
		return warningsJson_.get(index);
	}

	public com.google.protobuf.ByteString
	getWarningsJsonBytes(int index) {
		return warningsJson_.getByteString(index);
	}

	/**
	 * -1 means not yet computed. The only value ever stored is 1.
	 */
	private byte memoizedIsInitialized = -1;

	@Override
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1) {
			return true;
		}
		if (isInitialized == 0) {
			return false;
		}

		memoizedIsInitialized = 1;
		return true;
	}

	/**
	 * Fields are written in ascending field-number order. False flags and empty singular strings
	 * are skipped as proto3 defaults, but every element of a repeated field gets its own tag, even
	 * an empty one. Unknown fields go last.
	 */
	@Override
	public void writeTo(CodedOutputStream output)
			throws IOException {
		if (present_ != false) {
			output.writeBool(1, present_);
		}
		if (success_ != false) {
			output.writeBool(2, success_);
		}
		for (int i = 0; i < methodIdentifiers_.size(); i++) {
			GeneratedMessageV3.writeString(output, 3, methodIdentifiers_.getRaw(i));
		}
		// Calling the bytes getter first leaves analysisStatistics_ as a ByteString, so
		// writeString writes the cached bytes without encoding again.
		if (!getAnalysisStatisticsBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 4, analysisStatistics_);
		}
		for (int i = 0; i < testCases_.size(); i++) {
			output.writeMessage(5, testCases_.get(i));
		}
		if (!getErrorJsonBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 6, errorJson_);
		}
		for (int i = 0; i < warningsJson_.size(); i++) {
			GeneratedMessageV3.writeString(output, 7, warningsJson_.getRaw(i));
		}
		unknownFields.writeTo(output);
	}

	/**
	 * Must count exactly the bytes that writeTo emits, because callers such as length-delimited
	 * writing rely on the size matching the output.
	 */
	@Override
	public int getSerializedSize() {
		int size = memoizedSize;
		if (size != -1) {
			return size;
		}

		size = 0;
		if (present_ != false) {
			size += CodedOutputStream
					.computeBoolSize(1, present_);
		}
		if (success_ != false) {
			size += CodedOutputStream
					.computeBoolSize(2, success_);
		}
		{
			// Each element adds its length varint and its bytes, plus one tag byte, because field
			// 3 with wire type 2 encodes as the single byte 26. For example, two elements of 5 and
			// 10 bytes add 6 + 11 + 2 = 19.
			int dataSize = 0;
			for (int i = 0; i < methodIdentifiers_.size(); i++) {
				dataSize += computeStringSizeNoTag(methodIdentifiers_.getRaw(i));
			}
			size += dataSize;
			size += 1 * getMethodIdentifiersList().size();
		}
		if (!getAnalysisStatisticsBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(4, analysisStatistics_);
		}
		for (int i = 0; i < testCases_.size(); i++) {
			size += CodedOutputStream
					.computeMessageSize(5, testCases_.get(i));
		}
		if (!getErrorJsonBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(6, errorJson_);
		}
		{
			// Same count for field 7, whose tag is the single byte 58. Three empty warnings add 3
			// × (1 + 1) = 6 bytes.
			int dataSize = 0;
			for (int i = 0; i < warningsJson_.size(); i++) {
				dataSize += computeStringSizeNoTag(warningsJson_.getRaw(i));
			}
			size += dataSize;
			size += 1 * getWarningsJsonList().size();
		}
		size += unknownFields.getSerializedSize();
		memoizedSize = size;
		return size;
	}

	/**
	 * Compares fields in number order. Lists are compared with List.equals, so order and
	 * duplicates matter, and TestCase elements are compared with TestCase.equals.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof AnalysisResult)) {
			return super.equals(obj);
		}
		AnalysisResult other = (AnalysisResult) obj;

		if (getPresent()
				!= other.getPresent()) {
			return false;
		}
		if (getSuccess()
				!= other.getSuccess()) {
			return false;
		}
		if (!getMethodIdentifiersList()
				.equals(other.getMethodIdentifiersList())) {
			return false;
		}
		if (!getAnalysisStatistics()
				.equals(other.getAnalysisStatistics())) {
			return false;
		}
		if (!getTestCasesList()
				.equals(other.getTestCasesList())) {
			return false;
		}
		if (!getErrorJson()
				.equals(other.getErrorJson())) {
			return false;
		}
		if (!getWarningsJsonList()
				.equals(other.getWarningsJsonList())) {
			return false;
		}
		if (!unknownFields.equals(other.unknownFields)) {
			return false;
		}
		return true;
	}

	/**
	 * Flags and singular strings always go into the hash, while repeated fields go in only when
	 * they are non-empty. Equal messages therefore still hash alike, because equals treats an
	 * empty list the same on both sides. As in TestCase, a computed 0 is not cached.
	 */
	@Override
	public int hashCode() {
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		int hash = 41;
		hash = (19 * hash) + getDescriptor().hashCode();
		hash = (37 * hash) + 1;
		hash = (53 * hash) + Internal.hashBoolean(
				getPresent());
		hash = (37 * hash) + 2;
		hash = (53 * hash) + Internal.hashBoolean(
				getSuccess());
		if (getMethodIdentifiersCount() > 0) {
			hash = (37 * hash) + 3;
			hash = (53 * hash) + getMethodIdentifiersList().hashCode();
		}
		hash = (37 * hash) + 4;
		hash = (53 * hash) + getAnalysisStatistics().hashCode();
		if (getTestCasesCount() > 0) {
			hash = (37 * hash) + 5;
			hash = (53 * hash) + getTestCasesList().hashCode();
		}
		hash = (37 * hash) + 6;
		hash = (53 * hash) + getErrorJson().hashCode();
		if (getWarningsJsonCount() > 0) {
			hash = (37 * hash) + 7;
			hash = (53 * hash) + getWarningsJsonList().hashCode();
		}
		hash = (29 * hash) + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	public static AnalysisResult parseFrom(
			java.nio.ByteBuffer data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static AnalysisResult parseFrom(
			java.nio.ByteBuffer data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static AnalysisResult parseFrom(
			com.google.protobuf.ByteString data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static AnalysisResult parseFrom(
			com.google.protobuf.ByteString data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static AnalysisResult parseFrom(byte[] data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static AnalysisResult parseFrom(
			byte[] data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static AnalysisResult parseFrom(java.io.InputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}
	public static AnalysisResult parseFrom(
			java.io.InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}
	public static AnalysisResult parseDelimitedFrom(java.io.InputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input);
	}
	public static AnalysisResult parseDelimitedFrom(
			java.io.InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}
	public static AnalysisResult parseFrom(CodedInputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}
	public static AnalysisResult parseFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}

	@Override
	public AnalysisResultBuilder newBuilderForType() {
		return newBuilder();
	}

	/**
	 * The default instance's toBuilder gives a new empty builder, with no merge step.
	 */
	public static AnalysisResultBuilder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	/**
	 * Starts from an empty builder and merges prototype into it, so only the prototype's
	 * non-default values are copied.
	 */
	public static AnalysisResultBuilder newBuilder(AnalysisResult prototype) {
		return DEFAULT_INSTANCE.toBuilder().mergeFromAnalysisResult(prototype);
	}

	@Override
	public AnalysisResultBuilder toBuilder() {
		return this == DEFAULT_INSTANCE
				? new AnalysisResultBuilder() : new AnalysisResultBuilder().mergeFromAnalysisResult(this);
	}

	@Override
	protected AnalysisResultBuilder newBuilderForType(
			BuilderParent parent) {
		AnalysisResultBuilder builder = new AnalysisResultBuilder(parent);
		return builder;
	}

	public static AnalysisResult getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static Parser<AnalysisResult> parser() {
		return PARSER;
	}

	@Override
	public Parser<AnalysisResult> getParserForType() {
		return PARSER;
	}

	@Override
	public AnalysisResult getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Shared all-default instance. mergeFromAnalysisResult and toBuilder compare against it by
	 * identity to skip copying.
	 */
	private static final AnalysisResult DEFAULT_INSTANCE;
	static {
		DEFAULT_INSTANCE = new AnalysisResult();
	}

	/**
	 * parsePartialFrom delegates to the stream constructor. Any partial result travels with the
	 * thrown InvalidProtocolBufferException.
	 */
	private static final Parser<AnalysisResult> PARSER =
			new AbstractParser<AnalysisResult>() {
				@Override
				public AnalysisResult parsePartialFrom(
						CodedInputStream input,
						ExtensionRegistryLite extensionRegistry)
						throws InvalidProtocolBufferException {
					return new AnalysisResult(input, extensionRegistry);
				}
			};

	/**
	 * Mutable counterpart of AnalysisResult with its own copy of each field. Test cases live
	 * either in the plain testCases_ list or, once getTestCasesFieldBuilder has run, in
	 * testCasesBuilder_, which then holds all elements while testCases_ stays null.
	 */
	public static final class AnalysisResultBuilder
			extends GeneratedMessageV3.Builder<AnalysisResultBuilder>
			implements ErrorStatusOrBuilder {

		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable() {
			return AnalyzerServiceOuterClass.AnalyzerResultProtoFieldAccessorTable
					.ensureFieldAccessorsInitialized(
							AnalysisResult.class,
							AnalysisResultBuilder.class);
		}

		// Construct using AnalysisResult.newBuilder()
		private AnalysisResultBuilder() {
			maybeForceBuilderInitialization();
		}

		private AnalysisResultBuilder(
				BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}
		/**
		 * alwaysUseFieldBuilders is a flag from the library base class. When it is set, the test
		 * case field builder is created straight away instead of on first use.
		 */
		private void maybeForceBuilderInitialization() {

			if (AnalysisResult.alwaysUseFieldBuilders) {
				getTestCasesFieldBuilder();
			}
		}
		/**
		 * Resets every field to its default and clears the ownership bits, so the next add copies
		 * again instead of writing into the shared empty list. When a field builder exists it is
		 * cleared instead, because testCases_ is null in that state.
		 */
		@Override
		public AnalysisResultBuilder clear() {
			super.clear();
			present_ = false;

			success_ = false;

			methodIdentifiers_ = LazyStringArrayList.EMPTY;
			bitField0 = (bitField0 & ~0x00000004);
			analysisStatistics_ = "";

			if (testCasesBuilder_ == null) {
				testCases_ = Collections.emptyList();
				bitField0 = (bitField0 & ~0x00000010);
			} else {
				testCasesBuilder_.clear();
			}
			errorJson_ = "";

			warningsJson_ = LazyStringArrayList.EMPTY;
			bitField0 = (bitField0 & ~0x00000040);
			return this;
		}

		@Override
		public Descriptors.Descriptor getDescriptorForType() {
			return AnalyzerServiceOuterClass.AnalyzerResultProtoDescriptor;
		}

		@Override
		public AnalysisResult getDefaultInstanceForType() {
			return AnalysisResult.getDefaultInstance();
		}

		@Override
		public AnalysisResult build() {
			AnalysisResult result = buildPartial();
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		/**
		 * Hands the builder's lists to the message without copying them. First, each owned list is
		 * wrapped as unmodifiable and its bit is cleared, so the builder's next change copies the
		 * list before writing. For example, after adding two warnings, building, and adding a
		 * third, the third add copies the two into a new list, and the built message keeps two.
		 */
		@Override
		public AnalysisResult buildPartial() {
			AnalysisResult result = new AnalysisResult(this);
			int from_bitField0_ = bitField0;
			result.present_ = present_;
			result.success_ = success_;
			if (((bitField0 & 0x00000004) == 0x00000004)) {
				methodIdentifiers_ = methodIdentifiers_.getUnmodifiableView();
				bitField0 = (bitField0 & ~0x00000004);
			}
			result.methodIdentifiers_ = methodIdentifiers_;
			result.analysisStatistics_ = analysisStatistics_;
			if (testCasesBuilder_ == null) {
				if (((bitField0 & 0x00000010) == 0x00000010)) {
					testCases_ = Collections.unmodifiableList(testCases_);
					bitField0 = (bitField0 & ~0x00000010);
				}
				result.testCases_ = testCases_;
			} else {
				// The field builder builds each element it holds and returns them as one list for
				// the message.
				result.testCases_ = testCasesBuilder_.build();
			}
			result.errorJson_ = errorJson_;
			if (((bitField0 & 0x00000040) == 0x00000040)) {
				warningsJson_ = warningsJson_.getUnmodifiableView();
				bitField0 = (bitField0 & ~0x00000040);
			}
			result.warningsJson_ = warningsJson_;
			result.bitField0 = 0;
			onBuilt();
			return result;
		}

		@Override
		public AnalysisResultBuilder clone() {
			return (AnalysisResultBuilder) super.clone();
		}
		@Override
		public AnalysisResultBuilder setField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (AnalysisResultBuilder) super.setField(field, value);
		}
		@Override
		public AnalysisResultBuilder clearField(
				Descriptors.FieldDescriptor field) {
			return (AnalysisResultBuilder) super.clearField(field);
		}
		@Override
		public AnalysisResultBuilder clearOneof(
				Descriptors.OneofDescriptor oneof) {
			return (AnalysisResultBuilder) super.clearOneof(oneof);
		}
		@Override
		public AnalysisResultBuilder setRepeatedField(
				Descriptors.FieldDescriptor field,
				int index,
				Object value) {
			return (AnalysisResultBuilder) super.setRepeatedField(field, index, value);
		}
		@Override
		public AnalysisResultBuilder addRepeatedField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (AnalysisResultBuilder) super.addRepeatedField(field, value);
		}
		/**
		 * Messages of this exact type use the field-by-field merge. Any other message type goes to
		 * the descriptor-based merge in the base class.
		 */
		@Override
		public AnalysisResultBuilder mergeFrom(Message other) {
			if (other instanceof AnalysisResult) {
				return mergeFromAnalysisResult((AnalysisResult)other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		/**
		 * A flag is copied only when it is true and a string only when it is non-empty, so a merge
		 * can set these values but never reset them. Repeated fields are appended after the
		 * builder's existing elements, and unknown fields are merged at the end.
		 */
		public AnalysisResultBuilder mergeFromAnalysisResult(AnalysisResult other) {
			if (other == AnalysisResult.getDefaultInstance()) {
				return this;
			}
			if (other.getPresent()
					!= false) {
				setPresent(other.getPresent());
			}
			if (other.getSuccess()
					!= false) {
				setSuccess(other.getSuccess());
			}
			// If the builder's list is empty, it takes other's list by reference and clears its
			// bit. A later add then copies the list through ensureMethodIdentifiersIsMutable
			// instead of changing other.
			if (!other.methodIdentifiers_.isEmpty()) {
				if (methodIdentifiers_.isEmpty()) {
					methodIdentifiers_ = other.methodIdentifiers_;
					bitField0 = (bitField0 & ~0x00000004);
				} else {
					ensureMethodIdentifiersIsMutable();
					methodIdentifiers_.addAll(other.methodIdentifiers_);
				}
				onChanged();
			}
			if (!other.getAnalysisStatistics().isEmpty()) {
				analysisStatistics_ = other.analysisStatistics_;
				onChanged();
			}
			if (testCasesBuilder_ == null) {
				if (!other.testCases_.isEmpty()) {
					if (testCases_.isEmpty()) {
						testCases_ = other.testCases_;
						bitField0 = (bitField0 & ~0x00000010);
					} else {
						ensureTestCasesIsMutable();
						testCases_.addAll(other.testCases_);
					}
					onChanged();
				}
			} else {
				// If the field builder holds no elements, it is disposed and other's list is
				// adopted directly, and it is recreated only when alwaysUseFieldBuilders forces
				// that. Otherwise each message is appended to the field builder.
				if (!other.testCases_.isEmpty()) {
					if (testCasesBuilder_.isEmpty()) {
						testCasesBuilder_.dispose();
						testCasesBuilder_ = null;
						testCases_ = other.testCases_;
						bitField0 = (bitField0 & ~0x00000010);
						testCasesBuilder_ =
								AnalysisResult.alwaysUseFieldBuilders ?
										getTestCasesFieldBuilder() : null;
					} else {
						testCasesBuilder_.addAllMessages(other.testCases_);
					}
				}
			}
			if (!other.getErrorJson().isEmpty()) {
				errorJson_ = other.errorJson_;
				onChanged();
			}
			if (!other.warningsJson_.isEmpty()) {
				if (warningsJson_.isEmpty()) {
					warningsJson_ = other.warningsJson_;
					bitField0 = (bitField0 & ~0x00000040);
				} else {
					ensureWarningsJsonIsMutable();
					warningsJson_.addAll(other.warningsJson_);
				}
				onChanged();
			}
			this.mergeUnknownFields(other.unknownFields);
			onChanged();
			return this;
		}

		@Override
		public final boolean isInitialized() {
			return true;
		}

		/**
		 * Same recovery scheme as TestCaseBuilder.mergeFrom: fields read before a parse failure
		 * are merged into this builder before the exception reaches the caller.
		 */
		@Override
		public AnalysisResultBuilder mergeFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			AnalysisResult parsedMessage = null;
			try {
				parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				parsedMessage = (AnalysisResult) e.getUnfinishedMessage();
				throw e.unwrapIOException();
			} finally {
				if (parsedMessage != null) {
					mergeFromAnalysisResult(parsedMessage);
				}
			}
			return this;
		}

		// bits 0x04, 0x10 and 0x40 mark the repeated fields this builder owns as mutable copies
		private int bitField0;

		/**
		 * Builder copy of the flag. buildPartial copies it unconditionally, but writeTo on the
		 * message emits it only when it is true.
		 */
		private boolean present_;

		public AnalysisResultBuilder setPresent(boolean value) {

			present_ = value;
			onChanged();
			return this;
		}

		private boolean success_;

		public AnalysisResultBuilder setSuccess(boolean value) {

			success_ = value;
			onChanged();
			return this;
		}

		private LazyStringList methodIdentifiers_ = LazyStringArrayList.EMPTY;

		/**
		 * Copy-on-write step: a list this builder does not own (bit 0x04 clear) is copied into a
		 * new LazyStringArrayList and marked as owned. Later adds then go straight into that list.
		 */
		private void ensureMethodIdentifiersIsMutable() {
			if (!((bitField0 & 0x00000004) == 0x00000004)) {
				methodIdentifiers_ = new LazyStringArrayList(methodIdentifiers_);
				bitField0 |= 0x00000004;
			}
		}

		/**
		 * Makes the list owned first, so the appended values never reach a list shared with a
		 * built message or another message.
		 */
		public AnalysisResultBuilder addAllMethodIdentifiers(
				Iterable<String> values) {
			ensureMethodIdentifiersIsMutable();
			AbstractMessageLite.Builder.addAll(
					values, methodIdentifiers_);
			onChanged();
			return this;
		}

		/**
		 * Holds a String or a ByteString copied from a message. setAnalysisStatistics stores only
		 * Strings and rejects null.
		 */
		private java.lang.Object analysisStatistics_ = "";

		public AnalysisResultBuilder setAnalysisStatistics(
				java.lang.String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			analysisStatistics_ = value;
			onChanged();
			return this;
		}

		private List<TestCase> testCases_ = Collections.emptyList();

		/**
		 * Copy-on-write for test cases, guarded by bit 0x10. It is used only while
		 * testCasesBuilder_ is null.
		 */
		private void ensureTestCasesIsMutable() {
			if (!((bitField0 & 0x00000010) == 0x00000010)) {
				testCases_ = new ArrayList<TestCase>(testCases_);
				bitField0 |= 0x00000010;
			}
		}

		/**
		 * Null until getTestCasesFieldBuilder first runs. After that it owns the test cases and
		 * testCases_ stays null, so every access must check which of the two is in use.
		 */
		private RepeatedFieldBuilderV3<
				TestCase, TestCase.TestCaseBuilder, TestCaseOrBuilder> testCasesBuilder_;

		/**
		 * Switches to the field builder if needed, appends a default TestCase and returns that
		 * element's builder. Edits made through the returned builder appear in this builder's next
		 * build.
		 */
		public TestCase.TestCaseBuilder addTestCasesBuilder() {
			return getTestCasesFieldBuilder().addBuilder(
					TestCase.getDefaultInstance());
		}

		/**
		 * Passes the current list and whether this builder owns it (bit 0x10), so the field
		 * builder knows whether it may change that list in place. It also passes the parent link
		 * used for change notification and the current isClean() state.
		 */
		private RepeatedFieldBuilderV3<
				TestCase, TestCase.TestCaseBuilder, TestCaseOrBuilder>
		getTestCasesFieldBuilder() {
			if (testCasesBuilder_ == null) {
				testCasesBuilder_ = new RepeatedFieldBuilderV3<
						TestCase, TestCase.TestCaseBuilder, TestCaseOrBuilder>(
						testCases_,
						((bitField0 & 0x00000010) == 0x00000010),
						getParentForChildren(),
						isClean());
				// From here on, the field builder holds the elements. testCases_ is not read again
				// while testCasesBuilder_ is set.
				testCases_ = null;
			}
			return testCasesBuilder_;
		}

		/**
		 * Holds a String or a ByteString copied from a message. setErrorJson rejects null.
		 */
		private java.lang.Object errorJson_ = "";

		public AnalysisResultBuilder setErrorJson(
				java.lang.String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			errorJson_ = value;
			onChanged();
			return this;
		}

		private LazyStringList warningsJson_ = LazyStringArrayList.EMPTY;

		/**
		 * Copy-on-write for warnings, guarded by bit 0x40, in the same way as
		 * ensureMethodIdentifiersIsMutable.
		 */
		private void ensureWarningsJsonIsMutable() {
			if (!((bitField0 & 0x00000040) == 0x00000040)) {
				warningsJson_ = new LazyStringArrayList(warningsJson_);
				bitField0 |= 0x00000040;
			}
		}

		/**
		 * Makes the list owned before appending, so a list shared with a built message or with
		 * another message is never changed.
		 */
		public AnalysisResultBuilder addAllWarningsJson(
				List<String> values) {
			ensureWarningsJsonIsMutable();
			AbstractMessageLite.Builder.addAll(
					values, warningsJson_);
			onChanged();
			return this;
		}

		/**
		 * Uses the proto3 form of the library setter for unknown fields.
		 */
		@Override
		public AnalysisResultBuilder setUnknownFields(
				final UnknownFieldSet unknownFields) {
			return super.setUnknownFieldsProto3(unknownFields);
		}

		@Override
		public AnalysisResultBuilder mergeUnknownFields(
				final UnknownFieldSet unknownFields) {
			return super.mergeUnknownFields(unknownFields);
		}

	}

}
