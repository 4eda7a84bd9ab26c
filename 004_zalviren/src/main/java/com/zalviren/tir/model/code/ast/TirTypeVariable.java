package com.zalviren.tir.model.code.ast;

public class TirTypeVariable {
}
