/*
 * Sets up Jackson default typing so that Message and its subtypes carry their class name in a
 * "__type" property, with the given validator deciding which named classes may be created.
 */
package com.zalviren.cover.buildsystem.serialization;

import com.zalviren.cover.buildsystem.model.Message;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;

class MessageTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder
{
    public MessageTypeResolverBuilder(PolymorphicTypeValidator ptv)
    {
        super(ObjectMapper.DefaultTyping.EVERYTHING, ptv);
        init(JsonTypeInfo.Id.CLASS, null);
        inclusion(JsonTypeInfo.As.PROPERTY);
        typeProperty("__type");
    }

    @Override
    public boolean useForType(JavaType javaType) {
        // This narrows EVERYTHING, so types outside the Message hierarchy carry no type id.
        return javaType.isTypeOrSubTypeOf(Message.class);
    }
}
