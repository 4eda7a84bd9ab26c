/*
 * Derives the names for a generated class from a scenario: a fully qualified name, a formatted
 * short name, a simple display form and a variable name, plus the package and nested simple name
 * of the tested executable's owner type. create reads the owner type and signature from the
 * scenario subject, shortens the description until the formatted name fits in 80 characters, and
 * prefers a name declared in the class hierarchy over the namer's result.
 */
package com.zalviren.cover.tir2jdt.naming;

import com.zalviren.analysis.ClassHierarchy;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNesting;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.tir.Scenario;
import com.zalviren.tir.ScenarioDescription;
import com.zalviren.tir.names.NameElement;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public final class ClassNaming {
    public final String fullName;
    public final String shortName;
    public final String packageName;
    /**
     * Owner's simple name prefixed with the simple names of its enclosing classes, joined by dots.
     */
    private String simpleName;
    public final String displayName;
    public final String variableName;

    private ClassNaming(String fullName, String shortName, String packageName, String simpleName, String displayName,
            String variableName) {
        this.fullName = fullName;
        this.shortName = shortName;
        this.packageName = packageName;
        this.simpleName = simpleName;
        this.displayName = displayName;
        this.variableName = variableName;
    }

    public static ClassNaming create(Scenario type, ClassNamer namer, NameFormatter f,
            @Nullable ClassHierarchy classNames) {
        ExecutableTerm executable = type.subject.getExecutable();
        ScenarioDescription description = type.subject.getDescription();
        ClassName className = executable.getOwnerType().getClassName();
        MethodSignature signature = executable.getSignature();
        String packageName = executable.getOwnerType().getPackageName();
        String simpleName = executable.getOwnerType().getClassName().getSimpleName();
        Class<?> enclosing = executable.getOwnerType().getRawClass();
        // prefix the simple names of all enclosing classes
        while (ClassNesting.outerClassOf(enclosing) != null) {
            enclosing = ClassNesting.outerClassOf(enclosing);
            // Each pass prepends one level: for C inside B inside A the loop yields B.C and then
            // A.B.C.
            simpleName = String.join(".", enclosing.getSimpleName(), simpleName);
        }

        Predicate<ScenarioDescription> tooLong =
                candidate -> f.format(className, signature, candidate).length() > 80;
        // shorten the description until the name fits or shortening changes nothing more
        ScenarioDescription term = description;
        // The empty loop body is intentional; term is reassigned inside the condition. Shortening
        // runs only while the name is too long, and the loop stops once a pass leaves the label
        // size unchanged, so it ends even when the name cannot fit.
        while (tooLong.test(term) && term.getLabel().getSize()
                != (term = term.transform(part -> part.mapElements(NameElement::shorten))).getLabel().getSize()) {
        }

        Optional<String> refactoringDeclaredClassName;
        // With a null hierarchy or no declared name, the namer resolves a name from the shortened
        // description.
        String fullName = classNames != null
                && (refactoringDeclaredClassName = classNames.lookup(className).getDeclaredName()).isPresent()
                ? refactoringDeclaredClassName.get()
                : namer.resolve(className, signature, term);
        // All three formatted names use the shortened description, so shortName is the string
        // whose length was tested against 80.
        String shortName = f.format(className, signature, term);
        String displayName = f.formatSimple(className, signature, term);
        String variableName = f.formatVariable(className, signature, term);

        return new ClassNaming(fullName, shortName, packageName, simpleName, displayName, variableName);
    }
}
