/*
 * Sorts each parameter of a controller call into one bucket of a ResolvedCallData by checking its
 * annotations and runtime class in a fixed order. The order is request header, cookie value,
 * BindingResult/Model/ModelMap types, path variable, servlet response, request body, model
 * attribute, persistent entity, and finally scalar request parameter keyed by name. The first rule
 * that matches ends the iteration with continue, so each parameter lands in at most one bucket,
 * and the binding-result, path-variable and servlet-response rules put it in none. The binder
 * instance only carries the result being filled and the SpringProxy that findModelAttribute needs;
 * bindParameters creates a new one on each call.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.reflect.Methods;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.spring.CookieValue;
import com.zalviren.fuzztest.shared.proxy.spring.MappedClass;
import com.zalviren.fuzztest.shared.proxy.spring.MappedField;
import com.zalviren.fuzztest.shared.proxy.spring.ModelAttribute;
import com.zalviren.fuzztest.shared.proxy.spring.PathVariable;
import com.zalviren.fuzztest.shared.proxy.spring.PersistentEntity;
import com.zalviren.fuzztest.binding.params.CookieParam;
import com.zalviren.fuzztest.binding.params.ModelAttributeParam;
import com.zalviren.fuzztest.binding.params.ObjectParam;
import com.zalviren.fuzztest.binding.params.PlainParam;
import com.zalviren.fuzztest.binding.params.ScalarParam;
import com.zalviren.fuzztest.binding.params.WildcardParam;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/** Helper for assembling all parameters of the controller being called */
public final class ControllerParamBinder {
    /**
     * Filled by bindParameters and returned as is, so each call gets its own collections.
     */
    private final ResolvedCallData result = new ResolvedCallData();

    /**
     * Used by findModelAttribute; the static bindParameters uses its proxy argument directly.
     */
    private final SpringProxy environment;

    private ControllerParamBinder(final SpringProxy proxy) {
        this.environment = proxy;
    }

    /**
     * Matched by canonical name, so both the javax and jakarta servlet namespaces are recognised
     * without loading either class.
     */
    private static final Set<String> servletResponseTypes =
            Stream.of(
                    "javax.servlet.http.HttpServletResponse",
                    "jakarta.servlet.http.HttpServletResponse")
                    .collect(StreamCollectors.toSet());
    /**
     * A persistent entity field is marked required only when the parameter carries one of these
     * Valid annotations.
     */
    private static final Set<String> validTypes =
            Stream.of("javax.validation.Valid", "jakarta.validation.Valid")
                    .collect(StreamCollectors.toSet());

    /**
     * Collect all parameters of a call to a controller into {@code ResolvedCallData} by looking for
     * headers, cookies, path variables, request bodies, model attributes, persistent entities and
     * request parameters.
     *
     * @param controllerCall The method call to get parameters for
     * @param params The parameter for the call
     * @param proxy helper for interacting with caller environment model
     * @return {@code ResolvedCallData} for the method.
     */
    public static ResolvedCallData bindParameters(
            final ExecutableInvocation controllerCall,
            final List<ControllerMethodParam> params,
            final SpringProxy proxy) {

        final ControllerParamBinder binder = new ControllerParamBinder(proxy);
        final SpringProxy spring = proxy;

        // Parameters are visited by position; params must line up with parameterTypes, because the
        // scalar rule reads params.get(i) for the same i.
        for (int i = 0; i < controllerCall.parameterTypes().length; ++i) {
            // Copied into an effectively final variable so the persistent-entity lambda can read
            // the position.
            final int index = i;
            TypeFactory type = controllerCall.parameterTypes()[i];
            Annotation[] paramAnnotations = controllerCall.executable().getParameterAnnotations()[i];

            final SpringObjectConstructor objectCtr = spring.getSpringConstructor();

            // Request Header
            WildcardParam header = null;
            // Only the first RequestHeader annotation is used; its name and required flag come
            // from the Spring constructor.
            for (int aI = 0; aI < paramAnnotations.length; aI++) {
                if (paramAnnotations[aI]
                        .annotationType()
                        .getCanonicalName()
                        .equals("org.springframework.web.bind.annotation.RequestHeader")) {
                    header =
                            new WildcardParam(
                                    objectCtr.getRequestHeaderName(paramAnnotations[aI]),
                                    objectCtr.isRequestHeaderRequired(paramAnnotations[aI]),
                                    type,
                                    i);
                    break;
                }
            }
            if (header != null) {
                // Header parameters are stored in result.annotations.
                binder.result.annotations.add(header);
                continue;
            }

            // The first annotation that the factories can cast to CookieValue wins; annotations
            // that cannot be cast are dropped by streamOf.
            final Optional<CookieValue> cookieParam =
                    Arrays.stream(paramAnnotations)
                            .map(annotation -> spring.getSpringFactories().tryCastToCookieValue(annotation))
                            .flatMap(Optionals::streamOf)
                            .findFirst();
            if (cookieParam.isPresent()) {
                // Cookie parameters are stored in result.pathVariables as CookieParam instances.
                binder.result.pathVariables.add(
                        CookieParam.fromCookieValue(cookieParam.get(), type, i));
                continue;
            }
            // Parameters of the binding result or model types are skipped.
            final Optional<Class<?>> bindingResult =
                    type.runtimeClass()
                            .filter(
                                    c -> {
                                        // The types come from the isolated type set, and the check
                                        // runs through AbsorbLinkageErrors with Boolean.FALSE
                                        // passed in, so the parameter is treated as not matching
                                        // when that call does not produce a result.
                                        final IsolatedTypes types = spring.getIsolatedTypes();
                                        return AbsorbLinkageErrors.run(
                                                        () ->
                                                                types.BindingResult().isAssignableFrom(c)
                                                                        || types.Model().isAssignableFrom(c)
                                                                        || types.ModelMap().isAssignableFrom(c),
                                                        Boolean.FALSE);
                                    });
            // Parameters assignable to BindingResult, Model or ModelMap are left out of every
            // bucket.
            if (bindingResult.isPresent()) {
                continue;
            }

            // Path Variable
            String pathVariable = null;
            Optional<PathVariable> pathVar;
            // The name is taken from the annotation's name, then its value, then the reflective
            // parameter name. For example, an empty name and a value of "id" give "id".
            for (Annotation current : controllerCall.executable().getParameterAnnotations()[i]) {
                pathVar = spring.getSpringFactories().tryCastToPathVariable(current);
                if (pathVar.isPresent()) {
                    if (!pathVar.get().getName().isEmpty()) {
                        pathVariable = pathVar.get().getName();
                        break;
                    } else if (!pathVar.get().getValue().isEmpty()) {
                        pathVariable = pathVar.get().getValue();
                        break;
                    } else {
                        // Reflection returns the real parameter name only when the class was
                        // compiled with parameter names kept; otherwise names such as arg0 are
                        // returned.
                        pathVariable = controllerCall.executable().getParameters()[i].getName();
                        break;
                    }
                }
            }

            // A path variable name is worked out but not stored, so path variables never reach the
            // result.
            if (pathVariable != null) {
                continue;
            }

            if (servletResponseTypes.contains(
                    type.runtimeClass().map(Class::getCanonicalName).orElse(null))) {
                // HttpServletResponse parameters are skipped.
                continue;
            }

            // Request Body
            PlainParam body = null;
            for (int aI = 0; aI < paramAnnotations.length; aI++) {
                if (paramAnnotations[aI]
                        .annotationType()
                        .getCanonicalName()
                        .equals("org.springframework.web.bind.annotation.RequestBody")) {
                    // The required flag comes from the RequestBody annotation through the Spring
                    // constructor.
                    body = new PlainParam(type, objectCtr.isRequestBodyRequired(paramAnnotations[aI]), i);
                    break;
                }
            }
            if (body != null) {
                // Request bodies are stored in result.sessionAttributes as PlainParam instances.
                binder.result.sessionAttributes.add(body);
                continue;
            }

            Optional<ModelAttributeParam> attribute = binder.findModelAttribute(controllerCall, i);
            if (attribute.isPresent()) {
                // Model attributes are stored in result.expressionParameters.
                binder.result.expressionParameters.add(attribute.get());
                continue;
            }
            // Persistent Entities
            List<ObjectParam> persistentEntities =
                    type.runtimeClass().map(
                                    c -> {
                                        final Annotation[] annotations =
                                                controllerCall.executable().getParameterAnnotations()[index];

                                        Optional<PersistentEntity> entity =
                                                spring.getSpringFactories().makePersistentEntity(c);
                                        if (!entity.isPresent()) {
                                            return null;
                                        }

                                        final boolean valid =
                                                Stream.of(annotations)
                                                        .anyMatch(
                                                                annotation ->
                                                                        validTypes.contains(
                                                                                annotation.annotationType()
                                                                                        .getCanonicalName()));

                                        // The entity's own mapped class comes first, then its
                                        // mapped superclasses. Each mapped field becomes one
                                        // ObjectParam carrying the same parameter index, so an
                                        // entity with two fields and a superclass with one yields
                                        // three entries.
                                        List<MappedClass> mappedClasses = new ArrayList<>();
                                        mappedClasses.add(entity.get().getInfo());
                                        mappedClasses.addAll(entity.get().getMappedSuperClasses());

                                        final List<ObjectParam> objectParams = new ArrayList<>();
                                        for (MappedClass mappedClass : mappedClasses) {
                                            for (MappedField field : mappedClass.getMappedFields()) {
                                                objectParams.add(
                                                        new ObjectParam(
                                                                mappedClass,
                                                                field.getFieldName(),
                                                                TypeFactory.of(field.getType()),
                                                                valid && field.isRequired(),
                                                                index));
                                            }
                                        }

                                        return objectParams;
                                    })
                            .orElse(null);
            // Even an empty list, from an entity with no mapped fields, counts as handled and
            // stops further rules.
            if (persistentEntities != null) {
                binder.result.parameters.addAll(persistentEntities);
                continue;
            }
            // Scalar Param

            final boolean isRequired =
                    type.runtimeClass()
                            .filter(
                                    clazz ->
                                            spring.getSpringConstructor()
                                                    .isRequiredControllerParameter(
                                                            clazz, paramAnnotations))
                            .isPresent();

            // Scalars are keyed by the name at the same position in params; a second parameter
            // with the same name replaces the first in the map.
            binder.result.bindingsByName.put(
                    params.get(i).getName(), new ScalarParam(type, isRequired, i));
        }
        return binder.result;
    }

    /**
     * Returns the first annotation among allParameterAnnotations that casts to ModelAttribute, or
     * empty when there is none.
     */
    private Optional<ModelAttributeParam> findModelAttribute(
            ExecutableInvocation controllerCall, int i) {
        TypeFactory controllerParamsType = controllerCall.parameterTypes()[i];
        for (final Annotation annotation :
                Methods.allParameterAnnotations(controllerCall.executable(), i)) {
            Optional<ModelAttribute> tryCastToModelAttribute =
                    environment.getSpringFactories().tryCastToModelAttribute(annotation);
            if (tryCastToModelAttribute.isPresent()) {

                String name = tryCastToModelAttribute.get().name;

                // An empty name on a method is replaced by the variable name the factories derive
                // for that parameter; a constructor keeps the empty name.
                if (!controllerCall.isConstructor() && name.isEmpty()) {
                    try {
                        name =
                                environment
                                        .getSpringFactories()
                                        .getVariableNameForParameter(
                                                (Method) controllerCall.executable(), i);
                    } catch (LibraryLinkageException e) {
                        // A linkage failure returns empty, so the parameter falls through to the
                        // persistent-entity and scalar rules instead.
                        return Optional.empty();
                    }
                }

                return Optional.of(new ModelAttributeParam(controllerParamsType, name, i));
            }
        }
        return Optional.empty();
    }
}
