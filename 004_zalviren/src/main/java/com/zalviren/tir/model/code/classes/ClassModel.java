package com.zalviren.tir.model.code.classes;

public class ClassModel {
}
