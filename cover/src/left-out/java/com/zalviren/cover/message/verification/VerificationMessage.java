package com.zalviren.cover.message.verification;

import com.zalviren.cover.message.BaseMessage;

/** Messages used in the verification phase. */
public abstract class VerificationMessage extends BaseMessage {}
