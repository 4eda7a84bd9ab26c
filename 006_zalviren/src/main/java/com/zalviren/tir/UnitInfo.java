package com.zalviren.tir;

public class UnitInfo {
}
