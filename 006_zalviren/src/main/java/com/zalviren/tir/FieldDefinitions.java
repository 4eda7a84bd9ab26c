package com.zalviren.tir;

public class FieldDefinitions {
}
