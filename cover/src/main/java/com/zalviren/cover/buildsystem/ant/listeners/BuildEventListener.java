/*
 * Reports Ant build, target and task lifecycle to the Java client as event messages written
 * through Utils.writeMessage. Each start callback sends a STARTED message, and each finish
 * callback sends SUCCESS or ERROR depending on whether the event carries an exception. Log
 * messages are not forwarded, and write errors passed to the callback are discarded.
 */
package com.zalviren.cover.buildsystem.ant.listeners;

import com.zalviren.cover.buildsystem.model.DefaultEventMessage;
import com.zalviren.cover.buildsystem.model.State;
import com.zalviren.cover.buildsystem.serialization.Utils;

import javax.annotation.Nonnull;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * Ant Build Listener to notify java client about progress.
 */
@SuppressWarnings("WeakerAccess")
public class BuildEventListener implements BuildListener {

  @Override
  public void buildStarted(BuildEvent event) {
    logStartEvent(event);
  }

  @Override
  public void buildFinished(BuildEvent event) {
    logFinishEvent(event);
  }

  @Override
  public void targetStarted(BuildEvent event) {
    logStartEvent(event);
  }

  @Override
  public void targetFinished(BuildEvent event) {
    logFinishEvent(event);
  }

  @Override
  public void taskStarted(BuildEvent event) {
    logStartEvent(event);
  }

  @Override
  public void taskFinished(BuildEvent event) {
    logFinishEvent(event);
  }

  @Override
  public void messageLogged(BuildEvent event) {
    // not used
  }

  private void logStartEvent(BuildEvent event) {
    logEvent(event, State.STARTED);
  }

  private void logFinishEvent(BuildEvent event) {
    // The outcome is decided only at finish time, from the exception attached to the event, so
    // start messages never carry an error state.
    logEvent(event, getState(event));
  }

  private void logEvent(BuildEvent event, State state) {
    Utils.writeMessage(
        new DefaultEventMessage(
            event.getProject().getName(), getEventName(event), event.getException(), state),
        (message, err) -> { // errors while sending the event are ignored
        });
  }

  @Nonnull
  private static State getState(BuildEvent event) {
    return event.getException() == null ? State.SUCCESS : State.ERROR;
  }

  @Nonnull
  private static String getEventName(BuildEvent event) {
    // Builds a dotted name from the levels present: a build event has no target and gives "build",
    // a target event gives the target name, and task javac inside target compile gives
    // "compile.javac".
    if (event.getTarget() == null) {
      return "build";
    }
    String targetName = event.getTarget().getName();
    if (event.getTask() == null) {
      return targetName;
    }
    String taskName = event.getTask().getTaskName();
    return targetName + '.' + taskName;
  }
}
