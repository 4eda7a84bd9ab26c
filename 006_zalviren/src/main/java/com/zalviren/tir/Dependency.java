package com.zalviren.tir;

public class Dependency {
}
