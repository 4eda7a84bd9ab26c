/*
 * Represents a reference to a bean, holding its dependencies as the base expression's arguments
 * and taking its static type from the bean record's bean element. toString renders the bean name,
 * its source (or 'own class' when none is recorded), its context and the dependency labels.
 */
package com.zalviren.cover.ris.expression;

import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.extraction.model.graph.action.MethodActions;
import com.zalviren.cover.ris.trace.Bean;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Expression corresponding to a reference to a Spring bean */
public final class BeanExpr extends Expr {

    public final Bean bean;

    public BeanExpr(StepGraph ctx, Bean bean, Expr... deps) {
        super(ctx, bean.bean, deps);
        // With assertions on, every dependency must be another bean, a MethodActions mock or an
        // unknown value; an empty dependency array passes.
        assert Arrays.stream(deps)
                .allMatch(p -> p instanceof BeanExpr || p instanceof MethodActions || p instanceof UnknownExpr)
                : "Dependencies must be beans or mocks";
        this.bean = bean;
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visitExpr(this);
        visitor.visitBean(this);
    }

    @Override
    public String toString() {
        // The parenthesis opened here is closed by the return format after the dependency list,
        // giving e.g. "$4 = Spring.bean(name='svc', src='own class', ctx=..., dep={$1,$2}) [...]".
        String bean =
                String.format("Spring.bean(name='%s', src=%s, ctx=%s", this.bean.name, this.bean.source == null
                    ? "'own class'"
                    : this.bean.source.getDescription(), this.bean.context.getDescription());

        String deps = Arrays.stream(this.arguments).map(Expr::label).collect(Collectors.joining(","));

        return String.format("%s = %s, dep={%s}) [%s]", this.label(), bean, deps, this.type.getDescription());
    }
}
