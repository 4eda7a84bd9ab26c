package com.zalviren.tir2jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class DeltaJacksonModuleTest {

  @Test
  void deltasRoundTripWithTheirClassAsType() throws Exception {
    List<AbstractDelta<String>> deltas =
        DiffUtils.diff(Arrays.asList("a", "b", "c"), Arrays.asList("a", "x", "c", "d")).getDeltas();
    TypeReference<List<AbstractDelta<String>>> type = new TypeReference<List<AbstractDelta<String>>>() {};
    // "type" is the class id: the delta's own type must not be written under the same key.
    ObjectMapper mapper = new ObjectMapper().registerModule(new DeltaJacksonModule())
        .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);

    String json = mapper.writerFor(type).writeValueAsString(deltas);
    List<AbstractDelta<String>> read = mapper.readValue(json, type);

    assertEquals(deltas, read);
    assertEquals(deltas.get(0).getType(), read.get(0).getType());
  }
}
