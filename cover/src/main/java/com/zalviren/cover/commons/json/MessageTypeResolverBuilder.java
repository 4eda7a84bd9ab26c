package com.zalviren.cover.commons.json;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;

/**
 * {@link com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder} which will only type
 * {@link BaseMessage} subtypes.
 *
 */
class MessageTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {
    /**
     * Constructor for creating instances
     *
     *
     * @param ptv validator for subtypes to make sure there are no security
     *        implications of using subtypes.
     */
    public MessageTypeResolverBuilder(PolymorphicTypeValidator ptv) {
        // EVERYTHING is narrowed by useForType, so only BaseMessage types carry a type id.
        super(ObjectMapper.DefaultTyping.EVERYTHING, ptv);
        // The type id is the fully qualified class name, written as a "__type" property inside the
        // object.
        init(JsonTypeInfo.Id.CLASS, null);
        inclusion(JsonTypeInfo.As.PROPERTY);
        typeProperty("__type");
    }

    @Override
    public boolean useForType(JavaType javaType) {
        return javaType.isTypeOrSubTypeOf(BaseMessage.class);
    }
}
