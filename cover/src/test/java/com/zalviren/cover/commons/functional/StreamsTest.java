package com.zalviren.cover.commons.functional;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.adt.Pair;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class StreamsTest {

  @Test
  void zipsTheStreamsOfTwoSortedSets() {
    TreeSet<Integer> numbers = new TreeSet<>(Arrays.asList(1, 2));
    TreeSet<String> letters = new TreeSet<>(Arrays.asList("a", "b"));

    assertEquals(
        Arrays.asList(Pair.of(1, "a"), Pair.of(2, "b")),
        Streams.zip(numbers.stream(), letters.stream()).collect(Collectors.toList()));
  }
}
