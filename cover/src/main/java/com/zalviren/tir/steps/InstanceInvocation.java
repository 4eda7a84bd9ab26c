package com.zalviren.tir.steps;

import com.zalviren.tir.steps.model.Step;

import java.util.List;

/** A call of an instance method. */
public interface InstanceInvocation {

  <S> List<S> getArguments();
}
