package com.zalviren.tir.mock.model;

public class MockType {
}
