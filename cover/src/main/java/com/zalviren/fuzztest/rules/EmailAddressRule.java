/*
 * Supplies a String[] argument filled with fixed email addresses when a parameter's name looks
 * like a mail header field. createRules builds one rule per header, each pairing a parameter-name
 * regex with a single address. supportsType limits these rules to String[] parameters, and
 * generate emits code that builds and returns that array from string literals.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.CodeFragment;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.expr.arrays.ArrayExpression;
import com.zalviren.cover.provider.context.ContextView;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/***
 * Provides literal email addresses as string arrays.
 */
public final class EmailAddressRule extends Rule {
    private final String[] addresses;

    public static List<EmailAddressRule> createRules(ClassLoaderTypes classLoaderProvider) {
        // The patterns use full-match semantics. from and From match the first rule but FROM does
        // not, and to matches in any letter case. The cc rule accepts only the exact two letters,
        // while the bcc rule matches any name containing bcc, such as replyBcc, so bcc itself goes
        // to the last rule and not to the cc one.
        return Arrays.asList(
                new EmailAddressRule(classLoaderProvider,
                        ContextPredicates.parameterNameMatching(Pattern.compile("^[Ff]rom$")),
                        "jane.doe@example.org"
                ),
                new EmailAddressRule(classLoaderProvider,
                        ContextPredicates.parameterNameMatching(Pattern.compile("^[Tt][Oo]$")),
                        "alice.liddell@example.org"
                ),
                new EmailAddressRule(classLoaderProvider,
                        ContextPredicates.parameterNameMatching(Pattern.compile("^[Cc][Cc]$")),
                        "ada.lovelace@example.org"
                ),
                new EmailAddressRule(classLoaderProvider,
                        ContextPredicates.parameterNameMatching(Pattern.compile("^.*[Bb][Cc][Cc].*$")),
                        "mary.somerville@example.org"
                )
        );
    }

    private EmailAddressRule(ClassLoaderTypes classLoaderProvider,
                             Predicate<ContextView> matcher,
                             String... addresses) {
        // Passes no file path and the rule name code to the base rule.
        super(classLoaderProvider, matcher, null, "code");
        this.addresses = addresses;
    }

    @Override
    protected final boolean supportsType(TypeFactory factory) {
        // Only the exact String[] class matches; Object[] or String is rejected.
        return factory.matchesClass(String[].class::equals);
    }

    @Override
    protected final CodeFragment generate(final ReferenceType invocationTarget,
                                          ContextView context) {
        TestWriter testWriter =
                TestWriter.create(classLoaderProvider);
        // Each address becomes a string literal element, in the order given to the constructor.
        ArrayExpression array = testWriter.newArray(
                ModelAttributeNames.stringArrayType,
                Stream.of(addresses)
                        .map(testWriter::literal)
                        .collect(Collectors.toList())
        );
        return testWriter
                .returning(array);
    }
}
