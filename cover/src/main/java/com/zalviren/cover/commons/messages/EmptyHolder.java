package com.zalviren.cover.commons.messages;

/**
 * Empty object exposed to the message templates as {@code format}.
 */
public final class EmptyHolder {

}
