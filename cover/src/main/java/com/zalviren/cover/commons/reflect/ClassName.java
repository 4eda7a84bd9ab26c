package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.reflect.typename.TypeName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

/**
 * A name is stored as a package, its own name and an optional enclosing chain. For example,
 * java.util.Map.Entry is package "java.util", name "Entry", enclosing Map. The dotted, '$' and
 * descriptor forms are all derived from that chain.
 */
public class ClassName extends TypeName {
    /**
     * Separator between an enclosing class and its nested class in binary names.
     */
    public static final char INNER_CLASS_SEP = '$';

    /**
     * The package name for the default package
     */
    public static final String DEFAULT_PACKAGE = "";

    /**
     * The enclosing class if this class is contained by another class. This is needed
     * to support nested classes such as {@code Map.Entry}.
     */
    @Nullable
    private ClassName enclosingClassName;

    /**
     * @param packageName Package name for the top level class.
     * @param className The fully qualified outermost class name without package name.
     */
    public ClassName(String packageName, String className) {
        // Top-level class, so the enclosing name stays null.
        super(packageName, className);
    }

    /**
     * @param packageName Package name for the top level class.
     * @param enclosingClassName The next level in class name, or null if no nested names
     * @param className The class name within the enclosing class.
     */
    @JsonCreator
    public ClassName(@JsonProperty("packageName") String packageName,
        @JsonProperty("enclosingClassName") @Nullable ClassName enclosingClassName,
        @JsonProperty("className") String className) {
        // The qualified name of a nested class takes its package from the outermost class only,
        // but equals also compares this package.
        super(packageName, className);
        this.enclosingClassName = enclosingClassName;
    }

    @Override
    @JsonIgnore
    public boolean isArray() {
        return false;
    }

    @Override
    @JsonIgnore
    public boolean isPrimitive() {
        return false;
    }

    public String getClassName() {
        return getTypeName();
    }

    @JsonIgnore
    public String getQualifiedClassName() {
        // Dotted form, e.g. "java.util.Map.Entry". In the default package there is no leading dot,
        // e.g. "Foo".
        if (enclosingClassName == null) {
            if (DEFAULT_PACKAGE.equals(getPackageName())) {
                return getTypeName();
            }
            return getPackageName() + "." + getClassName();
        } else {
            return enclosingClassName.getQualifiedClassName() + "." + getClassName();
        }
    }

    @Override
    @JsonIgnore
    public String getTypeName() {
        return super.getTypeName();
    }

    @JsonIgnore
    public String getSimpleClassName() {
        // Enclosing names joined by dots without the package, e.g. "Map.Entry".
        if (enclosingClassName == null) {
            return getTypeName();
        } else {
            return enclosingClassName.getSimpleTypeName() + "." + getClassName();
        }
    }

    @JsonIgnore
    public String getSimpleTypeName() {
        return getSimpleClassName();
    }

    @JsonIgnore
    public String getBinaryClassName() {
        // Like the qualified name, but nested levels are joined with '$', the form Class.forName
        // expects, e.g. "java.util.Map$Entry".
        if (enclosingClassName == null) {
            if (DEFAULT_PACKAGE.equals(getPackageName())) {
                return getClassName();
            }
            return getPackageName() + "." + getClassName();
        } else {
            return enclosingClassName.getBinaryClassName() + INNER_CLASS_SEP + getClassName();
        }
    }

    @JsonIgnore
    public String getBinarySimpleClassName() {
        // e.g. "Map$Entry".
        if (enclosingClassName == null) {
            return getClassName();
        } else {
            return enclosingClassName.getBinarySimpleClassName() + INNER_CLASS_SEP + getClassName();
        }
    }

    /**
     * @return The name of the class of which this is a member, or null if it is no member class
     */
    @Nullable
    public ClassName getEnclosingClassName() {
        return enclosingClassName;
    }

    @JsonIgnore
    public ClassName getOutermostClassName() {
        ClassName currentClassName = this;
        // Walks up to the top-level class. Returns this when the class is not nested.
        while (currentClassName.getEnclosingClassName() != null) {
            currentClassName = currentClassName.getEnclosingClassName();
        }
        return currentClassName;
    }

    @JsonIgnore
    public String getRawName() {
        return Utils.toRawName(getQualifiedClassName());
    }

    /**
     * @param aClass The class for which to create the {@link ClassName}
     * @return {@link ClassName} for the specified class
     */
    public static ClassName ofClass(Class<?> aClass) {
        // getSimpleName gives only the innermost name, so the enclosing chain is rebuilt by
        // recursing on getEnclosingClass.
        final ClassName className = new ClassName(Utils.getPackageName(aClass), aClass.getSimpleName());
        final Class<?> enclosingClass = aClass.getEnclosingClass();
        if (enclosingClass != null) {
            className.enclosingClassName = ofClass(enclosingClass);
        }
        return className;
    }

    /** Same as {@link #ofClass(Class)}. */
    public static ClassName of(Class<?> aClass) {
        return ofClass(aClass);
    }

    /** Same as {@link #ofString(String)}. */
    public static ClassName of(String className) {
        return ofString(className);
    }

    /** The top-level class of the given name in the given package. */
    public static ClassName of(String packageName, String className) {
        return new ClassName(packageName, className);
    }

    /**
     * @param innerClassName an inner class of the given class
     * @return The {@link ClassName} representing an inner class of the given class.
     */
    public ClassName innerClass(String innerClassName) {
        // The inner class shares this class's package.
        ClassName result = new ClassName(getPackageName(), innerClassName);
        result.enclosingClassName = this;
        return result;
    }

    @Override
    public int hashCode() {
        // Matches equals: both cover the package, the own name and the whole enclosing chain,
        // recursively.
        return Objects.hash(getPackageName(), getClassName(), enclosingClassName);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (this == other) return true;
        // Requires an exact class match, so a subclass instance never equals a ClassName.
        if (getClass() != other.getClass()) return false;
        ClassName otherClassName = (ClassName) other;
        final boolean enclosingClassesEqual =
            enclosingClassName == null ? otherClassName.enclosingClassName == null
                : enclosingClassName.equals(otherClassName.enclosingClassName);
        return (this.getClassName().equals(otherClassName.getClassName())) &&
            (this.getPackageName().equals(otherClassName.getPackageName())) &&
            enclosingClassesEqual;
    }

    @Override
    public String toString() {
        // Uses the binary form, so nested classes print with '$'.
        return getBinaryClassName();
    }

    @SuppressWarnings("unchecked")
    public Object toJSON() {
        JSONObject classNameJson = new JSONObject();
        classNameJson.put("packageName", getPackageName());
        // The key is omitted for top-level classes, and fromJSON reads its absence as top-level.
        if (enclosingClassName != null) {
            classNameJson.put("enclosingClassName", enclosingClassName.toJSON());
        }
        classNameJson.put("className", getClassName());
        return classNameJson;
    }

    /**
     * Returns null for anything that is not a JSONObject. The asserts run only with -ea; without
     * it, missing keys are not checked here.
     */
    public static ClassName fromJSON(Object value) {
        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            assert jsonObject.containsKey("packageName") : "Should have package name in JSON";
            assert jsonObject.containsKey("className") : "Should have class name in JSON";
            if (jsonObject.containsKey("enclosingClassName")) {
                return new ClassName((String) jsonObject.get("packageName"),
                    fromJSON(jsonObject.get("enclosingClassName")),
                    (String) jsonObject.get("className"));
            } else {
                return new ClassName((String) jsonObject.get("packageName"),
                    (String) jsonObject.get("className"));
            }
        }
        return null;
    }

    @Override
    @JsonIgnore
    public String getTypeDescriptor() {
        if (enclosingClassName == null) {
            return "L" + Utils.toRawName(getQualifiedClassName()) + ';';
        } else {
            String enclosingDescriptor = enclosingClassName.getTypeDescriptor();
            // For a nested class, the enclosing descriptor's final ';' is dropped and "$Name;"
            // appended, e.g. "Ljava/util/Map;" becomes "Ljava/util/Map$Entry;".
            final int lastSemicolon = enclosingDescriptor.lastIndexOf(';');
            assert lastSemicolon == enclosingDescriptor.length() - 1
                : "type descriptor of enclosing class should end with semicolon";
            return enclosingDescriptor.substring(0, lastSemicolon) + INNER_CLASS_SEP + getClassName() + ';';
        }
    }

    /**
     * Creates a {@link ClassName} object from a type descriptor of the form
     * {@code Ljava/lang/Object;} or {@code Ljava/util/Map$Entry;}.
     *
     * Note that {@link ClassName}s cannot describe primitive types, array types nor type variables.
     *
     * @param descriptor A type descriptor
     * @return The parsed {@link ClassName}
     * @throws IllegalArgumentException if the {@code descriptor} is not a basic class descriptor
     */
    public static ClassName ofDescriptor(String descriptor) throws IllegalArgumentException {
        // A length above 2 rejects the bare "L;".
        if (descriptor.startsWith("L") && descriptor.endsWith(";") && descriptor.length() > 2) {
            // Handle inner class name
            final int lastInnerClassSeparator = descriptor.lastIndexOf(INNER_CLASS_SEP);
            if (lastInnerClassSeparator == -1) {
                final int lastSlash = descriptor.lastIndexOf('/');
                // With no slash the class is in the default package. For "LFoo;" lastSlash is -1,
                // so the package substring is (1, 1) and the name starts at index 1.
                final int endOfPackageSpecifier = Math.max(1, lastSlash);
                // For "Ljava/util/Map;" this turns "java/util" into "java.util", and the name
                // becomes "Map".
                final String packageName = Utils.toBinaryName(descriptor.substring(1, endOfPackageSpecifier));
                final int startOfClassName = lastSlash == -1 ? endOfPackageSpecifier : endOfPackageSpecifier + 1;
                final String className = descriptor.substring(startOfClassName, descriptor.length() - 1);
                return new ClassName(packageName, className);
            } else {
                final ClassName enclosing =
                    ofDescriptor(descriptor.substring(0, lastInnerClassSeparator) + ";");
                final String className = descriptor.substring(lastInnerClassSeparator + 1, descriptor.length() - 1);
                // The nested class reuses the package parsed for the outermost class.
                return new ClassName(enclosing.getPackageName(), enclosing, className);
            }
        }

        throw new IllegalArgumentException("Invalid descriptor format: " + descriptor);
    }

    /**
     * Parse the given {@code className} into a {@link ClassName} object
     * @param className The name of a class, potentially with package names
     * @return The parsed {@link ClassName}
     * @throws IllegalArgumentException if {@code className} is not a valid class name
     */
    public static ClassName ofString(String className) {
        // Goes through the descriptor form so that both entry points share one parser. Any '$' in
        // className therefore marks nesting.
        return ofDescriptor("L" + Utils.toRawName(className) + ";");
    }
}
