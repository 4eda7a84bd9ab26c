package com.zalviren.tir.model.code.ops;

public class Variables {
}
