package com.zalviren.tir.model.types.jvm;

public class TirType {
}
