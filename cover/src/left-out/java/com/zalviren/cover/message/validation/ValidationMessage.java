package com.zalviren.cover.message.validation;

import com.zalviren.cover.message.BaseMessage;

/** Messages used in validation. */
public abstract class ValidationMessage extends BaseMessage {}
