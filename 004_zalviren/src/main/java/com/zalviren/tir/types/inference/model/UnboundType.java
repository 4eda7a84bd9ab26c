package com.zalviren.tir.types.inference.model;

public class UnboundType {
}
