package com.zalviren.tir;

public class Defaults {
}
