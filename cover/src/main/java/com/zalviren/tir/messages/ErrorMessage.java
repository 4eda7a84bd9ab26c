package com.zalviren.tir.messages;

import com.zalviren.cover.message.BaseMessage;

/** A message that tells why no test could be written: the test is replaced by its source. */
public abstract class ErrorMessage extends BaseMessage {
}
