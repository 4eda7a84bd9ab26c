package com.zalviren.cover.spring.mvc;

import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/** The names of a controller and its handler method, as the messages to the user show them. */
public final class ControllerNames {

  private ControllerNames() {
  }

  /** The fully qualified name of the controller class. */
  public static List<String> className(final Class<?> controller) {
    return Collections.singletonList(controller.getName());
  }

  /** The name of the handler method; none when the method is not known. */
  public static List<String> methodName(@Nullable final ExecutableInvocation method) {
    return method == null
        ? Collections.emptyList()
        : Collections.singletonList(method.getExecutable().getName());
  }
}
