/*
 * Defines an immutable protobuf message holding one string field, the error JSON text under field
 * number 1, plus any unknown fields read from the wire. Bytes become a message through PARSER,
 * which calls the stream constructor. New messages come from the nested Builder, whose
 * buildPartial copies the field into a fresh instance. The field is held as either a String or a
 * UTF-8 ByteString, and its two getters convert it on demand. Serialized size and hash are cached
 * after the first call, and DEFAULT_INSTANCE is both the empty message and the starting point for
 * new builders.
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
import java.nio.ByteBuffer;

public final class AnalysisStatus extends GeneratedMessageV3 implements
        ErrorJsonMessageOrBuilder {
    // Use AnalysisStatus.newBuilder() to construct.
    private AnalysisStatus(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    private AnalysisStatus() {
        // Starting from the empty string means an instance whose field 1 was never read or set
        // reports "" and never null.
        errorJson_ = "";
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }
    // Reads fields until the end tag or an unknown field that cannot be kept.
    private AnalysisStatus(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the no-argument constructor first, so input that lacks field 1 leaves errorJson_ as
        // "".
        this();
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag of 0 marks the end of the input and ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field number 1 shifted left three bits plus wire type 2
                    // (length-delimited): 1 * 8 + 2 = 10.
                    case 10: {
                        // Throws InvalidProtocolBufferException if the bytes are not valid UTF-8.
                        String s = input.readStringRequireUtf8();

                        // If field 1 appears more than once, each read overwrites the last, so the
                        // final occurrence wins.
                        errorJson_ = s;
                        break;
                    }
                    default: {
                        // Other tags are stored in unknownFields so they are written out again. A
                        // false return, as for an end-group tag, stops reading.
                        if (!parseUnknownFieldProto3(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly read message so callers can recover the fields read before the
            // error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // In finally so that the unfinished message handed out on error also carries the
            // unknown fields collected so far.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        return AnalyzerServiceOuterClass.OptionalBaseExceptionProtoDescriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return AnalyzerServiceOuterClass.OptionalBaseExceptionProtoFieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        AnalysisStatus.class, AnalysisStatus.Builder.class);
    }

    // Holds either a String or a UTF-8 ByteString, converted on demand.
    private volatile Object errorJson_;
    /**
     * A ByteString is decoded and the String stored back, so later calls skip decoding. Concurrent
     * callers may each decode, but every value they store holds the same text.
     */
    public final String getErrorJson() {
        Object ref = errorJson_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            errorJson_ = s;
            return s;
        }
    }
    /**
     * The reverse of getErrorJson: encodes the String to UTF-8 once and stores the bytes in its
     * place.
     */
    public final ByteString
    getErrorJsonBytes() {
        Object ref = errorJson_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            errorJson_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Caches the initialization check: -1 not yet computed, 1 initialized, 0 not initialized.
     */
    private byte initializedState = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = initializedState;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // The message declares no required fields, so the first check stores 1 and returns true.
        initializedState = 1;
        return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output)
            throws IOException {
        // A proto3 string equal to its default "" is left out of the output. The call also leaves
        // errorJson_ as a ByteString, so writeString on the next line gets ready-made bytes.
        if (!getErrorJsonBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, errorJson_);
        }
        // Unknown fields are written after the known field, so parsing and then writing keeps
        // them.
        unknownFields.writeTo(output);
    }

    @Override
    public final int getSerializedSize() {
        // memoizedSize stays -1 until first computed, and the message is immutable, so the cached
        // size stays valid. Example: "abc" takes 1 tag byte, 1 length byte and 3 data bytes, so
        // size is 5.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (!getErrorJsonBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, errorJson_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AnalysisStatus)) {
            // Objects of any other type are handed to the superclass comparison.
            return super.equals(obj);
        }
        AnalysisStatus other = (AnalysisStatus) obj;

        // Compares the decoded text, so a String-backed and a ByteString-backed instance with the
        // same content are equal.
        if (!getErrorJson()
                .equals(other.getErrorJson())) return false;
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Zero means not yet computed. A hash that really is 0 is recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        // The field number is mixed in whether or not the field is set, followed by the text's
        // hash and then the unknown fields'.
        hash = (37 * hash) + 1;
        hash = (53 * hash) + getErrorJson().hashCode();
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom and parseDelimitedFrom overload delegates to PARSER, which builds the
     * message through the stream constructor.
     */
    public static AnalysisStatus parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AnalysisStatus parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AnalysisStatus parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AnalysisStatus parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AnalysisStatus parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AnalysisStatus parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AnalysisStatus parseFrom(InputStream input)
            throws IOException {
        // The InputStream and CodedInputStream overloads pass read failures on as IOException
        // instead of wrapping them.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AnalysisStatus parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static AnalysisStatus parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix first, then exactly that many bytes as one message, so
        // several messages can share one stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static AnalysisStatus parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static AnalysisStatus parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AnalysisStatus parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public final Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(AnalysisStatus prototype) {
        // Starts from an empty builder and copies in the prototype's non-empty field and unknown
        // fields.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public final Builder toBuilder() {
        // The default instance has nothing to copy, so a plain new builder is returned and the
        // merge is skipped.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected final Builder newBuilderForType(
            BuilderParent parent) {
        // A builder made with a parent reports its changes to that parent.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Mutable counterpart used to assemble an AnalysisStatus. Set the field, then call build or
     * buildPartial.
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            ErrorJsonMessageOrBuilder {
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return AnalyzerServiceOuterClass.OptionalBaseExceptionProtoFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AnalysisStatus.class, AnalysisStatus.Builder.class);
        }

        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
            }
        }
        @Override
        public final Builder clear() {
            super.clear();
            // Resets to "" to match the message's default after the superclass clears unknown
            // fields.
            errorJson_ = "";

            return this;
        }

        @Override
        public final Descriptors.Descriptor
        getDescriptorForType() {
            return AnalyzerServiceOuterClass.OptionalBaseExceptionProtoDescriptor;
        }

        @Override
        public final AnalysisStatus getDefaultInstanceForType() {
            return AnalysisStatus.getDefaultInstance();
        }

        @Override
        public final AnalysisStatus build() {
            AnalysisStatus result = buildPartial();
            // With no required fields this check passes, so build returns the same result as
            // buildPartial.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }
        @Override
        public final AnalysisStatus buildPartial() {
            AnalysisStatus result = new AnalysisStatus(this);
            // Copies the reference, String or ByteString. A later setErrorJson replaces the
            // builder's reference, so built messages are not affected.
            result.errorJson_ = errorJson_;
            onBuilt();
            return result;
        }
        @Override
        public final Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }
        @Override
        public final Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        public final Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        public final Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        public final Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }
        @Override
        public final Builder mergeFrom(Message other) {
            // Instances of this type take the typed merge below. Other messages go through the
            // superclass's descriptor-based merge.
            if (other instanceof AnalysisStatus) {
                return mergeFrom((AnalysisStatus) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public final Builder mergeFrom(AnalysisStatus other) {
            // Merging the default instance changes nothing and returns early.
            if (other == AnalysisStatus.getDefaultInstance()) return this;
            // An empty string counts as unset and never overwrites a value: a builder holding "x"
            // merged with a message holding "" keeps "x".
            if (!other.getErrorJson().isEmpty()) {
                errorJson_ = other.errorJson_;
                onChanged();
            }
            // Unknown fields from the other message are merged into this builder's unknown fields.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public final Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            AnalysisStatus parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, the partly read message is kept so that finally merges
                // whatever fields were read before the error. The underlying IOException, if there
                // is one, is then rethrown.
                parsedMessage = (AnalysisStatus) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        private Object errorJson_ = "";
        public final Builder setErrorJson(
                String value) {
            // Null is rejected. Use clear to go back to the empty default.
            if (value == null) {
                throw new NullPointerException();
            }

            errorJson_ = value;
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Uses the proto3 variant of setting unknown fields.
            return super.setUnknownFieldsProto3(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

    }

    private static final AnalysisStatus DEFAULT_INSTANCE;
    static {
        // Created once when the class loads. Its field is "", and every builder from newBuilder
        // starts from it.
        DEFAULT_INSTANCE = new AnalysisStatus();
    }

    public static AnalysisStatus getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<AnalysisStatus>
            PARSER = new AbstractParser<AnalysisStatus>() {
        @Override
        public AnalysisStatus parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse creates a new instance through the stream constructor, which does the
            // tag-by-tag reading.
            return new AnalysisStatus(input, extensionRegistry);
        }
    };

    public static Parser<AnalysisStatus> parser() {
        return PARSER;
    }

    @Override
    public final Parser<AnalysisStatus> getParserForType() {
        return PARSER;
    }

    @Override
    public final AnalysisStatus getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
