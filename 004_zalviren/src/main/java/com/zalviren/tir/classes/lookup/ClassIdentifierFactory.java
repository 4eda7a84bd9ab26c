package com.zalviren.tir.classes.lookup;

public class ClassIdentifierFactory {
}
