package com.zalviren.tir.steps.base.behaviour;

public class ThrowBehaviour {
}
