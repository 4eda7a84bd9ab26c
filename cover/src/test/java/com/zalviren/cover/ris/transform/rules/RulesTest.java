package com.zalviren.cover.ris.transform.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.ris.pattern.MatcherParser;
import com.zalviren.cover.ris.transform.rules.Rule.Result.Verdict;
import com.zalviren.cover.ris.transform.rules.Rule.Summary.Coverage;
import org.junit.jupiter.api.Test;

/** The include and exclude patterns that select what the agent records. */
class RulesTest {

  @Test
  void patternsMatchClassesAndMethodsAsWritten() {
    AllowRule allow = new AllowRule("com.example.*{get*;size}");
    assertEquals(Verdict.YES, allow.checkMethod("com/example/Foo", "getX", "()I").verdict);
    assertEquals(Verdict.YES, allow.checkMethod("com/example/Foo", "size", "()I").verdict);
    assertEquals(Verdict.MAYBE, allow.checkMethod("com/example/Foo", "run", "()V").verdict);
    // '*' stays within one package level, '**' crosses them
    assertEquals(Verdict.MAYBE, allow.checkMethod("com/example/sub/Foo", "getX", "()I").verdict);
    assertEquals(Coverage.SOME, allow.checkClass("com/example/Foo").coverage);

    ExclusionRule exclude = new ExclusionRule("internal", "com.example.internal.**");
    Rule.Result excluded = exclude.checkMethod("com/example/internal/a/B", "run", "()V");
    assertEquals(Verdict.NO, excluded.verdict);
    assertEquals("internal", excluded.reason);
    Rule.Summary wholeClass = exclude.checkClass("com/example/internal/a/B");
    assertEquals(Coverage.NONE, wholeClass.coverage);
    assertEquals("internal", wholeClass.reason);

    // the first rule with a verdict wins
    CompositeRule rules = new CompositeRule();
    rules.addRule(new AllowRule("com.example.internal.Api"));
    rules.addRule(exclude);
    assertEquals(Verdict.YES, rules.checkMethod("com/example/internal/Api", "run", "()V").verdict);
    assertEquals(Verdict.NO, rules.checkMethod("com/example/internal/Impl", "run", "()V").verdict);
  }

  @Test
  void malformedPatternsAreRejected() {
    assertThrows(IllegalArgumentException.class, () -> MatcherParser.parseAll("a.B{get*"));
    assertThrows(IllegalArgumentException.class, () -> MatcherParser.parseAll("a.B{get*,set*}"));
    assertThrows(IllegalArgumentException.class, () -> MatcherParser.parseAll("a.B{get x}"));
  }
}
