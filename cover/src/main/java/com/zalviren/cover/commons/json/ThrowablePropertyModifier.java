/*
 * Adjusts how Jackson serializes beans. For Throwable types it drops getter-based properties
 * outside a short preferred list. For every bean it sorts properties so the preferred names come
 * first in list order, then all others alphabetically. Jackson calls changeProperties before
 * orderProperties while building a bean serializer, and both read the same preferredOrder list.
 */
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
 * Drops an exception object's getter properties except the preferred ones.
 * Also applies ordering to serialized properties
 */
final class ThrowablePropertyModifier extends BeanSerializerModifier {
    /**
     * These are the names kept on exceptions and also the sort order at the head of every bean; a
     * name's index is its rank.
     */
    private static final List<String> preferredOrder = Collections.unmodifiableList(Arrays.asList(
            "__type",
            "stackTrace",
            "serializableCause",
            "baseMessage"
    ));

    @Override
    public List<BeanPropertyWriter> changeProperties(
            final SerializationConfig config,
            final BeanDescription beanDesc,
            List<BeanPropertyWriter> beanProperties) {
        final Class<?> beanClass = beanDesc.getBeanClass();
        // Only exceptions are filtered; other beans keep all their properties.
        if (Throwable.class.isAssignableFrom(beanClass)) {
            beanProperties = beanProperties.stream()
                    .filter(this::isPropertyKept)
                    .collect(Collectors.toList());
        }
        return beanProperties;
    }

    @Override
    public List<BeanPropertyWriter> orderProperties(
            final SerializationConfig config,
            final BeanDescription beanDesc,
            final List<BeanPropertyWriter> beanProperties) {
        // Sorts the list in place; for example, properties "b", "a", "stackTrace" become
        // "stackTrace", "a", "b".
        beanProperties.sort(Comparator.comparing(BeanPropertyWriter::getName, this::compareProperties));
        return beanProperties;
    }

    /**
     * Two preferred names compare by their list position, so "stackTrace" (1) sorts before
     * "baseMessage" (3). A preferred name sorts before any other name, and two other names
     * compare alphabetically.
     */
    private int compareProperties(String p1, String p2) {
        if (preferredOrder.contains(p1) && preferredOrder.contains(p2)) {
            return preferredOrder.indexOf(p1) - preferredOrder.indexOf(p2);
        } else if (preferredOrder.contains(p1)) {
            return -1;
        } else if (preferredOrder.contains(p2)) {
            return 1;
        } else {
            return p1.compareTo(p2);
        }
    }

    private boolean isPropertyKept(final BeanPropertyWriter beanPropertyWriter) {
        // Field-backed properties always stay, while getter-backed ones must be in the preferred
        // list, so a "message" property from getMessage is dropped.
        if (beanPropertyWriter.getMember() instanceof AnnotatedMethod) {
            return preferredOrder.contains(beanPropertyWriter.getName());
        }
        return true;
    }
}
