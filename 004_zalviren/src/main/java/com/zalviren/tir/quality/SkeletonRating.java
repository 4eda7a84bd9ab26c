package com.zalviren.tir.quality;

public class SkeletonRating {
}
