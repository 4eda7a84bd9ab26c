package com.zalviren.cover.buildsystem.ant.tasks;

import com.zalviren.cover.buildsystem.ant.listeners.BuildEventListener;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Task to install build listener into Ant project.
 */
public class InstallListenerTask extends Task {

  @Override
  public void execute() throws BuildException {
    // Only events after this task runs are reported, and each execution adds one more listener.
    getProject().addBuildListener(new BuildEventListener());
  }
}
