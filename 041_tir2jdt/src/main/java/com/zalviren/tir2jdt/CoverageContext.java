package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.context.BaseContext;

/**
 * Joins the base context and the change-set sink, so one object serves where both are needed.
 */
public interface CoverageContext extends BaseContext, ChangeSetSink {}
