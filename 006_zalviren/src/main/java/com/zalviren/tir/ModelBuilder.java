package com.zalviren.tir;

public class ModelBuilder {
}
