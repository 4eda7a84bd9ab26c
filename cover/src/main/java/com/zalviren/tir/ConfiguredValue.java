package com.zalviren.tir;

public class ConfiguredValue {
}
