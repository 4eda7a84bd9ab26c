package com.zalviren.tir;

public class TirFactory {
}
