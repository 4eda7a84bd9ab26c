package com.zalviren.tir;

public class DefaultStepFactory {
}
