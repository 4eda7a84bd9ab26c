package com.zalviren.tir;

public class TestArtifacts {
}
