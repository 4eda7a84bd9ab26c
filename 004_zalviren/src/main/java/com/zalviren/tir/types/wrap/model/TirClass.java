package com.zalviren.tir.types.wrap.model;

public class TirClass {
}
