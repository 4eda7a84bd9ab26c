package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identify pairs of complementary methods that encode and decode some representation of a value.
 *
 * Pairing encoders with decoders is done primarily by method naming conventions, but also requires
 * complementary types.
 */
public final class RoundTripPairs {

  /**
   * Regex pattern for the name of an encoding method.
   */
  private static final Pattern encodePattern = Pattern.compile("en((?:code|crypt)(?:\\p{Upper}.*)?)");

  /**
   * Regex pattern for the name of a decoding method.
   */
  private static final Pattern decodePattern = Pattern.compile("de((?:code|crypt)(?:\\p{Upper}.*)?)");

  /**
   * Matches single-value en/de coders/decoders
   */
  public static boolean isRoundTripMethod(final MethodIdentifier method) {
    // A name qualifies only with a lowercase "en"/"de" prefix, then "code" or "crypt", then
    // nothing or an uppercase-led suffix, and exactly one argument. "encodeHex" qualifies;
    // "encoder" and "Encode" do not.
    return (encodePattern.matcher(method.methodName).matches()
        || decodePattern.matcher(method.methodName).matches())
        && Type.getMethodType(method.descriptor).getArgumentTypes().length == 1;
  }

  /**
   * Pair each encoder with the decoders that share its name suffix and have complementary types.
   *
   * @param methods The methods to pair up
   *
   * @return The mapping from each encoder to its matching decoders
   */
  @SuppressWarnings("CheckReturnValue")
  public static TypeDependencies pairRoundTrips(final List<MethodIdentifier> methods) {
    // Insertion-ordered maps and sets keep pairing output in input order, and a method listed
    // twice under one key is stored once.
    Multimap<RoundTripKey, MethodIdentifier> encoders =
        Multimaps.newMultimap(new LinkedHashMap<>(), LinkedHashSet::new);
    Multimap<RoundTripKey, MethodIdentifier> decoders =
        Multimaps.newMultimap(new LinkedHashMap<>(), LinkedHashSet::new);

    methods.forEach(
        method -> {
          // No name can start with both "en" and "de", so checking for an encoder first never
          // hides a decoder.
          RoundTripKey matchedEncoder = asEncoder(method);
          if (matchedEncoder != null) {
            encoders.put(matchedEncoder, method);
          } else {
            RoundTripKey matchedDecoder = asDecoder(method);
            if (matchedDecoder != null) {
              decoders.put(matchedDecoder, method);
            }
          }
        });

    Multimap<MethodIdentifier, MethodIdentifier> dependencies =
        Multimaps.newMultimap(new LinkedHashMap<>(), LinkedHashSet::new);
    // Multimap.get yields an empty collection for an unknown key, so an encoder with no matching
    // decoder gets no entry at all. The boolean from putAll is ignored.
    encoders.entries()
        .forEach(
            combo -> dependencies.putAll(
                combo.getValue(), decoders.get(combo.getKey())));

    return new TypeDependencies(dependencies);
  }

  /**
   * Returns the key of the given method if it is a single-argument decoder, otherwise {@code null}.
   */
  private static RoundTripKey asDecoder(final MethodIdentifier method) {
    Matcher decodeMatch = decodePattern.matcher(method.methodName);
    Type methodType = Type.getMethodType(method.descriptor);
    // The decoder key swaps return and argument types, so it equals the key of an encoder going
    // the other way. decodeHex(String) returning byte[] gets ("codeHex", byte[], String), the same
    // key as encodeHex(byte[]) returning String.
    return decodeMatch.matches() && (methodType.getArgumentTypes().length == 1)
        ? new RoundTripKey(decodeMatch.group(1), methodType.getReturnType(),
        methodType.getArgumentTypes()[0])
        : null;
  }

  /**
   * Returns the key of the given method if it is a single-argument encoder, otherwise {@code null}.
   */
  private static RoundTripKey asEncoder(final MethodIdentifier method) {
    Matcher encoderMatch = encodePattern.matcher(method.methodName);
    Type methodType = Type.getMethodType(method.descriptor);
    // The key keeps the group after "en": "encryptAes" gives "cryptAes", which only matches
    // "decryptAes".
    return (encoderMatch.matches() && (methodType.getArgumentTypes().length == 1))
        ? new RoundTripKey(encoderMatch.group(1), methodType.getArgumentTypes()[0],
        methodType.getReturnType())
        : null;
  }

  /**
   * Equal only when suffix, argument type and result type all match. Fields are assigned only in
   * the constructor, so the hash stays stable while stored as a map key.
   */
  static final class RoundTripKey {

    private String name;
    private Type argType;
    private Type resultType;

    public RoundTripKey(final String name, final Type argType, final Type resultType) {
      this.name = name;
      this.argType = argType;
      this.resultType = resultType;
    }

    @Override
    public final boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      // This also returns false for null.
      if (!(obj instanceof RoundTripKey)) {
        return false;
      }
      RoundTripKey that = (RoundTripKey) obj;
      return this.name.equals(that.name) &&
          this.argType.equals(that.argType) &&
          this.resultType.equals(that.resultType);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(name, argType, resultType);
    }
  }

}
