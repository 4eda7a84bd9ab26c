package com.zalviren.tir;

public class ConfigurationTypes {
}
