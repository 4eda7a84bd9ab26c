package com.zalviren.tir.types.inference.terms;

public class SpecialTypeTerms {
}
