package com.zalviren.tir.terms.project;

public class ProjectContext {
}
