package com.zalviren.tir.rules.env;

public class RulesEnvironment {
}
