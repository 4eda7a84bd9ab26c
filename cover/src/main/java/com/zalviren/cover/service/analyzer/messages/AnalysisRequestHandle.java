/*
 * A protobuf (proto3) message with two fields: an int32 request identifier as field 1 and a UTF-8
 * string of error JSON as field 2, with a nested builder. Every parseFrom overload goes through
 * the shared PARSER, which runs the stream constructor; that constructor reads tags until end of
 * input and keeps unrecognised fields. The builder holds the same two fields, and
 * buildPartialResponse copies them into a new instance. The string field is held either as a
 * String or as a ByteString, and each getter caches the form it converts to. Serialization and
 * size calculation skip fields at their defaults (0 and the empty string).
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
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class AnalysisRequestHandle extends GeneratedMessageV3 implements ErrorResponseOrBuilder {
    /**
     * Shared by all the static parseFrom overloads, by parser() and getParserForType(), and by the
     * builder's mergeFromStream.
     */
    private static final com.google.protobuf.Parser<AnalysisRequestHandle> PARSER;

    static {
        PARSER = new AbstractParser<AnalysisRequestHandle>() {
            @Override
            public AnalysisRequestHandle parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                // Runs no initialization check; it only decodes the fields into a new instance.
                return new AnalysisRequestHandle(input, extensionRegistry);
            }
        };
    }

    /**
     * -1 means not yet checked and 1 means initialized; the code shown never stores 0.
     */
    private byte isInitializedMemo;
    private static final AnalysisRequestHandle defaultInstance;
    private int requestIdentifier;
    /**
     * Holds either a String or a ByteString; getErrorJson and getErrorJsonBytes swap in the
     * converted form, so its runtime type can change while its text does not.
     */
    private volatile Object errorJson;

    private AnalysisRequestHandle(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
        this.isInitializedMemo = -1;
    }

    /**
     * Sets the proto3 defaults; used for defaultInstance and, through this(), as the starting
     * state of the stream constructor.
     */
    private AnalysisRequestHandle() {
        this.isInitializedMemo = -1;
        this.requestIdentifier = 0;
        this.errorJson = "";
    }

    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    private AnalysisRequestHandle(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        boolean done;
        com.google.protobuf.UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
        try {
            done = false;
            while (!done) {
                // readTag returns 0 at end of input; a tag is the field number shifted left 3 bits
                // OR the wire type, so 8 is field 1 as a varint (1<<3|0) and 18 is field 2
                // length-delimited (2<<3|2).
                int tag = input.readTag();
                switch(tag) {
                    case 0: {
                        done = true;
                        continue;
                    }
                    case 8: {
                        // If field 1 appears more than once, the last value read wins; the same
                        // holds for field 2.
                        this.requestIdentifier = input.readInt32();
                        continue;
                    }
                    case 18: {
                        this.errorJson = input.readStringRequireUtf8();
                        continue;
                    }
                    default: {
                        // Unrecognised fields go into unknownFieldsBuilder; a false return means
                        // an end-group tag, which stops the loop.
                        if(this.parseUnknownFieldProto3(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                            continue;
                        }
                        done = true;
                        continue;
                    }
                }
            }
        }
        catch(com.google.protobuf.InvalidProtocolBufferException e) {
            // Attaches the partly filled message so that callers such as mergeFromStream can
            // recover the fields read before the error.
            throw e.setUnfinishedMessage(this);
        }
        catch(IOException e) {
            throw new com.google.protobuf.InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        }
        finally {
            // Runs on success and on failure, so even an unfinished message carries the unknown
            // fields read so far.
            this.unknownFields = unknownFieldsBuilder.build();
            this.makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return AnalyzerServiceOuterClass.AnalysisRequestIdentifierProtoDescriptor;
    }

    protected final FieldAccessorTable internalGetFieldAccessorTable() {
        return AnalyzerServiceOuterClass.AnalysisRequestIdentifierProtoFieldAccessorTable.ensureFieldAccessorsInitialized(AnalysisRequestHandle.class, ErrorResponseBuilder.class);
    }

    public final int getRequestIdentifier() {
        return this.requestIdentifier;
    }

    public final String getErrorJson() {
        // Example: after getErrorJsonBytes has cached a ByteString for "x", this call decodes it
        // back to "x" and stores the String again.
        Object value = this.errorJson;
        if((value instanceof String)) {
            return ((String)value);
        }

        String text = ((ByteString)value).toStringUtf8();
        this.errorJson = ((Object)text);
        return text;
    }

    public final ByteString getErrorJsonBytes() {
        Object value = this.errorJson;
        if((value instanceof String)) {
            ByteString bytes = ByteString.copyFromUtf8(((String)value));
            this.errorJson = ((Object)bytes);
            return bytes;
        }

        return ((ByteString)value);
    }

    /**
     * The message has no required fields, so the first call moves the memo from -1 to 1 and every
     * call returns true.
     */
    public final boolean isInitialized() {
        byte memo = this.isInitializedMemo;
        if(memo == 1) {
            return true;
        }

        if(memo == 0) {
            return false;
        }

        this.isInitializedMemo = 1;
        return true;
    }

    public final void writeTo(CodedOutputStream output) throws IOException {
        // A proto3 default is not written: a message with id 0, empty JSON and no unknown fields
        // serializes to zero bytes.
        if(this.requestIdentifier != 0) {
            output.writeInt32(1, this.requestIdentifier);
        }

        // getErrorJsonBytes leaves a ByteString in errorJson, so the next line writes those cached
        // bytes without encoding them again.
        if(!this.getErrorJsonBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, this.errorJson);
        }

        this.unknownFields.writeTo(output);
    }

    public final int getSerializedSize() {
        // -1 means not yet computed; caching is valid because the field values do not change after
        // construction.
        int size = this.memoizedSize;
        if(size != -1) {
            return size;
        }

        size = 0;
        if(this.requestIdentifier != 0) {
            // Example: id 5 costs 1 tag byte plus 1 varint byte, giving 2; a negative id is
            // sign-extended to a 10-byte varint, giving 11.
            size = 0 + CodedOutputStream.computeInt32Size(1, this.requestIdentifier);
        }

        if(!this.getErrorJsonBytes().isEmpty()) {
            // Tag, length varint and bytes: "abc" adds 1 + 1 + 3 = 5, so id 5 with "abc" totals 7
            // before unknown fields.
            size += GeneratedMessageV3.computeStringSize(2, this.errorJson);
        }

        size += this.unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean fieldsEqual;
        if(obj == this) {
            return true;
        }

        if(!(obj instanceof AnalysisRequestHandle)) {
            // For any other type, the comparison falls back to the generic reflective equality of
            // the base class.
            return super.equals(obj);
        }

        AnalysisRequestHandle other = ((AnalysisRequestHandle)obj);
        // Compares decoded text, so instances whose errorJson is held as String in one and
        // ByteString in the other still match.
        fieldsEqual = this.getRequestIdentifier() == other.getRequestIdentifier() && this.getErrorJson().equals(other.getErrorJson()) ? true : false;
        if(!fieldsEqual) {
            return false;
        }

        return this.unknownFields.equals(other.unknownFields);
    }

    @Override
    public final int hashCode() {
        // 0 means not yet computed, so a hash that really works out to 0 is recomputed on every
        // call.
        if(this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }

        // Mixes the descriptor hash, each field number (times 37) with its value (times 53), and
        // the unknown fields (times 29); it uses the same fields as equals, so equal messages hash
        // alike.
        int hash = ((((((779 + AnalysisRequestHandle.getDescriptor().hashCode()) * 37 + 1) * 53 + this.getRequestIdentifier()) * 37 + 2) * 53 + this.getErrorJson().hashCode()) * 29 + this.unknownFields.hashCode());
        this.memoizedHashCode = hash;
        return hash;
    }

    public static AnalysisRequestHandle parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return AnalysisRequestHandle.PARSER.parseFrom(data);
    }

    public static AnalysisRequestHandle parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return AnalysisRequestHandle.PARSER.parseFrom(data, extensionRegistry);
    }

    public static AnalysisRequestHandle parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return AnalysisRequestHandle.PARSER.parseFrom(data);
    }

    public static AnalysisRequestHandle parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return AnalysisRequestHandle.PARSER.parseFrom(data, extensionRegistry);
    }

    public static AnalysisRequestHandle parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return AnalysisRequestHandle.PARSER.parseFrom(data);
    }

    public static AnalysisRequestHandle parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return AnalysisRequestHandle.PARSER.parseFrom(data, extensionRegistry);
    }

    public static AnalysisRequestHandle parseFrom(InputStream input) throws IOException {
        // parseWithIOException rethrows an IOException wrapped inside a parse error as the plain
        // IOException.
        return ((AnalysisRequestHandle)GeneratedMessageV3.parseWithIOException(AnalysisRequestHandle.PARSER, input));
    }

    public static AnalysisRequestHandle parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return ((AnalysisRequestHandle)GeneratedMessageV3.parseWithIOException(AnalysisRequestHandle.PARSER, input, extensionRegistry));
    }

    public static AnalysisRequestHandle parseDelimitedFrom(InputStream input) throws IOException {
        // Reads a varint length prefix first, then parses exactly that many bytes as one message.
        return ((AnalysisRequestHandle)GeneratedMessageV3.parseDelimitedWithIOException(AnalysisRequestHandle.PARSER, input));
    }

    public static AnalysisRequestHandle parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return ((AnalysisRequestHandle)GeneratedMessageV3.parseDelimitedWithIOException(AnalysisRequestHandle.PARSER, input, extensionRegistry));
    }

    public static AnalysisRequestHandle parseFrom(CodedInputStream input) throws IOException {
        return ((AnalysisRequestHandle)GeneratedMessageV3.parseWithIOException(AnalysisRequestHandle.PARSER, input));
    }

    public static AnalysisRequestHandle parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return ((AnalysisRequestHandle)GeneratedMessageV3.parseWithIOException(AnalysisRequestHandle.PARSER, input, extensionRegistry));
    }

    @Override
    public final ErrorResponseBuilder newBuilderForType() {
        return AnalysisRequestHandle.newBuilder();
    }

    public static ErrorResponseBuilder newBuilder() {
        // toBuilder on the default instance returns a fresh, empty builder without merging.
        return AnalysisRequestHandle.defaultInstance.toBuilder();
    }

    public static ErrorResponseBuilder newBuilder(AnalysisRequestHandle prototype) {
        // Only the prototype's non-default fields and its unknown fields are carried into the new
        // builder.
        return AnalysisRequestHandle.defaultInstance.toBuilder().mergeFromResponse(prototype);
    }

    @Override
    public final ErrorResponseBuilder toBuilder() {
        return this == AnalysisRequestHandle.defaultInstance ? new ErrorResponseBuilder() : new ErrorResponseBuilder().mergeFromResponse(this);
    }

    @Override
    protected final ErrorResponseBuilder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        return new ErrorResponseBuilder(parent);
    }

    public static AnalysisRequestHandle getDefaultInstance() {
        return AnalysisRequestHandle.defaultInstance;
    }

    public static com.google.protobuf.Parser<AnalysisRequestHandle> parser() {
        return AnalysisRequestHandle.PARSER;
    }

    public final com.google.protobuf.Parser<AnalysisRequestHandle> getParserForType() {
        return AnalysisRequestHandle.PARSER;
    }

    @Override
    public final AnalysisRequestHandle getDefaultInstanceForType() {
        return AnalysisRequestHandle.defaultInstance;
    }

    static {
        // Static blocks run in textual order, so PARSER already exists when the default instance
        // is created here.
        defaultInstance = new AnalysisRequestHandle();
    }

    /**
     * Its errorJson may be a String or a ByteString, because mergeFromResponse copies the other
     * message's raw representation.
     */
    public static final class ErrorResponseBuilder extends GeneratedMessageV3.Builder<ErrorResponseBuilder> implements ErrorResponseOrBuilder {
        private int requestIdentifier;
        private Object errorJson;

        protected final FieldAccessorTable internalGetFieldAccessorTable() {
            return AnalyzerServiceOuterClass.AnalysisRequestIdentifierProtoFieldAccessorTable.ensureFieldAccessorsInitialized(AnalysisRequestHandle.class, ErrorResponseBuilder.class);
        }

        private ErrorResponseBuilder() {
            super();
            this.errorJson = "";
            boolean useFieldBuilders = AnalysisRequestHandle.alwaysUseFieldBuilders;
        }

        private ErrorResponseBuilder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.errorJson = "";
            boolean useFieldBuilders = AnalysisRequestHandle.alwaysUseFieldBuilders;
        }

        /**
         * super.clear() resets the unknown fields; the two fields then go back to 0 and "".
         */
        private ErrorResponseBuilder resetBuilder() {
            super.clear();
            this.requestIdentifier = 0;
            this.errorJson = "";
            return this;
        }

        public final Descriptors.Descriptor getDescriptorForType() {
            return AnalyzerServiceOuterClass.AnalysisRequestIdentifierProtoDescriptor;
        }

        @Override
        public final AnalysisRequestHandle build() {
            AnalysisRequestHandle result = this.buildPartialResponse();
            // Never throws for this message, because a freshly built instance starts with memo -1
            // and isInitialized then returns true.
            if(!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }

            return result;
        }

        private AnalysisRequestHandle buildPartialResponse() {
            // The base constructor takes the builder's unknown fields; the two declared fields are
            // copied on the next lines.
            AnalysisRequestHandle result = new AnalysisRequestHandle(this);
            result.requestIdentifier = this.requestIdentifier;
            result.errorJson = this.errorJson;
            // Notifies the base builder that a message has been built from it.
            this.onBuilt();
            return result;
        }

        private ErrorResponseBuilder setFieldValue(Descriptors.FieldDescriptor field, Object value) {
            return ((ErrorResponseBuilder)super.setField(field, value));
        }

        private ErrorResponseBuilder clearFieldValue(Descriptors.FieldDescriptor field) {
            return ((ErrorResponseBuilder)super.clearField(field));
        }

        private ErrorResponseBuilder clearOneofValue(Descriptors.OneofDescriptor oneof) {
            return ((ErrorResponseBuilder)super.clearOneof(oneof));
        }

        private ErrorResponseBuilder setRepeatedFieldValue(Descriptors.FieldDescriptor field, int index, Object value) {
            return ((ErrorResponseBuilder)super.setRepeatedField(field, index, value));
        }

        private ErrorResponseBuilder addRepeatedFieldValue(Descriptors.FieldDescriptor field, Object value) {
            return ((ErrorResponseBuilder)super.addRepeatedField(field, value));
        }

        private ErrorResponseBuilder mergeFromMessage(Message other) {
            if((other instanceof AnalysisRequestHandle)) {
                return this.mergeFromResponse(((AnalysisRequestHandle)other));
            }

            super.mergeFrom(other);
            return this;
        }

        public final ErrorResponseBuilder mergeFromResponse(AnalysisRequestHandle other) {
            // The default instance has nothing to contribute, so the merge is skipped, including
            // the onChanged call.
            if(other == AnalysisRequestHandle.getDefaultInstance()) {
                return this;
            }

            // Proto3 merge rule: if the builder holds id 7 and the merged message holds 0, the
            // builder keeps 7.
            if(other.getRequestIdentifier() != 0) {
                this.setRequestIdentifier(other.getRequestIdentifier());
            }

            if(!other.getErrorJson().isEmpty()) {
                // Copies the raw String or ByteString without converting it.
                this.errorJson = other.errorJson;
                this.onChanged();
            }

            this.mergeUnknownFieldsInternal(other.unknownFields);
            // Runs even when only unknown fields were merged.
            this.onChanged();
            return this;
        }

        public final boolean isInitialized() {
            return true;
        }

        private ErrorResponseBuilder mergeFromStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            AnalysisRequestHandle parsed = null;
            try {
                parsed = AnalysisRequestHandle.PARSER.parsePartialFrom(input, extensionRegistry);
            }
            catch(com.google.protobuf.InvalidProtocolBufferException e) {
                // The partial message comes from setUnfinishedMessage in the stream constructor;
                // unwrapIOException rethrows the underlying IOException when a stream error was
                // wrapped.
                parsed = ((AnalysisRequestHandle)e.getUnfinishedMessage());
                throw e.unwrapIOException();
            }
            finally {
                // Whatever was read before a failure is still merged in.
                if(parsed != null) {
                    this.mergeFromResponse(parsed);
                }
            }

            return this;
        }

        public final ErrorResponseBuilder setRequestIdentifier(int value) {
            this.requestIdentifier = value;
            this.onChanged();
            return this;
        }

        public final ErrorResponseBuilder setErrorJson(String value) {
            // Null is rejected; an empty string is accepted but is not written on serialization.
            if(value == null) {
                throw new NullPointerException();
            }

            this.errorJson = ((Object)value);
            this.onChanged();
            return this;
        }

        private ErrorResponseBuilder setUnknownFieldsInternal(UnknownFieldSet unknownFields) {
            // Uses the proto3 form of replacing the unknown-field set.
            return super.setUnknownFieldsProto3(unknownFields);
        }

        private ErrorResponseBuilder mergeUnknownFieldsInternal(UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

        @Override
        public final ErrorResponseBuilder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return this.mergeUnknownFieldsInternal(unknownFields);
        }

        @Override
        public final ErrorResponseBuilder setUnknownFields(UnknownFieldSet unknownFields) {
            return this.setUnknownFieldsInternal(unknownFields);
        }

        @Override
        public final ErrorResponseBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return this.addRepeatedFieldValue(field, value);
        }

        @Override
        public final ErrorResponseBuilder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return this.setRepeatedFieldValue(field, index, value);
        }

        @Override
        public final ErrorResponseBuilder clearOneof(Descriptors.OneofDescriptor oneof) {
            return this.clearOneofValue(oneof);
        }

        @Override
        public final ErrorResponseBuilder clearField(Descriptors.FieldDescriptor field) {
            return this.clearFieldValue(field);
        }

        @Override
        public final ErrorResponseBuilder setField(Descriptors.FieldDescriptor field, Object value) {
            return this.setFieldValue(field, value);
        }

        @Override
        public final ErrorResponseBuilder clear() {
            return this.resetBuilder();
        }

        @Override
        public final ErrorResponseBuilder clone() {
            return ((ErrorResponseBuilder)super.clone());
        }

        @Override
        public final ErrorResponseBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return this.mergeFromStream(input, extensionRegistry);
        }

        @Override
        public final ErrorResponseBuilder mergeFrom(Message other) {
            return this.mergeFromMessage(other);
        }

        @Override
        public final AnalysisRequestHandle buildPartial() {
            return this.buildPartialResponse();
        }

        @Override
        public final AnalysisRequestHandle getDefaultInstanceForType() {
            return AnalysisRequestHandle.getDefaultInstance();
        }
    }

}
