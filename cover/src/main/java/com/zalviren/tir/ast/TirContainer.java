package com.zalviren.tir.ast;

public class TirContainer {
}
