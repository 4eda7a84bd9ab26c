package com.zalviren.spring.isolation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.shared.proxy.spring.EndpointMappingInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/** Controller mappings and parameters as Spring MVC binds them. */
class SpringObjectConstructorImplTest {

  @RequestMapping(path = "/orders", consumes = "application/json")
  static class Orders {
    @PostMapping("{id}")
    void add(@RequestParam("quantity") int quantity,
        @RequestParam(defaultValue = "EUR") String currency,
        @RequestHeader("X-Client") String client) {}
  }

  @Test
  void readsMappingsAndParametersAsSpringBindsThem() throws Exception {
    SpringObjectConstructorImpl constructor = new SpringObjectConstructorImpl();
    Method add = Orders.class.getDeclaredMethod("add", int.class, String.class, String.class);

    EndpointMappingInfo mapping = constructor.getSpringBootControllerRequestMapping(add);
    assertEquals("/orders/{id}", mapping.getPath());
    assertEquals("post", mapping.getMethod().get());
    assertArrayEquals(new String[] {"application/json"}, mapping.getConsumesMime());

    assertEquals("quantity=null, currency=EUR, client=null",
        constructor.getControllerMethodParameterNamesAndDefaultValues(add).stream()
            .map(p -> p.getName() + "=" + p.getDefaultValue())
            .collect(Collectors.joining(", ")));
    Annotation[][] annotations = add.getParameterAnnotations();
    assertTrue(constructor.isRequiredControllerParameter(int.class, annotations[0]));
    assertFalse(constructor.isRequiredControllerParameter(String.class, annotations[1]));
    assertFalse(constructor.isRequiredControllerParameter(String.class, annotations[2]));
    assertEquals("X-Client", constructor.getRequestHeaderName(annotations[2][0]));
    assertTrue(constructor.isRequestHeaderRequired(annotations[2][0]));
  }
}
