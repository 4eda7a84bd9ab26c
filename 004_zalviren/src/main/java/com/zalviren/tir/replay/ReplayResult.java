package com.zalviren.tir.replay;

public class ReplayResult {
}
