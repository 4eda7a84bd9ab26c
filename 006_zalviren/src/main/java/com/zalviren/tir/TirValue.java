package com.zalviren.tir;

public class TirValue {
}
