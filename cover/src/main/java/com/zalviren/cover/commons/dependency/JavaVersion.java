/*
 * Parses Java version strings into major, minor and security numbers and compares them, and holds
 * the supported minimums and banned releases as constants. parse takes the first version-shaped
 * run of digits from the text, rewrites legacy 1.x forms, and keeps the matched text for toString
 * and JSON. Missing minor or security parts are stored as -1, and every comparison funnels into
 * isLessThanOrEqualTo, which treats those parts as wildcards. Equality and hashing ignore the
 * stored text.
 */
package com.zalviren.cover.commons.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class JavaVersion {
    /**
     * Static fields initialise in declaration order, so this pattern must stay above the constants
     * that call parse. The optional dot before the security group lets 11.0.17 fill all three
     * parts, while a bare 17 leaves minor and security unset.
     */
    private static final Pattern JAVA_VERSION = Pattern.compile("(?<major>\\d+)(?:\\.(?<minor>\\d+))?(?:\\.?(?<security>\\d+))?(?:_(?<update>\\d+))?");
    /**
     * Keyed by major version, giving keys 8, 11, 17 and 21; toMap throws if two entries share a
     * major.
     */
    public static final Map<Integer, JavaVersion> MIN_SUPPORTED_VERSIONS =
            Stream.of("1.8.0_351", "11.0.17", "17.0.5", "21.0.1")
            .map(JavaVersion::parse)
            .collect(Collectors.toMap(v -> v.getDeFactoMajorVersion(), v -> v));
    public static final int MIN_SUPPORTED_MAJOR_JAVA_VERSION = 8;
    /**
     * Membership goes through equals, so any string that parses to 11, 0, 7 matches, whatever text
     * surrounds it.
     */
    public static final Set<JavaVersion> BANNED_VERSIONS = Collections.singleton(parse("11.0.7"));

    private final Integer majorVersion;
    private final int minorVersion;
    private final int securityVersion;
    private final String stringRepresentation;

    private JavaVersion(String majorVersion, @Nullable String minorVersion, @Nullable String securityVersion, String stringRepresentation) {
        this.majorVersion = Integer.parseInt(majorVersion);
        this.minorVersion = safelyParseInt(minorVersion);
        this.securityVersion = safelyParseInt(securityVersion);
        this.stringRepresentation = stringRepresentation;
    }


    public static JavaVersion parseString(String version) {
        return parse(version);
    }

    public int getDeFactoMajorVersion() {
        return majorVersion;
    }

    public int getMajorVersion() {
        return getDeFactoMajorVersion();
    }

    public int majorVersion() {
        return getDeFactoMajorVersion();
    }

    public int getMajor() {
        return getDeFactoMajorVersion();
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getSecurityVersion() {
        return securityVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JavaVersion that = (JavaVersion) o;
        return Objects.equals(majorVersion, that.majorVersion) && Objects.equals(minorVersion, that.minorVersion) && Objects.equals(securityVersion, that.securityVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(majorVersion, minorVersion, securityVersion);
    }

    @Override
    @JsonValue
    public String toString() {
        return stringRepresentation;
    }

    /**
     * @return {@code true} if this JavaVersion is less than equal to another JavaVersion.
     */
    public boolean isLessThanOrEqualTo(JavaVersion other) {
        // A missing minor makes versions equal by major alone, so 17 and 17.0.5 are each less than
        // or equal to the other.
        if (minorVersion == -1 || other.minorVersion == -1) {
            // if either of the versions do not specify a minor version, only compare the major versions
            return this.majorVersion <= other.majorVersion;
        }

        // intValue is needed because != on two Integer objects compares references.
        if (this.majorVersion.intValue() != other.majorVersion.intValue()) {
            return this.majorVersion < other.majorVersion;
        }
        if (this.minorVersion != other.minorVersion) {
            return this.minorVersion < other.minorVersion;
        }

        if (this.securityVersion == -1 || other.securityVersion == -1) {
            // if either of the versions do not specify a security version, only compare the version up to the minor version
            return true;
        }

        // E.g. 11.0.17 against 11.0.7: majors and minors tie, then 17 <= 7 gives false.
        return this.securityVersion <= other.securityVersion;
    }

    public boolean isGreaterThanOrEqualTo(JavaVersion other) {
        return other.isLessThanOrEqualTo(this);
    }

    public boolean isLessThan(JavaVersion other) {
        // Defined as the negation of other <= this, so it inherits the wildcards: a bare major is
        // never less than a full version with the same major.
        return !isGreaterThanOrEqualTo(other);
    }

    public boolean isInclusiveBetween(String minimum, String maximum) {
        JavaVersion min = JavaVersion.parseString(minimum);
        JavaVersion max = JavaVersion.parseString(maximum);

        // Both bounds are parsed on each call, an unparseable bound throws, and both ends are
        // inclusive.
        return isGreaterThanOrEqualTo(min) && isLessThanOrEqualTo(max);
    }


    public boolean isBetween(String minimum, String maximum) {
        return isInclusiveBetween(minimum, maximum);
    }

    @JsonCreator
    private static JavaVersion parse(String version) {
        Matcher matcher = JAVA_VERSION.matcher(version);
        if (matcher.find()) {
            String majorVersion = matcher.group("major");
            String minorVersion = matcher.group("minor");
            String securityVersion = matcher.group("security");
            // E.g. 1.8.0_351 matches major 1, minor 8, security 0 and update 351; security 0 with
            // a positive update then makes security 351.
            String updateVersion = matcher.group("update");

            // handle old version strings like 1.8.0_272, in this case, securityVersion is 0 and updateVersion > 0
            if (securityVersion != null && Integer.parseInt(securityVersion) == 0
                    && updateVersion != null && Integer.parseInt(updateVersion) > 0) {
                // consider the update version as the security version
                securityVersion = updateVersion;
            }
            // If our version starts with a 1, shift our fields across
            if (majorVersion.equals("1") && minorVersion != null) {
                // Continuing that example, the shift gives major 8, minor 351, security 0, while
                // 11.0.17 skips this branch.
                majorVersion = minorVersion;
                minorVersion = securityVersion;
                securityVersion = "0";
            }
            return new JavaVersion(majorVersion, minorVersion, securityVersion, matcher.group());
        }
        // Reached only when the text has no digit at all, since one digit satisfies the pattern.
        throw new RuntimeException("Unable to parse Java version string: "+version);
    }

    private static int safelyParseInt(@Nullable String minorVersion) {
        // Null and empty both map to -1, the marker the comparisons read as unspecified.
        return StringUtils.isEmpty(minorVersion) ? -1 : Integer.parseInt(minorVersion);
    }
}
