package com.zalviren.tir.code;

public class InstanceNode {
}
