package com.zalviren.cover.message.preflight;

import com.zalviren.cover.message.BaseMessage;

/**
 * Base of all possible messages emitted by running an arbitrary command as a preflight check.
 */
public abstract class PreflightMessage extends BaseMessage {
}
