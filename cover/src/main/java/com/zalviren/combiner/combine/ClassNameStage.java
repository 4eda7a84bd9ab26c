package com.zalviren.combiner.combine;

/** Output stage for the test class name, which the merged unit already carries. */
final class ClassNameStage implements UnitStage {
}
