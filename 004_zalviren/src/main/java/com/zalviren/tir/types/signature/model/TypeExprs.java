package com.zalviren.tir.types.signature.model;

public class TypeExprs {
}
