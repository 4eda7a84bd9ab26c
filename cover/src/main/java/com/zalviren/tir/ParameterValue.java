package com.zalviren.tir;

public class ParameterValue {
}
