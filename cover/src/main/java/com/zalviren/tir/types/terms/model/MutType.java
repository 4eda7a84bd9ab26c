package com.zalviren.tir.types.terms.model;

public class MutType {
}
