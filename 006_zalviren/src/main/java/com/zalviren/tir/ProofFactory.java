package com.zalviren.tir;

public class ProofFactory {
}
