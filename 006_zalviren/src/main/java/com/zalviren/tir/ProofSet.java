package com.zalviren.tir;

public class ProofSet {
}
