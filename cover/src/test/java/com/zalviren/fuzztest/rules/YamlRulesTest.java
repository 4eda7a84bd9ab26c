package com.zalviren.fuzztest.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.DomainObjectRulesParsingMessage;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.steps.ValueStep;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules from a project's rules file change the values that the rule provider offers. */
class YamlRulesTest {

  @TempDir Path project;

  private final ClassLoaderTypes types = new ClassLoaderTypes(getClass().getClassLoader());

  /** Writes the project's rules file, under the name the loader looks for. */
  private void writeRules(String... lines) throws Exception {
    Field name = YamlRulesLoader.class.getDeclaredField("ymlRulesPath");
    name.setAccessible(true);
    Files.write(project.resolve((Path) name.get(null)), String.join("\n", lines).getBytes());
  }

  private List<Object> offered(String parameterName) {
    RuleBasedGenerator provider = new RuleBasedGenerator(project, types, 0, null);
    ProviderContext context = ProviderContext.<ProviderContext>builder(3, Term.of(String.class))
        .setParameterName(parameterName)
        .build();
    return provider.provide(Term.of(String.class), context).stream()
        .map(result -> ((ValueStep) result.term().result()).value())
        .collect(Collectors.toList());
  }

  @Test
  void projectRulesChangeOfferedValues() throws Exception {
    assertEquals(List.of(), offered("code"));
    writeRules(
        "java.lang.String:",
        "  - parameter: CODE",
        "    immediate: X-42",
        "  - parameter: ^zip$",
        "    immediate: '12345'");
    assertEquals(List.of("X-42"), offered("postCode"));
    assertEquals(List.of(), offered("zipNumber"));
    assertEquals(List.of("12345"), offered("zip"));
  }

  @Test
  void badRulesFileIsReportedWithItsPlace() throws Exception {
    writeRules("int:", "  - immediate: ten", "no.such.Type:", "  - immediate: 1");
    BaseException error = assertThrows(BaseException.class,
        () -> new YamlRulesLoader(project, types).loadRules((file, count) -> { }));
    Map<String, String> errors =
        ((DomainObjectRulesParsingMessage) error.getBaseMessage()).getParsingErrors();
    assertEquals(1, errors.size(), errors.toString());
    assertTrue(errors.keySet().iterator().next().endsWith(":2:15-2:18"), errors.toString());
    assertEquals(List.of(), offered("code"));
  }

  @Test
  void factoryGivenMoreParamsThanItTakesIsReported() throws Exception {
    writeRules(
        "java.lang.StringBuilder:",
        "  - factory:",
        "      method: java.lang.StringBuilder.<init>:(Ljava/lang/String;)V",
        "      params: [a, b]");
    BaseException error = assertThrows(BaseException.class,
        () -> new YamlRulesLoader(project, types).loadRules((file, count) -> { }));
    Map<String, String> errors =
        ((DomainObjectRulesParsingMessage) error.getBaseMessage()).getParsingErrors();
    assertTrue(errors.values().iterator().next().contains("takes 1 params but 2"), errors.toString());
  }
}
