package com.zalviren.cover.commons.json;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Message subclasses are serialized as Beans. This is a bit tricky for properties inherited from
 * {@link java.lang.Throwable}.
 */
class MessageAsBeanSerializerModifier extends BeanSerializerModifier {
    /**
     * The order here is also the output order of these names; for Throwable types, getter-backed
     * properties outside this list are dropped.
     */
    private static final List<String> PROPERTIES_TO_KEEP = Collections.unmodifiableList(
            Arrays.asList("__type", "stackTrace", "serializableCause", "baseMessage"));


    @Override
    public List<BeanPropertyWriter> changeProperties(SerializationConfig config,
                    BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
        // Only Throwable types are filtered; other beans keep every property.
        if (Throwable.class.isAssignableFrom(beanDesc.getBeanClass())) {
            beanProperties = beanProperties.stream().filter(this::keepBeanProperty)
                            .collect(Collectors.toList());
        }
        return beanProperties;
    }

    @Override
    public List<BeanPropertyWriter> orderProperties(SerializationConfig config,
                    BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
        beanProperties.sort(Comparator.comparing(BeanPropertyWriter::getName, this::propOrder));
        return beanProperties;
    }

    /**
     * Two listed names compare by list position, a listed name precedes an unlisted one, and two
     * unlisted names compare alphabetically. E.g.
     * serializableCause (2) minus baseMessage (3) gives -1, so it comes first despite "b" < "s".
     */
    private int propOrder(final String left, final String right) {
        if (PROPERTIES_TO_KEEP.contains(left) && PROPERTIES_TO_KEEP.contains(right)) {
            // properties to keep are ordered as listed in PROPERTIES_TO_KEEP
            return PROPERTIES_TO_KEEP.indexOf(left) - PROPERTIES_TO_KEEP.indexOf(right);
        }
        if (PROPERTIES_TO_KEEP.contains(left) != PROPERTIES_TO_KEEP.contains(right)) {
            return PROPERTIES_TO_KEEP.contains(left) ? -1 : 1;
        }
        return left.compareTo(right);
    }

    /**
     * Field-backed properties are always kept; getter-backed ones only when named in
     * PROPERTIES_TO_KEEP.
     */
    private boolean keepBeanProperty(final BeanPropertyWriter beanPropertyWriter) {
        if (beanPropertyWriter.getMember() instanceof AnnotatedMethod) {
            return PROPERTIES_TO_KEEP.contains(beanPropertyWriter.getName());
        } else {
            return true;
        }
    }
}
