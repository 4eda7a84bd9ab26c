package com.zalviren.tir.model.code.members;

public class ExecutableMember {
}
