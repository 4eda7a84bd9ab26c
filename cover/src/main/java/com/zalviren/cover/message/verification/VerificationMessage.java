package com.zalviren.cover.message.verification;

import com.zalviren.cover.message.BaseMessage;

/**
 * The base class for all the messages which is related to the verification
 * stage.
 */
public abstract class VerificationMessage extends BaseMessage {

}
