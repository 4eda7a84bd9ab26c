/*
 * Carries a project's name, production and test source lists and location, filled by Jackson from
 * the JSON properties of the same names. The lists are stored as given, without copying.
 */
package com.zalviren.cover.buildsystem.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class ProjectInfoMessage implements Message {
  private final String projectName;
  private final List<File> productionSources;
  private final List<File> testSources;
  private final File location;

  @JsonCreator
  public ProjectInfoMessage(@JsonProperty("projectName") String projectName,
                            @JsonProperty("productionSources") List<File> productionSources,
                            @JsonProperty("testSources") List<File> testSources,
                            @JsonProperty("location") File location) {
    this.projectName = projectName;
    this.productionSources = productionSources;
    this.testSources = testSources;
    this.location = location;
  }

  public String getProjectName() {
    return projectName;
  }

  public List<File> getProductionSources() {
    return productionSources;
  }
  public List<File> getTestSources() {
    return testSources;
  }
  public File getLocation() {
    return location;
  }

  /**
   * Only projectName takes part in equality, so two messages with the same name but different
   * sources or locations are equal and count as one entry in a set or map key.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ProjectInfoMessage)) return false;
    ProjectInfoMessage that = (ProjectInfoMessage) o;
    return Objects.equals(getProjectName(), that.getProjectName());
  }

  /**
   * Hashes the same single field that equals compares, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash(getProjectName());
  }
}
