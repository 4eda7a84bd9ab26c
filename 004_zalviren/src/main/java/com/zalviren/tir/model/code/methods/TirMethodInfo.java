package com.zalviren.tir.model.code.methods;

public class TirMethodInfo {
}
