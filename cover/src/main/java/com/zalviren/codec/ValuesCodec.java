/*
 * Encodes a Dictionary as eight length-prefixed lists in a fixed type order: byte, short, char,
 * int, long, float, double, string. Reading decodes all eight in that order, then drops the types
 * whose list came back null, so a type written as absent is missing from the rebuilt dictionary
 * rather than mapped to null.
 */
package com.zalviren.codec;

import com.zalviren.indexer.Dictionary;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static com.zalviren.codec.Codecs.BYTE_LIST_CODEC;
import static com.zalviren.codec.Codecs.CHAR_LIST_CODEC;
import static com.zalviren.codec.Codecs.DOUBLE_LIST_CODEC;
import static com.zalviren.codec.Codecs.FLOAT_LIST_CODEC;
import static com.zalviren.codec.Codecs.INT_LIST_CODEC;
import static com.zalviren.codec.Codecs.LONG_LIST_CODEC;
import static com.zalviren.codec.Codecs.SHORT_LIST_CODEC;
import static com.zalviren.codec.Codecs.STRING_LIST_CODEC;

final class ValuesCodec implements Codec<Dictionary> {

    ValuesCodec() {
        // The assertion ties the codec to exactly eight dictionary types; adding a type means
        // adding a list to both read and write in the same position.
        assert Dictionary.Type.values().length == 8;
    }

    @Override
    public Dictionary read(ByteSource source) {
        Map<Dictionary.Type, List<?>> map = new EnumMap<>(Dictionary.Type.class);
        map.put(Dictionary.Type.BYTE,   BYTE_LIST_CODEC.read(source));
        map.put(Dictionary.Type.SHORT,  SHORT_LIST_CODEC.read(source));
        map.put(Dictionary.Type.CHAR,   CHAR_LIST_CODEC.read(source));
        map.put(Dictionary.Type.INT,    INT_LIST_CODEC.read(source));
        map.put(Dictionary.Type.LONG,   LONG_LIST_CODEC.read(source));
        map.put(Dictionary.Type.FLOAT,  FLOAT_LIST_CODEC.read(source));
        map.put(Dictionary.Type.DOUBLE, DOUBLE_LIST_CODEC.read(source));
        map.put(Dictionary.Type.STRING, STRING_LIST_CODEC.read(source));
        map.entrySet().removeIf((entry) -> entry.getValue() == null);
        return new Dictionary(map);
    }

    @Override
    public void write(Dictionary dictionary, ByteSink sink) {
        // A null list from the dictionary is written as count -1 by the list codec, which read
        // turns back into an absent type.
        BYTE_LIST_CODEC.write(dictionary.get(byte.class),     sink);
        SHORT_LIST_CODEC.write(dictionary.get(short.class),   sink);
        CHAR_LIST_CODEC.write(dictionary.get(char.class),     sink);
        INT_LIST_CODEC.write(dictionary.get(int.class),       sink);
        LONG_LIST_CODEC.write(dictionary.get(long.class),     sink);
        FLOAT_LIST_CODEC.write(dictionary.get(float.class),   sink);
        DOUBLE_LIST_CODEC.write(dictionary.get(double.class), sink);
        STRING_LIST_CODEC.write(dictionary.get(String.class), sink);
    }
}
