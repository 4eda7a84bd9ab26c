package com.zalviren.tir;

public class Unifier {
}
