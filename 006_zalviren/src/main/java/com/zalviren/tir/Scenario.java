package com.zalviren.tir;

public class Scenario {
}
