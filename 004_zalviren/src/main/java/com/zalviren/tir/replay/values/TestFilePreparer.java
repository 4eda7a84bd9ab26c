package com.zalviren.tir.replay.values;

public class TestFilePreparer {
}
