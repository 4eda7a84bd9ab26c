package com.zalviren.tir;

public class MemberDeclaration {
}
