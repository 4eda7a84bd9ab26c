package com.zalviren.tir.setup.common;

public class TestPreparation {
}
