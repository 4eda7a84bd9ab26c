package com.zalviren.tir;

public class DependencyField {
}
