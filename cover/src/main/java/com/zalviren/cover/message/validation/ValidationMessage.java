package com.zalviren.cover.message.validation;

import com.zalviren.cover.message.BaseMessage;

/**
 * The base class for all the messages which is related to the validation
 * stage.
 */
public abstract class ValidationMessage extends BaseMessage {

}
