/*
 * Holds an ordered list of method identifier strings as a protobuf message and moves it to and
 * from the wire format, where each identifier is stored as field 1. The private stream constructor
 * decodes input through the static parser. The nested builder collects identifiers, merges other
 * instances and freezes its list into a new immutable message. Parsed and built messages share
 * list objects with builders, so a bit flag tracks whether a builder owns a list it may change;
 * any list it does not own is copied before it is changed.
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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MethodListMessage extends GeneratedMessageV3
        implements MethodIdentifiersOrBuilder {
    /**
     * Empty instance returned by getDefaultInstance; toBuilder and mergeMethodIdentifiers compare
     * against it by identity to skip work.
     */
    private static final MethodListMessage defaultInstance = new MethodListMessage();
    /**
     * Every static parseFrom variant ends up here; parsePartialFrom builds the message without the
     * initialization check, which parseFrom applies afterwards.
     */
    private static final Parser<MethodListMessage> parser = new AbstractParser<MethodListMessage>() {
        @Override
        public MethodListMessage parsePartialFrom(
                final CodedInputStream input,
                final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new MethodListMessage(input, extensionRegistry);
        }
    };
    /**
     * Cache for isInitialized: -1 means not yet computed, 1 means true and 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * Either the shared EMPTY list or an unmodifiable view; after construction it is never changed
     * in place.
     */
    private LazyStringList methodIdentifiers;

    // Use newBuilder() to construct.
    private MethodListMessage(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    private MethodListMessage() {
        methodIdentifiers = LazyStringArrayList.EMPTY;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }


    private MethodListMessage(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Starts from the EMPTY list, so input with no field-1 entries yields an empty list.
        this();

        // Bit 0x0001 is set once a private list has replaced the shared EMPTY list, so the first
        // identifier never writes into the shared constant.
        int mutable_bitField0_ = 0;
        final UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                final int tag;
                switch ((tag = input.readTag())) {
                // Tag 0 means the input is exhausted, which ends the loop.
                case 0:
                    done = true;
                    break;
                default:
                    // Unknown fields are kept so they are written out again by writeTo; a false
                    // return, as for an end-group tag, stops parsing.
                    if (!parseUnknownFieldProto3(
                        input, unknownFields, extensionRegistry, tag)) {
                        done = true;
                    }
                    break;
                // Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2); the read
                // throws if the bytes are not valid UTF-8.
                case 10:
                    final String mts = input.readStringRequireUtf8();
                    if ((mutable_bitField0_ & 0x0001)
                        != 0x0001) {
                        methodIdentifiers =
                                new LazyStringArrayList();
                        mutable_bitField0_ |= 0x0001;
                    }
                    methodIdentifiers.add(mts);
                    break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so a caller such as the builder's stream
            // mergeFrom can keep what was read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on failure too, so even a partial message exposes only an unmodifiable list and
            // a built unknown-field set.
            if ((mutable_bitField0_ & 0x0001) == 0x0001) {
                methodIdentifiers = methodIdentifiers.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return AnalyzerServiceOuterClass.AnalysisParametersProtoDescriptor;
    }

    @Override
    protected final FieldAccessorTable internalGetFieldAccessorTable() {
        return AnalyzerServiceOuterClass.AnalysisParametersProtoFieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MethodListMessage.class, MethodIdentifiersBuilder.class);
    }

    /**
     * Returns the internal list itself; it cannot be modified through the returned reference.
     */
    public final ProtocolStringList getMethodIdentifiersList() {
        return methodIdentifiers;
    }
    public final int getMethodIdentifiersCount() {
        return methodIdentifiers.size();
    }
    /**
     * An index outside 0 to count minus one throws IndexOutOfBoundsException from the list.
     */
    public final String getMethodIdentifiers(final int index) {
        return methodIdentifiers.get(index);
    }
    /**
     * Gives the UTF-8 bytes of one entry; the lazy list converts between String and ByteString as
     * needed.
     */
    public final ByteString getMethodIdentifiersBytes(final int index) {
        return methodIdentifiers.getByteString(index);
    }

    @Override
    public final boolean isInitialized() {
        final byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // There are no checks here, so the first call stores 1 and later calls return the cached
        // true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public final void writeTo(final CodedOutputStream output)
            throws IOException {
        for (int i = 0; i < methodIdentifiers.size(); i++) {
            // getRaw hands over whichever form is stored, String or ByteString, so no conversion
            // is forced. Identifiers are written in list order, followed by the unknown fields.
            GeneratedMessageV3.writeString(output, 1, methodIdentifiers.getRaw(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public final int getSerializedSize() {
        // memoizedSize holds -1 until the first computation; the message is immutable, so the
        // cached size stays valid.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        {
            int dataSize = 0;
            for (int i = 0; i < methodIdentifiers.size(); i++) {
                dataSize += GeneratedMessageV3.computeStringSizeNoTag(methodIdentifiers.getRaw(i));
            }
            size += dataSize;
            // Each entry adds one tag byte, since tag 10 fits in one varint byte. For ["a", "bc"],
            // the data sizes are 1+1 and 1+2, giving 5, plus 2 tag bytes for 7 in total.
            size += 1 * getMethodIdentifiersList().size();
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
        if (!(obj instanceof MethodListMessage)) {
            // Objects of other types go to the base class comparison instead of returning false
            // directly.
            return super.equals(obj);
        }
        final MethodListMessage other = (MethodListMessage) obj;

        boolean result = true;
        result = result && getMethodIdentifiersList()
                .equals(other.getMethodIdentifiersList());
        result = result && unknownFields.equals(other.unknownFields);

        return result;
    }

    @Override
    public final int hashCode() {
        // Zero means not computed, so a hash that happens to be 0 is computed again on each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 779;
        hash = hash + getDescriptor().hashCode();
        // Field number 1 is mixed in only for a non-empty list, so all empty instances hash alike,
        // matching equals.
        if (getMethodIdentifiersCount() > 0) {
            hash = (37 * hash) + 1;
            hash = (53 * hash) + getMethodIdentifiersList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static MethodListMessage parseFrom(final ByteBuffer data)
            throws InvalidProtocolBufferException {
        return parser.parseFrom(data);
    }
    public static MethodListMessage parseFrom(
            final ByteBuffer data,
            final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parser.parseFrom(data, extensionRegistry);
    }
    public static MethodListMessage parseFrom(final ByteString data)
            throws InvalidProtocolBufferException {
        return parser.parseFrom(data);
    }
    public static MethodListMessage parseFrom(
            final ByteString data,
            final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parser.parseFrom(data, extensionRegistry);
    }
    public static MethodListMessage parseFrom(final byte[] data)
            throws InvalidProtocolBufferException {
        return parser.parseFrom(data);
    }
    public static MethodListMessage parseFrom(
            final byte[] data,
            final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parser.parseFrom(data, extensionRegistry);
    }
    public static MethodListMessage parseFrom(final InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(parser, input);
    }
    public static MethodListMessage parseFrom(
            final InputStream input,
            final ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(parser, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then only that many bytes, so several messages can be
     * read one after another from one stream.
     */
    public static MethodListMessage parseDelimitedFrom(
            final InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(parser, input);
    }
    public static MethodListMessage parseDelimitedFrom(
            final InputStream input,
            final ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(parser, input, extensionRegistry);
    }
    public static MethodListMessage parseFrom(
            final CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(parser, input);
    }
    public static MethodListMessage parseFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(parser, input, extensionRegistry);
    }

    @Override
    public final MethodIdentifiersBuilder newBuilderForType() {
        return newBuilder();
    }
    public static MethodIdentifiersBuilder newBuilder() {
        return MethodListMessage.defaultInstance.toBuilder();
    }
    public static MethodIdentifiersBuilder newBuilder(
            final MethodListMessage prototype) {
        // Starts from an empty builder and merges the prototype, so the builder shares the
        // prototype's list until it changes it.
        return MethodListMessage.defaultInstance.toBuilder().mergeMethodIdentifiers(prototype);
    }
    @Override
    public final MethodIdentifiersBuilder toBuilder() {
        // The default instance has nothing to copy, so a fresh empty builder is enough.
        return this == MethodListMessage.defaultInstance
              ? new MethodIdentifiersBuilder()
              : new MethodIdentifiersBuilder().mergeMethodIdentifiers(this);
    }

    @Override
    protected final MethodIdentifiersBuilder newBuilderForType(
            final GeneratedMessageV3.BuilderParent parent) {
        return new MethodIdentifiersBuilder(parent);
    }

    public static final class MethodIdentifiersBuilder extends
            GeneratedMessageV3.Builder<MethodIdentifiersBuilder> implements MethodIdentifiersOrBuilder {
        /**
         * Bit 0x0001 set means methodIdentifiers is a list this builder made itself and may
         * change; clear means it may be shared with a message or be EMPTY.
         */
        private int bitField0;

        @Override
        protected final FieldAccessorTable internalGetFieldAccessorTable() {
            return AnalyzerServiceOuterClass.AnalysisParametersProtoFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            MethodListMessage.class, MethodIdentifiersBuilder.class);
        }

        private LazyStringList methodIdentifiers = LazyStringArrayList.EMPTY;

        private MethodIdentifiersBuilder()
        {
            // The base-class flag is read into a local that is not used afterward; construction
            // otherwise just keeps the EMPTY list.
            final boolean alwaysUseFieldBuilders = MethodListMessage.alwaysUseFieldBuilders;
        }
        private MethodIdentifiersBuilder(
                final GeneratedMessageV3.BuilderParent parent)
        {
            super(parent);
            final boolean alwaysUseFieldBuilders = MethodListMessage.alwaysUseFieldBuilders;
        }

        @Override
        public final MethodIdentifiersBuilder clear() {
            super.clear();
            // Dropping the list and the ownership bit together keeps the rule that a cleared bit
            // never guards a private list.
            methodIdentifiers = LazyStringArrayList.EMPTY;
            bitField0 = bitField0 & ~0x0001;
            return this;
        }

        @Override
        public final Descriptors.Descriptor getDescriptorForType() {
            return AnalyzerServiceOuterClass.AnalysisParametersProtoDescriptor;
        }

        @Override
        public final MethodListMessage getDefaultInstanceForType() {
            return MethodListMessage.getDefaultInstance();
        }

        @Override
        public final MethodListMessage build() {
            // isInitialized always returns true here, so build never throws the
            // uninitialized-message exception.
            final MethodListMessage result = buildUnchecked();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public final MethodListMessage buildPartial() {
            return buildUnchecked();
        }

        private MethodListMessage buildUnchecked() {
            final MethodListMessage result =
                    new MethodListMessage(this);
            final int from_bitField0_ = bitField0;
            // Freezes an owned list and gives up ownership, so a later add copies first instead of
            // changing the list the built message now holds.
            if (((bitField0 & 0x0001) == 0x0001)) {
                methodIdentifiers = methodIdentifiers.getUnmodifiableView();
                bitField0 = bitField0 & ~0x0001;
            }
            // When the bit was already clear, the message simply shares the builder's current
            // list, which is EMPTY or another message's unmodifiable list.
            result.methodIdentifiers = methodIdentifiers;
            onBuilt();
            return result;
        }

        @Override
         public final MethodIdentifiersBuilder setField(
                final Descriptors.FieldDescriptor field,
                final Object value) {
             return super.setField(field, value);
        }

        @Override
        public final MethodIdentifiersBuilder clearField(
                final Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public final MethodIdentifiersBuilder clearOneof(
                final Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public final MethodIdentifiersBuilder setRepeatedField(
                final Descriptors.FieldDescriptor field,
                final int index,
                final Object value) {
             return super.setRepeatedField(field, index, value);
        }

        @Override
        public final MethodIdentifiersBuilder addRepeatedField(
                final Descriptors.FieldDescriptor field,
                final Object value) {
             return super.addRepeatedField(field, value);
        }

        @Override
         public final MethodIdentifiersBuilder mergeFrom(final Message other) {
            // Other Message types are merged field by field through the base class's
            // descriptor-based logic.
            if (other instanceof MethodListMessage) {
                return mergeMethodIdentifiers((MethodListMessage) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public final MethodIdentifiersBuilder mergeMethodIdentifiers(
                final MethodListMessage other) {
            if (other == MethodListMessage.getDefaultInstance()) {
                return this;
            }
            if (!other.methodIdentifiers.isEmpty()) {
                // An empty builder adopts the other message's list without copying and clears the
                // bit. For example, after merging ["x"], adding "y" copies first to give a new
                // list ["x", "y"].
                if (methodIdentifiers.isEmpty()) {
                    methodIdentifiers = other.methodIdentifiers;
                    bitField0 = (bitField0 & ~0x0001);
                } else {
                    ensureMethodIdentifiersMutable();
                    // Appends after the builder's own entries, so merging ["b"] into ["a"] gives
                    // ["a", "b"]; duplicates are kept.
                    methodIdentifiers.addAll(other.methodIdentifiers);
                }
                onChanged();
            }
            // Unknown fields are merged even when the other list is empty.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public final MethodIdentifiersBuilder mergeFrom(
                final CodedInputStream input,
                final ExtensionRegistryLite extensionRegistry)
                throws IOException {
            MethodListMessage parsedMessage = null;
            try {
                parsedMessage = MethodListMessage.parser.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Takes the partial message attached by the parsing constructor; the finally block
                // merges it before the exception propagates.
                parsedMessage = (MethodListMessage) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeMethodIdentifiers(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Copies the current list into a new one on first write and marks it owned; later writes
         * reuse it until build or clear.
         */
        private void ensureMethodIdentifiersMutable() {
            if (!((bitField0 & 0x0001) == 0x0001)) {
                methodIdentifiers = new LazyStringArrayList(methodIdentifiers);
                bitField0 |= 0x0001;
            }
        }
        public final MethodIdentifiersBuilder addAllMethodIdentifiers(
                final Iterable<String> values) {
            ensureMethodIdentifiersMutable();
            // The library helper appends each value in iteration order to the now-owned list.
            AbstractMessageLite.Builder.addAll(
                    values, methodIdentifiers);
            onChanged();
            return this;
        }

        @Override
        public final MethodIdentifiersBuilder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Uses the proto3 variant of the base setter.
            return super.setUnknownFieldsProto3(unknownFields);
        }

        @Override
        public final MethodIdentifiersBuilder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

        @Override
        public final MethodIdentifiersBuilder clone() {
                return super.clone();
        }
    }

    /**
     * Returns the same object on every call.
     */
    public static MethodListMessage getDefaultInstance() {
        return MethodListMessage.defaultInstance;
    }

    public static Parser<MethodListMessage> parser() {
        return MethodListMessage.parser;
    }

    @Override
    public final Parser<MethodListMessage> getParserForType() {
        return MethodListMessage.parser;
    }

    @Override
    public final MethodListMessage getDefaultInstanceForType() {
        return MethodListMessage.defaultInstance;
    }
}
