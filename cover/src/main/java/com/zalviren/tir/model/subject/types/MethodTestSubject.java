package com.zalviren.tir.model.subject.types;

public class MethodTestSubject {
}
