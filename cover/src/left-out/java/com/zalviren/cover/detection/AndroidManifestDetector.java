package com.zalviren.cover.detection;

import com.zalviren.cover.commons.adt.Result;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.AndroidMessage;
import com.zalviren.cover.project.model.ProjectModel;
import com.zalviren.dependency.build.BuildModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Looks for an Android app project by the AndroidManifest.xml.
 * <br><br>
 * The search only runs when no build system was determined or the build system is Gradle.
 */
public class AndroidManifestDetector extends DetectorBase {

  private static final Logger logger = LoggerFactory.getLogger(AndroidManifestDetector.class);
  private static final Path manifestPath = Paths.get("AndroidManifest.xml");

  public AndroidManifestDetector() {
    super(
        description()
            .produces(CommonsFacts.DETECTED_ANDROID_MANIFEST)
            .consumes(
                ConfigurationKeys.BUILD_SYSTEM_NAME,
                CommonsFacts.SPECIFIED_WORKING_DIRECTORY));
  }

  /**
   * Walks each location recursively in list order and returns the first path whose last name
   * element is AndroidManifest.xml. Path.endsWith compares whole elements, so
   * MyAndroidManifest.xml does not match. An empty list gives empty.
   */
  private static Optional findManifest(ArrayList<Path> locations) {
    // Search the locations in turn and stop at the first manifest found.
    for (Path sourceRoot : locations) {
      // Stays empty when the walk throws, so that location counts as having no manifest.
      Optional foundManifest = Optional.empty();
      // Try-with-resources closes the directory handles the walk holds. A root that does not exist
      // makes Files.walk throw, and that root is skipped.
      try (Stream<Path> walk = Files.walk(sourceRoot)) {
        foundManifest = walk.filter(
            path_in -> path_in.endsWith(manifestPath)).findFirst();
      } catch (IOException e) {
        // a location that cannot be walked is skipped
        e.getMessage();
      }
      if (foundManifest.isPresent()) {
        return foundManifest;
      }
    }
    return Optional.empty();
  }

  @Override
  protected final void detect(Facts factContext, Object publisher) {
    ProgressListener progressListener = (ProgressListener) publisher;

    try {
      // Search only when the build system is unknown or is Gradle.
      if (!ConfigurationKeys.BUILD_SYSTEM_NAME.getValue(factContext).isPresent() ||
          ConfigurationKeys.BUILD_SYSTEM_NAME.getValue(factContext)
              .get().equals(BuildTool.GRADLE)) {
        // 1. We first take the source root dirs from the build system's project model.
        // 2. If none are found that way, we assume "src/main" under the working directory.
        // 3. If we found an AndroidManifest, then
        //    throw BaseException(AndroidMessage)
        // 4. Otherwise "detected Android" is set to false.
        ArrayList<Path> sourceRootLocationCandidates = new ArrayList<>();
        Optional<Path> firstAndroidManifestFound;

        Optional<?> gradleBuildSystem = ConfigurationKeys.BUILD_SYSTEM
            .getResult(factContext);
        // The project model is read only when the build-system result holds a value. Otherwise the
        // search falls back to src/main below.
        if (gradleBuildSystem.isPresent() && ((Result) gradleBuildSystem.get()).value()
            .isPresent()) {
          Optional<?> optionalProjectModel = ConfigurationKeys.BUILD_SYSTEM
              .getValue(factContext);
          BuildModel buildModel =
              (BuildModel) optionalProjectModel
                  .get();
          // Collect the parent directories of the production source roots,
          // we then will use those to scan the filesystem for AndroidManifest.xml
          ProjectModel
              androidProjectModel = buildModel.getProjectModel();
          if (androidProjectModel != null
              && androidProjectModel.getProductionSources() != null) {
            // Uses the parents of the production source roots, e.g. app/src/main/java gives
            // app/src/main, as the places to search.
            sourceRootLocationCandidates
                .addAll(androidProjectModel.getProductionSources()
                    .stream()
                    .map(File::toPath)
                    .map(Path::getParent)
                    .collect(Collectors.toList()));
          }
        }

        // Fall back on "src/main", if the project model gave no locations
        if (sourceRootLocationCandidates.isEmpty()) {
          // Hardcoded assumption where main source container is located (namely, "src/main")
          // within the specified working directory.
          sourceRootLocationCandidates.add(((Path) CommonsFacts.SPECIFIED_WORKING_DIRECTORY
              .getValue(factContext).get())
              .resolve("src")
              .resolve("main"));
        }

        // Walk the filesystem hierarchy of the chosen candidate root directories,
        // and look for AndroidManifest
        firstAndroidManifestFound = findManifest(sourceRootLocationCandidates);

        // A found manifest is reported by throwing. The catch below records it as an error on
        // DETECTED_ANDROID_MANIFEST, so that fact is never set true.
        if (firstAndroidManifestFound.isPresent()) {
          logger.debug("Android manifest found at: {}", firstAndroidManifestFound.get());
          throw new BaseException(new AndroidMessage(firstAndroidManifestFound.get()));
        }

      }
      // Reached when the build system is set but is not Gradle, or when no manifest was found.
      CommonsFacts.DETECTED_ANDROID_MANIFEST.setValue(factContext, Boolean.FALSE);
    } catch (BaseException e) {
      CommonsFacts.DETECTED_ANDROID_MANIFEST.setError(factContext, e);
    }
  }
}
