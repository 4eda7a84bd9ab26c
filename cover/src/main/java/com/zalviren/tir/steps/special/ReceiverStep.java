package com.zalviren.tir.steps.special;

public class ReceiverStep {
}
