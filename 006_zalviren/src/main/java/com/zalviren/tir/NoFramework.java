package com.zalviren.tir;

public class NoFramework {
}
