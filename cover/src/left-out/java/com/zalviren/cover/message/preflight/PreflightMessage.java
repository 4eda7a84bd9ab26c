package com.zalviren.cover.message.preflight;

import com.zalviren.cover.message.BaseMessage;

/** Messages used in the preflight phase. */
public abstract class PreflightMessage extends BaseMessage {}
