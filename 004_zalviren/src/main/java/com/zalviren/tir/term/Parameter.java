package com.zalviren.tir.term;

public class Parameter {
}
