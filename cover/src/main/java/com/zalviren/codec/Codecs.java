/*
 * Binary encoders and decoders for the index store's keys and values, built from primitive codecs
 * that read from a ByteSource and write to a ByteSink. Composite codecs such as the class-info and
 * method-map codecs call smaller ones in a fixed field order, so read must consume exactly what
 * write produced, field by field. Length-prefixed forms mark null with a count of -1, while eager
 * forms take the rest of the source and must come last. handleRecord and handleFileContents decode
 * a key first and pick the value codec from its kind.
 */
package com.zalviren.codec;

import com.zalviren.fuzztest.store.model.FileEntry;
import com.zalviren.indexer.Dictionary;
import com.zalviren.indexer.MethodSignature;
import com.zalviren.classmodel.ClassInfo;
import com.zalviren.classmodel.MethodInfo2;
import com.zalviren.index.key.StoreKey;
import com.zalviren.testability.IndexCursor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class Codecs {
    private static Codec<Byte> BYTE_CODEC = new Codec<Byte>() {
        @Override
        public Byte read(ByteSource source) {
            return source.readByte();
        }

        @Override
        public void write(Byte value, ByteSink sink) {
            sink.writeByte(value);
        }
    };

    private static Codec<Short> SHORT_CODEC = new Codec<Short>() {
        @Override
        public Short read(ByteSource source) {
            return source.readShort();
        }

        @Override
        public void write(Short value, ByteSink sink) {
            sink.writeShort(value);
        }
    };

    /**
     * A char travels as a 16-bit short; reading widens it unsigned, so the short 0xFFFF comes back
     * as char 65535 rather than as a negative value.
     */
    private static Codec<Character> CHAR_CODEC = new Codec<Character>() {
        @Override
        public Character read(ByteSource source) {
            short s = source.readShort();
            return (char)Short.toUnsignedInt(s);
        }

        @Override
        public void write(Character value, ByteSink sink) {
            char c = value;
            short s = (short)c;
            sink.writeShort(s);
        }
    };

    private static Codec<Integer> INT_CODEC = new Codec<Integer>() {
        @Override
        public Integer read(ByteSource source) {
            return source.readInt();
        }

        @Override
        public void write(Integer value, ByteSink sink) {
            sink.writeInt((int)value);
        }
    };

    private static Codec<Long> LONG_CODEC = new Codec<Long>() {
        @Override
        public Long read(ByteSource source) {
            return source.readLong();
        }

        @Override
        public void write(Long value, ByteSink sink) {
            sink.writeLong((long)value);
        }
    };

    /**
     * Floats and doubles are stored as their raw IEEE bit patterns through the int and long calls;
     * floatToIntBits folds every NaN into one canonical NaN, so distinct NaN payloads do not
     * round-trip.
     */
    private static Codec<Float> FLOAT_CODEC = new Codec<Float>() {
        @Override
        public Float read(ByteSource source) {
            return Float.intBitsToFloat(source.readInt());
        }

        @Override
        public void write(Float value, ByteSink sink) {
            sink.writeInt(Float.floatToIntBits(value));
        }
    };

    private static Codec<Double> DOUBLE_CODEC = new Codec<Double>() {
        @Override
        public Double read(ByteSource source) {
            return Double.longBitsToDouble(source.readLong());
        }

        @Override
        public void write(Double value, ByteSink sink) {
            sink.writeLong(Double.doubleToLongBits(value));
        }
    };

    /**
     * Length-prefixed UTF-8: an int count of encoded bytes, not chars, then the bytes, so "é"
     * writes 2 followed by two bytes.
     */
    public static final Codec<String> STRING_CODEC = new Codec<String>() {
        @Override
        public String read(ByteSource source) {
            int length = source.readInt();
            // Any negative count, not just the -1 that write emits for null, decodes as null.
            if (length < 0) {
                return null;
            }
            byte[] bytes = source.readBytes(length);

            return new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public void write(String value, ByteSink sink) {
            if (value == null) {
                sink.writeInt(-1);
                return;
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            sink.writeInt(bytes.length);
            sink.writeBytes(bytes);
        }
    };

    /**
     * Unprefixed UTF-8 that reads everything left in the source, so it can only be the final field
     * of an encoding; the key codec relies on this for the key name.
     */
    public static final Codec<String> UTF8_STRING_CODEC = new Codec<String>() {
        @Override
        public String read(ByteSource source) {
            byte[] bytes = source.readRemaining();
            return new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public void write(String value, ByteSink sink) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            sink.writeBytes(bytes);
        }
    };

    /**
     * Both are eager: no count is written, and reading loops until the source is exhausted, so
     * these values must own the whole remaining source.
     */
    public static final Codec<Collection<String>> STRING_COLLECTION_CODEC = eagerCollectionCodec(HashSet::new, STRING_CODEC);
    public static final Codec<Set<String>> STRING_SET_CODEC = eagerCollectionCodec(HashSet::new, STRING_CODEC);

    static {
        // The resulting codec is not stored.
        eagerCollectionCodec(ArrayList::new, STRING_CODEC);
    }

    /**
     * A key is one kind byte followed by the name bytes filling the rest of the key source.
     */
    public static final Codec<StoreKey> KEY_CODEC = new Codec<StoreKey>() {
        private final Codec<KeyKind> kindCodec = enumCodec(KeyKind.class);

        @Override
        public StoreKey read(ByteSource source) {
            KeyKind kind = kindCodec.read(source);
            // An out-of-range kind byte makes the enum codec return null, which yields a null key
            // without reading the name.
            if (kind == null) {
                return null;
            }
            String name = UTF8_STRING_CODEC.read(source);
            return new StoreKey(kind, name);
        }

        @Override
        public void write(StoreKey value, ByteSink sink) {
            kindCodec.write(value.kind, sink);
            UTF8_STRING_CODEC.write(value.name, sink);
        }
    };

    /**
     * Name then descriptor, each length-prefixed so that the method info can follow in the same
     * stream.
     */
    private static Codec<MethodSignature> METHOD_SIGNATURE_CODEC = new Codec<MethodSignature>() {
        @Override
        public MethodSignature read(ByteSource source) {
            String name = STRING_CODEC.read(source);
            String descriptor = STRING_CODEC.read(source);
            return new MethodSignature(name, descriptor);
        }

        @Override
        public void write(MethodSignature value, ByteSink sink) {
            STRING_CODEC.write(value.name, sink);
            STRING_CODEC.write(value.descriptor, sink);
        }
    };

    /**
     * Encodes a constant as its ordinal in one byte; the assertion keeps ordinals within a
     * positive byte, and reading any byte outside 0 to length-1 gives null. Reordering or
     * inserting constants changes what stored ordinals decode to.
     */
    public static<T extends Enum<T>> Codec<T> enumCodec(Class<T> enumClass) {
        T[] constants = enumClass.getEnumConstants();
        assert constants.length < 127;
        return new Codec<T>() {
            @Override
            public T read(ByteSource source) {
                byte ord = source.readByte();
                if (ord < 0 || ord >= constants.length) {
                    return null;
                }
                return constants[ord];
            }

            @Override
            public void write(T value, ByteSink sink) {
               byte ord = (byte)value.ordinal();
               sink.writeByte(ord);
            }
        };
    }


    /**
     * Length-prefixed collection: an int count (-1 for null), then each element through the
     * element codec. For example [3, 7] in the int list codec writes count 2, then 3, then 7, and
     * reading fills a fresh collection from the supplier.
     */
    private static<T, C extends Collection<T>> Codec<C>
    collectionCodec(Supplier<C> supplier, Codec<T> codec) {
        return new Codec<C>() {
            @Override
            public C read(ByteSource source) {
                final C collection = supplier.get();
                int size = source.readInt();
                if (size == -1) {
                    return null;
                }
                // Post-decrement runs the body exactly size times, so a count of 0 returns the
                // empty collection.
                while (size-- > 0) {
                    collection.add(codec.read(source));
                }
                return collection;
            }

            @Override
            public void write(C collection, ByteSink sink) {
                if (collection == null) {
                    sink.writeInt(-1);
                    return;
                }
                sink.writeInt(collection.size());
                collection.forEach(element -> codec.write(element, sink));
            }
        };
    }

    /**
     * Unprefixed collection with no null form and no end marker: write emits only the elements,
     * and read keeps decoding elements until hasRemaining is false, so anything written after it
     * would be read as more elements.
     */
    private static<T, C extends Collection<T>> Codec<C>
    eagerCollectionCodec( Supplier<C> supplier, Codec<T> codec) {
        return new Codec<C>() {
            @Override
            public C read(ByteSource source) {
                final C collection = supplier.get();
                while (source.hasRemaining()) {
                    collection.add(codec.read(source));
                }
                return collection;
            }

            @Override
            public void write(C collection, ByteSink sink) {
                collection.forEach(element -> codec.write(element, sink));
            }
        };
    }

    /**
     * Maps empty to the inner codec's null encoding and any decoded null back to empty, so it
     * relies on the inner codec accepting null on write and returning null for it on read, as the
     * string codec does with its -1 length.
     */
    public static<T> Codec<Optional<T>> optionalCodec( Codec<T> codec) {
        return new Codec<Optional<T>>() {
            @Override
            public Optional<T> read(ByteSource source) {
                T value = codec.read(source);
                if (value == null) {
                    return Optional.empty();
                }
                return Optional.of(value);
            }

            @Override
            public void write(Optional<T> value, ByteSink sink) {
                if (value.isPresent()) {
                    codec.write(value.get(), sink);
                } else {
                    codec.write(null, sink);
                }
            }
        };
    }

    /**
     * Element lists for the dictionary codec; each is length-prefixed, so several can sit one
     * after another in one value.
     */
    public static final Codec<List<Byte>>       BYTE_LIST_CODEC       = collectionCodec(ArrayList::new, BYTE_CODEC);
    public static final Codec<List<Short>>      SHORT_LIST_CODEC      = collectionCodec(ArrayList::new, SHORT_CODEC);
    public static final Codec<List<Character>>  CHAR_LIST_CODEC       = collectionCodec(ArrayList::new, CHAR_CODEC);
    public static final Codec<List<Integer>>    INT_LIST_CODEC        = collectionCodec(ArrayList::new, INT_CODEC);
    public static final Codec<List<Long>>       LONG_LIST_CODEC       = collectionCodec(ArrayList::new, LONG_CODEC);
    public static final Codec<List<Float>>      FLOAT_LIST_CODEC      = collectionCodec(ArrayList::new, FLOAT_CODEC);
    public static final Codec<List<Double>>     DOUBLE_LIST_CODEC     = collectionCodec(ArrayList::new, DOUBLE_CODEC);
    public static final Codec<List<String>>     STRING_LIST_CODEC     = collectionCodec(ArrayList::new, STRING_CODEC);

    public static final Codec<Dictionary> VALUES_CODEC = new ValuesCodec();

    /**
     * Unlike STRING_SET_CODEC this set is length-prefixed, which lets the class-info codec read
     * more fields after the parents.
     */
    public static final Codec<Collection<String>> STRING_HASHSET_CODEC = collectionCodec(HashSet::new, STRING_CODEC);

    /**
     * Field order is checksum, refcount, packed modifiers, outer class, parents, methods,
     * dictionary, and read and write must keep it identical. It uses MAP_CODEC, declared further
     * down, only inside its methods, by which time class initialisation has assigned it.
     */
    public static final Codec<ClassInfo> CLASS_INFO_CODEC = new Codec<ClassInfo>() {
        @Override
        public ClassInfo read(ByteSource source) {
            ClassInfo.Builder builder = new ClassInfo.Builder();
            long checksum = source.readLong();
            builder.setChecksum(checksum);
            int refcount = source.readInt();
            builder.setRefcount(refcount);
            // The int packs the access modifiers in the low 16 bits and four flags above them: bit
            // 16 public constructors, 17 package constructors, 18 in app classpath, 19 Spring
            // configuration. For modifiers 0x0001 with bits 18 and 16 set the stored value is
            // 0x50001, and masking with 0xFFFF restores 1.
            int modifiers = source.readInt();
            builder.setModifiers(modifiers & 0xFFFF);
            builder.setInAppClasspath((modifiers & (1 << 18)) != 0);
            builder.setHasPackageConstructors((modifiers & (1 << 17)) != 0);
            builder.setHasPublicConstructors((modifiers & (1 << 16)) != 0);
            builder.setSpringConfiguration((modifiers & (1 << 19)) != 0);
            builder.setOuterClass(STRING_CODEC.read(source));
            builder.setParents(STRING_HASHSET_CODEC.read(source));
            builder.setMethods(MAP_CODEC.read(source));
            builder.setDictionary(VALUES_CODEC.read(source));
            return builder.build();
        }

        @Override
        public void write(ClassInfo classInfo, ByteSink sink) {
            sink.writeLong(classInfo.checksum);
            sink.writeInt(classInfo.refcount);
            // The flags are ORed onto the unmasked modifiers, so the scheme depends on modifiers
            // staying within the low 16 bits.
            int mode = classInfo.modifiers;
            if (classInfo.inAppClasspath) {
                mode |= 1 << 18;
            }
            if (classInfo.hasPackageConstructors) {
                mode |= 1 << 17;
            }
            if (classInfo.hasPublicConstructors) {
                mode |= 1 << 16;
            }
            if (classInfo.springConfiguration) {
                mode |= 1 << 19;
            }
            sink.writeInt(mode);
            STRING_CODEC.write(classInfo.outerClass, sink);
            STRING_HASHSET_CODEC.write(classInfo.parents, sink);
            MAP_CODEC.write(classInfo.methods, sink);
            VALUES_CODEC.write(classInfo.dictionary, sink);
        }
    };

    /**
     * Layout: permissions int, observer flag byte with only bit 0 read back, testability ordinal
     * byte, then factory, getter and setter targets as optional strings, each absent value written
     * as a -1 length.
     */
    private static Codec<MethodInfo2> METHOD_INFO_CODEC = new Codec<MethodInfo2>() {
        @Override
        public MethodInfo2 read(ByteSource source) {
            MethodInfo2.Builder info = new MethodInfo2.Builder();
            info.setPermissions(source.readInt());
            info.setObserver((source.readByte() & 1) != 0);
            // A new enum codec is built on every call, and an unknown ordinal gives a null
            // testability.
            IndexCursor.TestabilityCode code = enumCodec(IndexCursor.TestabilityCode.class).read(source);
            info.setTestability(code);
            info.setFactoryFor(optionalCodec(STRING_CODEC).read(source));
            info.setGetterFor(optionalCodec(STRING_CODEC).read(source));
            info.setSetterFor(optionalCodec(STRING_CODEC).read(source));
            return info.build();
        }

        @Override
        public void write(MethodInfo2 info, ByteSink sink) {
            sink.writeInt(info.permissions);
            sink.writeByte((byte) (info.observer ? 1 : 0));
            enumCodec(IndexCursor.TestabilityCode.class).write(info.testability, sink);
            optionalCodec(STRING_CODEC).write(info.factoryFor, sink);
            optionalCodec(STRING_CODEC).write(info.getterFor, sink);
            optionalCodec(STRING_CODEC).write(info.setterFor, sink);
        }
    };

    /**
     * The fields copy METHOD_SIGNATURE_CODEC and METHOD_INFO_CODEC when this codec is constructed,
     * which works because both static fields are declared and initialised earlier; moving this
     * declaration above them would capture null.
     */
    public static final Codec<Map<MethodSignature, MethodInfo2>> MAP_CODEC = new Codec<Map<MethodSignature, MethodInfo2>>() {
        private final Supplier<Map<MethodSignature, MethodInfo2>> supplier = HashMap::new;
        private final Codec<MethodSignature> signatureCodec = METHOD_SIGNATURE_CODEC;
        private final Codec<MethodInfo2> methodInfoCodec = METHOD_INFO_CODEC;

        @Override
        public Map<MethodSignature, MethodInfo2> read(ByteSource source) {
            // Count -1 marks a null map; each entry is a signature followed directly by its method
            // info, with no separator.
            int size = source.readInt();
            if (size < 0) {
                return null;
            }
            Map<MethodSignature, MethodInfo2> map = supplier.get();
            for (int i = 0; i < size; i++) {
                MethodSignature signature = signatureCodec.read(source);
                MethodInfo2 info = methodInfoCodec.read(source);
                // A repeated signature in the stream overwrites the earlier entry, so the result
                // can hold fewer than size entries.
                map.put(signature, info);
            }
            return map;
        }

        @Override
        public void write(Map<MethodSignature, MethodInfo2> map, ByteSink sink) {
            if (map == null) {
                sink.writeInt(-1);
                return;
            }
            sink.writeInt(map.size());
            map.forEach( (signature, info) -> {
                signatureCodec.write(signature, sink);
                methodInfoCodec.write(info, sink);
            });
        }
    };

    /**
     * The checksum comes first because the set is eager and consumes the rest of the value source.
     */
    public static final Codec<FileEntry> FILE_ENTRY_CODEC = new Codec<FileEntry>() {
        @Override
        public FileEntry read(ByteSource source) {
            long checksum = source.readLong();
            Set<String> classNames = STRING_SET_CODEC.read(source);
            return new FileEntry(checksum, classNames);
        }

        @Override
        public void write(FileEntry entry, ByteSink sink) {
            sink.writeLong(entry.checksum);
            STRING_SET_CODEC.write(entry.classNames, sink);
        }
    };

    /**
     * Decodes the key, then decodes the value with the codec that matches its kind and discards
     * the result; the callback runs only for local-data records, after the class info has been
     * fully read. Administrative records are told apart by key name, and names other than the
     * three listed leave the value unread.
     */
    static void handleRecord(Callback callback, ByteSource keySource, ByteSource valueSource) {
        StoreKey key = KEY_CODEC.read(keySource);
        switch (key.kind) {
            case KEY_ADMINISTRATIVE: {
                switch (key.name) {
                    case "dubious": {
                        Collection<String> dubious = STRING_COLLECTION_CODEC.read(valueSource);
                        break;
                    }
                    case "version": {
                        // The version value is a bare int, not wrapped in any codec.
                        int fileFormatVersion = valueSource.readInt();
                        break;
                    }
                    case "springConfigurations": {
                        Collection<String> springConfigurations = STRING_COLLECTION_CODEC.read(valueSource);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case KEY_CHILD_DATA: {
                Collection<String> children = STRING_COLLECTION_CODEC.read(valueSource);
                break;
            }
            case KEY_FILE_CONTENTS: {
                FileEntry entry = FILE_ENTRY_CODEC.read(valueSource);
                break;
            }
            case KEY_LOCAL_DATA: {
                ClassInfo classInfo = CLASS_INFO_CODEC.read(valueSource);
                callback.run();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns false without touching the value source for any kind other than file contents;
     * otherwise it decodes the entry, passes the key name and entry to the visitor, and returns
     * true.
     */
    static boolean handleFileContents(FileContentsVisitor callback, ByteSource keySource, ByteSource valueSource) {
        StoreKey key = KEY_CODEC.read(keySource);
        if (key.kind != KeyKind.KEY_FILE_CONTENTS) {
            return false;
        }
        FileEntry entry = FILE_ENTRY_CODEC.read(valueSource);
        callback.visitFileContents(key.name, entry);
        return true;
    }

    private Codecs() {
    }
}
