package com.zalviren.tir.types.unification;

public class Unification {
}
