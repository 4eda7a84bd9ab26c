/*
 * Immutable protobuf message holding one int32 request identifier as field 1, with parsing,
 * serialization, equality and a mutable nested builder. Bytes enter through the static parseFrom
 * overloads, which hand off to the shared PARSER, whose parsePartialFrom runs the stream
 * constructor. That constructor reads tags until the end of input, keeps field 1 and stores every
 * other field as unknown. Output goes through writeTo and getSerializedSize, which both skip the
 * identifier when it is zero, so zero and absent look the same on the wire. The builder copies its
 * values into a new message in buildInternal, and merging copies only a non-zero identifier while
 * adding unknown fields to the builder's own.
 */
package com.zalviren.cover.service.analyzer.messages;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Protobuf message carrying a single int32 request identifier (field 1).
 */
public final class AnalysisResultPatchRequest
        extends
            GeneratedMessageV3
        implements
            AnalysisRequestOrBuilder {
    /**
     * Used by the builder: the base constructor takes the builder's unknown fields, and
     * buildInternal then assigns the identifier.
     */
    private AnalysisResultPatchRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Builds the empty message used for DEFAULT_INSTANCE and as the starting point of stream
     * parsing, with the identifier at its proto3 default of zero.
     */
    private AnalysisResultPatchRequest() {
        requestIdentifier_ = 0;
    }

    @java.lang.Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Parses one message from the stream, starting from the empty state so that fields missing
     * from the input keep their defaults.
     */
    private AnalysisResultPatchRequest(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        com.google.protobuf.UnknownFieldSet.Builder unknownFields = com.google.protobuf.UnknownFieldSet
                .newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag packs the field number and wire type as (number << 3) | type, so tag 8 is
                // field 1 as a varint, while 0 means the input or its length limit has ended.
                int tag = input.readTag();
                switch (tag) {
                    case 0 :
                        done = true;
                        break;
                    default : {
                        // Other fields are kept in unknownFields so they survive re-serialization;
                        // a false result means an end-group tag, which also stops the loop.
                        if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry,
                                tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 8 : {
                        // If field 1 appears more than once, each read overwrites the last, so the
                        // final value wins.
                        this.requestIdentifier_ = input.readInt32();
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so a caller such as the builder's mergeFrom can
            // still recover what was read.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Other I/O failures are wrapped so that this constructor only throws
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even an unfinished message carries the unknown
            // fields collected so far.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        // The schema comes from AnalyzerServiceOuterClass, and the accessor table below is built
        // on the same descriptor.
        return AnalyzerServiceOuterClass.AnalysisRequestAsPatchProtoDescriptor;
    }

    @java.lang.Override
    protected final FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds reflection-based field access to this message and its builder class;
        // ensureFieldAccessorsInitialized fills the shared table on first use.
        return AnalyzerServiceOuterClass.AnalysisRequestAsPatchProtoFieldAccessorTable
                .ensureFieldAccessorsInitialized(AnalysisResultPatchRequest.class,
                        IdResponseBuilder.class);
    }

    /**
     * Zero stands for not set, because proto3 keeps no separate presence flag for this scalar.
     */
    private int requestIdentifier_;

    public final int getRequestIdentifier() {
        return requestIdentifier_;
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 1 means true and 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    @java.lang.Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;
        // With no required fields the check cannot fail, so the first call stores 1 and returns
        // true.
        memoizedIsInitialized = 1;
        return true;
    }

    @java.lang.Override
    public final void writeTo(CodedOutputStream output) throws IOException {
        // Zero is the default and is left off the wire; for example, a value of 7 writes tag byte
        // 8 and then byte 7.
        if (this.requestIdentifier_ != 0) {
            output.writeInt32(1, this.requestIdentifier_);
        }
        // Unknown fields follow the known one, so fields this schema does not define pass through
        // unchanged.
        this.unknownFields.writeTo(output);
    }

    @java.lang.Override
    public final int getSerializedSize() {
        // memoizedSize starts at -1 in the base class, so the size is computed once and then
        // reused, which holds because the message cannot change after construction.
        int size = memoizedSize;
        if (size != -1)
            return size;
        size = 0;
        if (this.requestIdentifier_ != 0) {
            // For example, identifier 7 costs 2 bytes (one tag byte and one varint byte), while a
            // negative int32 is sign-extended to a 10-byte varint, giving 11.
            size += CodedOutputStream.computeInt32Size(1, this.requestIdentifier_);
        }
        size += this.unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @java.lang.Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AnalysisResultPatchRequest)) {
            // Objects of other types go to the base class comparison, which checks the descriptor
            // and field values.
            return super.equals(obj);
        }
        AnalysisResultPatchRequest other = (AnalysisResultPatchRequest) obj;

        boolean result = true;
        // Two messages are equal only when both their identifiers and their unknown fields match.
        result = result && (getRequestIdentifier() == other.getRequestIdentifier());
        result = result && unknownFields.equals(other.unknownFields);
        return result;
    }

    @java.lang.Override
    public final int hashCode() {
        // Zero marks the hash as not yet computed, so a hash that really comes out as 0 is
        // recomputed on each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes the descriptor, the field number and the value with fixed multipliers, so messages
        // that are equal under equals get equal hashes.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        // field number of requestIdentifier
        hash = (37 * hash) + 1;
        // Unlike writeTo, this mixes in the value even when it is zero.
        hash = (53 * hash) + getRequestIdentifier();
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER; in-memory inputs report malformed data as
     * InvalidProtocolBufferException.
     */
    public static AnalysisResultPatchRequest parseFrom(java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static AnalysisResultPatchRequest parseFrom(java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static AnalysisResultPatchRequest parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static AnalysisResultPatchRequest parseFrom(ByteString data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static AnalysisResultPatchRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static AnalysisResultPatchRequest parseFrom(byte[] data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Stream variants go through parseWithIOException, which lets I/O errors from the stream
     * surface as plain IOException instead of wrapped ones.
     */
    public static AnalysisResultPatchRequest parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static AnalysisResultPatchRequest parseFrom(InputStream input,
            ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can share
     * one stream; it returns null if the stream is already at its end.
     */
    public static AnalysisResultPatchRequest parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static AnalysisResultPatchRequest parseDelimitedFrom(InputStream input,
            ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static AnalysisResultPatchRequest parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static AnalysisResultPatchRequest parseFrom(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public final IdResponseBuilder newBuilderForType() {
        return newBuilder();
    }

    public static IdResponseBuilder newBuilder() {
        // Starts from the default instance, for which toBuilder skips the merge because there is
        // nothing to copy.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static IdResponseBuilder newBuilder(AnalysisResultPatchRequest prototype) {
        // Copies the prototype's non-zero identifier and its unknown fields into a new builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFromRequest(prototype);
    }

    @java.lang.Override
    public final IdResponseBuilder toBuilder() {
        // The identity check avoids merging the default instance; any other message is copied into
        // the new builder through mergeFromRequest.
        return this == DEFAULT_INSTANCE
                ? new IdResponseBuilder()
                : new IdResponseBuilder().mergeFromRequest(this);
    }

    @java.lang.Override
    protected final IdResponseBuilder newBuilderForType(BuilderParent parent) {
        // Creates a builder linked to a parent builder, which the base class notifies of changes
        // when this message is nested in another.
        IdResponseBuilder builder = new IdResponseBuilder(parent);
        return builder;
    }

    /**
     * Mutable builder for the message; one builder can produce several messages, and each receives
     * its own copy of the identifier.
     */
    public static final class IdResponseBuilder extends GeneratedMessageV3.Builder<IdResponseBuilder>
            implements
                AnalysisRequestOrBuilder {
        protected final GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return AnalyzerServiceOuterClass.AnalysisRequestAsPatchProtoFieldAccessorTable
                    .ensureFieldAccessorsInitialized(AnalysisResultPatchRequest.class,
                            IdResponseBuilder.class);
        }

        private IdResponseBuilder() {
            maybeForceBuilderInitialization();
        }

        private IdResponseBuilder(BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        // This message has no nested field builders, so there is nothing to initialize.
        private void maybeForceBuilderInitialization() {
            if (AnalysisResultPatchRequest.alwaysUseFieldBuilders) {
            }
        }

        @java.lang.Override
        public final IdResponseBuilder clear() {
            // super.clear resets the unknown fields, while the identifier lives in this class and
            // must be reset here.
            super.clear();
            requestIdentifier_ = 0;

            return this;
        }

        @java.lang.Override
        public final Descriptors.Descriptor getDescriptorForType() {
            return AnalyzerServiceOuterClass.AnalysisRequestAsPatchProtoDescriptor;
        }

        @java.lang.Override
        public final AnalysisResultPatchRequest getDefaultInstanceForType() {
            return AnalysisResultPatchRequest.getDefaultInstance();
        }

        @java.lang.Override
        public final AnalysisResultPatchRequest build() {
            // isInitialized always returns true for this message, so build and buildPartial
            // produce the same result.
            AnalysisResultPatchRequest result = buildInternal();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @java.lang.Override
        public final AnalysisResultPatchRequest buildPartial() {
            return buildInternal();
        }

        private AnalysisResultPatchRequest buildInternal() {
            // The constructor sets only the unknown fields, so the identifier is assigned here.
            AnalysisResultPatchRequest result = new AnalysisResultPatchRequest(this);
            result.requestIdentifier_ = requestIdentifier_;
            // onBuilt marks the builder clean, so its next change is reported to any parent
            // builder again.
            onBuilt();
            return result;
        }

        @java.lang.Override
        public final IdResponseBuilder clone() {
            return (IdResponseBuilder) super.clone();
        }

        /**
         * These reflection-based setters defer to the base class and only narrow the return type
         * for chaining.
         */
        @java.lang.Override
        public final IdResponseBuilder setField(Descriptors.FieldDescriptor field, Object value) {
            return (IdResponseBuilder) super.setField(field, value);
        }

        @java.lang.Override
        public final IdResponseBuilder clearField(Descriptors.FieldDescriptor field) {
            return (IdResponseBuilder) super.clearField(field);
        }

        @java.lang.Override
        public final IdResponseBuilder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (IdResponseBuilder) super.clearOneof(oneof);
        }

        @java.lang.Override
        public final IdResponseBuilder setRepeatedField(Descriptors.FieldDescriptor field,
                int index, Object value) {
            return (IdResponseBuilder) super.setRepeatedField(field, index, value);
        }

        @java.lang.Override
        public final IdResponseBuilder addRepeatedField(Descriptors.FieldDescriptor field,
                Object value) {
            return (IdResponseBuilder) super.addRepeatedField(field, value);
        }

        @java.lang.Override
        public final IdResponseBuilder mergeFrom(Message other) {
            // Messages of the same type take the direct path; others merge through reflection in
            // the base class, which rejects a different descriptor.
            if (other instanceof AnalysisResultPatchRequest) {
                return mergeFromRequest((AnalysisResultPatchRequest) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public final IdResponseBuilder mergeFromRequest(AnalysisResultPatchRequest other) {
            // Merging the default instance changes nothing, so it returns early without calling
            // onChanged.
            if (other == AnalysisResultPatchRequest.getDefaultInstance())
                return this;
            // A zero identifier counts as unset and never overwrites the builder's value; for
            // example, a builder holding 5 keeps 5 when merged with 0, but takes 9 when merged
            // with 9.
            if (other.getRequestIdentifier() != 0) {
                setRequestIdentifier(other.getRequestIdentifier());
            }
            // The other message's unknown fields are added to the builder's own instead of
            // replacing them.
            this.mergeUnknownFieldsInternal(other.unknownFields);
            onChanged();
            return this;
        }

        @java.lang.Override
        public final boolean isInitialized() {
            return true;
        }

        @java.lang.Override
        public final IdResponseBuilder mergeFrom(CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) throws IOException {
            // parsedMessage stays null only if the parser throws before a message exists.
            AnalysisResultPatchRequest parsedMessage = null;
            try {
                parsedMessage = AnalysisResultPatchRequest.PARSER.parsePartialFrom(input,
                        extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Recovers the partial message for the finally block and rethrows an underlying
                // IOException unwrapped.
                parsedMessage = (AnalysisResultPatchRequest) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    // Runs on success and failure alike, so fields read before an error still
                    // reach the builder.
                    mergeFromRequest(parsedMessage);
                }
            }
            return this;
        }

        /**
         * The builder's own copy of the identifier, separate from any message already built.
         */
        private int requestIdentifier_;

        public final IdResponseBuilder setRequestIdentifier(int value) {

            requestIdentifier_ = value;
            // onChanged tells a parent builder, if there is one, that this builder was modified.
            onChanged();
            return this;
        }

        private IdResponseBuilder setUnknownFieldsInternal(final UnknownFieldSet unknownFields) {
            // Replaces the builder's unknown fields outright instead of merging them.
            return (IdResponseBuilder) super.setUnknownFieldsProto3(unknownFields);
        }

        private IdResponseBuilder mergeUnknownFieldsInternal(final UnknownFieldSet unknownFields) {
            // Combines the given fields with those already held; mergeFromRequest uses this path.
            return (IdResponseBuilder) super.mergeUnknownFields(unknownFields);
        }

        @java.lang.Override
        public final IdResponseBuilder setUnknownFields(final UnknownFieldSet unknownFields) {
            return this.setUnknownFieldsInternal(unknownFields);
        }

        @java.lang.Override
        public final IdResponseBuilder mergeUnknownFields(final UnknownFieldSet unknownFields) {
            return this.mergeUnknownFieldsInternal(unknownFields);
        }

    }

    /**
     * Shared empty message with identifier zero; toBuilder and mergeFromRequest compare against it
     * by identity.
     */
    private static final AnalysisResultPatchRequest DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new AnalysisResultPatchRequest();
    }

    public static AnalysisResultPatchRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The single parser for this type: parsePartialFrom builds a message straight from the stream,
     * and AbstractParser layers the byte-array, ByteString and stream entry points on top of it.
     */
    private static final Parser<AnalysisResultPatchRequest> PARSER = new AbstractParser<AnalysisResultPatchRequest>() {
        @java.lang.Override
        public final AnalysisResultPatchRequest parsePartialFrom(CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new AnalysisResultPatchRequest(input, extensionRegistry);
        }

    };

    public static Parser<AnalysisResultPatchRequest> parser() {
        return PARSER;
    }

    @java.lang.Override
    public final Parser<AnalysisResultPatchRequest> getParserForType() {
        return PARSER;
    }

    @java.lang.Override
    public final AnalysisResultPatchRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
