/*
 * Returns the Class objects of Spring MockMvc, web, data, transaction, validation, Hamcrest and
 * persistence types as resolved from this class's own class loader. Callers can then work with
 * those types reflectively. Each accessor is independent and keeps no state, so calls may come in
 * any order. The class-literal accessors report a type that cannot be linked in one of three ways:
 * most let LinkageError propagate, the persistence and validation ones return Optional.empty(),
 * and the three transaction ones return null. getCookieClass alone finds its type through
 * reflection rather than a class literal.
 */
package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.MappedSuperclass;
import javax.servlet.http.Part;

import org.hamcrest.Matchers;
import org.springframework.beans.BeanInstantiationException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.repository.Repository;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockPart;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.ContentResultMatchers;
import org.springframework.test.web.servlet.result.CookieResultMatchers;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.result.ModelResultMatchers;
import org.springframework.test.web.servlet.result.StatusResultMatchers;
import org.springframework.test.web.servlet.result.ViewResultMatchers;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.test.web.servlet.setup.StandaloneMockMvcBuilder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.annotation.Validated;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Implementation of IsolatedTypes returning the classes linked against this class.
 *
 */
public class IsolatedTypesImpl implements IsolatedTypes {

  /**
   * Each accessor evaluates a class literal, which is resolved only when that method runs. A
   * library missing from this class loader therefore fails only the calls that need it, as a
   * LinkageError. LinkageError is unchecked, so the throws clauses are informational, and methods
   * without one can raise it too.
   */
  @Override
  public Class<?> MockMvc() throws LinkageError {
    return MockMvc.class;
  }

  @Override
  public Class<?> MockMvcBuilders() throws LinkageError {
    // MockMvcBuilders holds the static factories, such as standaloneSetup, that produce the
    // StandaloneMockMvcBuilder returned by the next accessor.
    return MockMvcBuilders.class;
  }

  @Override
  public Class<?> StandaloneMockMvcBuilder() throws LinkageError {
    return StandaloneMockMvcBuilder.class;
  }

  @Override
  public Class<?> HttpStatus() throws LinkageError {
    return HttpStatus.class;
  }

  @Override
  public Class<?> MockHttpServletResponse() throws LinkageError {
    // This is the same class as the imported MockHttpServletResponse that getCookieClass inspects;
    // the qualified name makes no difference at run time.
    return org.springframework.mock.web.MockHttpServletResponse.class;
  }

  @Override
  public Class<?> MvcResult() throws LinkageError {
    return MvcResult.class;
  }

  @Override
  public Class<?> ResultActions() throws LinkageError {
    return ResultActions.class;
  }

  @Override
  public Class<?> MockHttpServletRequestBuilder() throws LinkageError {
    return MockHttpServletRequestBuilder.class;
  }

  @Override
  public Class<?> MockMultipartHttpServletRequestBuilder() throws LinkageError {
    return MockMultipartHttpServletRequestBuilder.class;
  }

  @Override
  public Class<?> Part() throws LinkageError {
    // This resolves javax.servlet.http.Part specifically, so if that class cannot be loaded here
    // the call throws LinkageError, whatever servlet API the mock classes themselves use.
    return Part.class;
  }

  @Override
  public Class<?> MockPart() throws LinkageError {
    return MockPart.class;
  }

  @Override
  public Class<?> MockMultipartFile() throws LinkageError {
    return MockMultipartFile.class;
  }

  @Override
  public Class<?> MockMvcRequestBuilders() throws LinkageError {
    // MockMvcRequestBuilders supplies static factories such as get and multipart, which create the
    // two request builder types returned above.
    return MockMvcRequestBuilders.class;
  }

  @Override
  public Class<?> ContentResultMatchers() throws LinkageError {
    return ContentResultMatchers.class;
  }

  @Override
  public Class<?> MockMvcResultMatchers() throws LinkageError {
    // MockMvcResultMatchers is the static entry point that yields the content, model, view, status
    // and cookie matcher types returned around it.
    return MockMvcResultMatchers.class;
  }

  @Override
  public Class<?> ModelResultMatchers() throws LinkageError {
    return ModelResultMatchers.class;
  }

  @Override
  public Class<?> ViewResultMatchers() throws LinkageError {
    return ViewResultMatchers.class;
  }

  @Override
  public Class<?> StatusResultMatchers() throws LinkageError {
    return StatusResultMatchers.class;
  }

  @Override
  public Class<?> CookieResultMatchers() throws LinkageError {
    return CookieResultMatchers.class;
  }

  /**
   * The type is read from addCookie's first parameter rather than by naming a Cookie class. This
   * returns whichever Cookie type the loaded MockHttpServletResponse was built against. It throws
   * NoSuchElementException if MockHttpServletResponse declares no addCookie method.
   */
  @Override
  public Class<?> getCookieClass() {
    // getDeclaredMethods sees only methods declared on MockHttpServletResponse itself, not
    // inherited ones. Only the first parameter of the first addCookie found is read.
    return Arrays.stream(MockHttpServletResponse.class.getDeclaredMethods())
            .filter(method -> method.getName().equals("addCookie"))
            .findFirst()
            .get()
            .getParameters()[0].getType();
  }

  @Override
  public Class<?> Model() throws LinkageError {
    return Model.class;
  }

  @Override
  public Class<?> ModelMap() throws LinkageError {
    return ModelMap.class;
  }

  @Override
  public Class<?> BindingResult() throws LinkageError {
    return BindingResult.class;
  }

  @Override
  public Class<? extends Annotation> PathVariable() throws LinkageError {
    // Typing the result as Class<? extends Annotation> lets it go straight to getAnnotation or
    // isAnnotationPresent without a cast.
    return PathVariable.class;
  }

  @Override
  public Class<?> MultiValueMap() throws LinkageError {
    return MultiValueMap.class;
  }

  @Override
  public Class<?> Repository() throws LinkageError {
    // Repository is Spring Data's base repository interface, so it is returned as a plain Class<?>
    // rather than an annotation type.
    return Repository.class;
  }

  @Override
  public Class<? extends Annotation> Transactional() throws LinkageError {
    // Transactional sits in Spring's transaction package alongside TransactionDefinition, yet it
    // is unguarded. If the transaction classes are missing, this call throws LinkageError while
    // TransactionDefinition() returns null.
    return Transactional.class;
  }

  @Override
  public Class<? extends Annotation> Query() throws LinkageError {
    // Query belongs to Spring Data JPA but, unlike Entity below, it is unguarded. A missing JPA
    // module therefore makes this call throw LinkageError instead of returning empty.
    return Query.class;
  }

  @Override
  public Class<? extends Annotation> SpringBootConfiguration() throws LinkageError {
    return SpringBootConfiguration.class;
  }

  @Override
  public Class<? extends Annotation> SpringBootApplication() throws LinkageError {
    return SpringBootApplication.class;
  }

  @Override
  public Class<? extends Annotation> ModelAttribute() {
    return ModelAttribute.class;
  }

  @Override
  public Class<? extends Annotation> Configuration() {
    return Configuration.class;
  }

  @Override
  public Class<?> Matchers() throws LinkageError {
    // Matchers is Hamcrest's static factory class; it is unguarded, so a class path without
    // Hamcrest makes this call throw LinkageError.
    return Matchers.class;
  }

  /**
   * Entity, Document, Embeddable, MappedSuperclass and GeneratedValue belong to persistence
   * libraries that may be absent. These return empty instead of failing.
   */
  @Override
  public Optional<Class<? extends Annotation>> Entity() {
    // Writing Optional.of(Entity.class) directly here would resolve the literal outside any try. A
    // missing javax.persistence would then escape as NoClassDefFoundError.
    return loadOptionalAnnotation(() -> Entity.class);
  }

  @Override
  public Optional<Class<? extends Annotation>> Document() {
    // Document is the Spring Data MongoDB mapping annotation; when it is absent, this returns
    // empty just as the JPA annotations do.
    return loadOptionalAnnotation(() -> Document.class);
  }

  @Override
  public Optional<Class<? extends Annotation>> Embeddable() {
    return loadOptionalAnnotation(() -> Embeddable.class);
  }

  @Override
  public Optional<Class<? extends Annotation>> MappedSuperclass() {
    return loadOptionalAnnotation(() -> MappedSuperclass.class);
  }

  /**
   * RequestBuilder is the interface that MockMvc.perform accepts, and both request builder types
   * returned above implement it.
   */
  @Override
  public Class<?> RequestBuilder() throws LinkageError {
    return RequestBuilder.class;
  }

  @Override
  public Class<?> KeyHolder() throws LinkageError {
    return KeyHolder.class;
  }

  @Override
  public Optional<Class<? extends Annotation>> GeneratedValue() {
    return loadOptionalAnnotation(() -> GeneratedValue.class);
  }

  /**
   * The supplier delays evaluating the class literal until inside the try. A NoClassDefFoundError
   * from a missing class then becomes Optional.empty() rather than propagating to the caller.
   */
  private Optional<Class<? extends Annotation>> loadOptionalAnnotation(
          Supplier<Class<? extends Annotation>> supplier) {
    try {
      // Optional.of cannot throw here, because a class literal never evaluates to null.
      return Optional.of(supplier.get());
    } catch (LinkageError e) {
      // Catching LinkageError covers NoClassDefFoundError and other linking failures such as
      // IncompatibleClassChangeError, and each of them maps to empty.
      return Optional.empty();
    }
  }

  /**
   * Unlike the Optional accessors, the three transaction accessors signal an absent library with
   * null, so callers must check for null.
   */
  @Override
  public Class<?> TransactionDefinition() {
    try {
      return TransactionDefinition.class;
    } catch (LinkageError e) {
      // The class literal sits inside the try, so a failure to resolve it is caught here instead
      // of reaching the caller.
      return null;
    }
  }

  @Override
  public Class<?> TransactionStatus() {
    try {
      return TransactionStatus.class;
    } catch (LinkageError e) {
      return null;
    }
  }

  @Override
  public Class<?> PlatformTransactionManager() {
    try {
      return PlatformTransactionManager.class;
    } catch (LinkageError e) {
      return null;
    }
  }

  /**
   * Bean validation support is optional; empty means the class could not be linked here.
   */
  @Override
  public Optional<Class<?>> MethodValidationPostProcessor() {
    try {
      // MethodValidationPostProcessor is a class, not an annotation, which is why this returns
      // Optional<Class<?>> rather than the annotation-typed Optional used for Validated.
      return Optional.of(MethodValidationPostProcessor.class);
    } catch (LinkageError e) {
      return Optional.empty();
    }
  }

  @Override
  public Optional<Class<? extends Annotation>> Validated() {
    try {
      // Validated is returned as an annotation type, so when it is present callers can look it up
      // on classes or methods directly.
      return Optional.of(Validated.class);
    } catch (LinkageError e) {
      return Optional.empty();
    }
  }

  /**
   * Not guarded: these Spring bean classes are resolved directly, so a missing library raises
   * LinkageError to the caller.
   */
  @Override
  public Class<?> BeanCreationException() {
    return BeanCreationException.class;
  }

  @Override
  public Class<?> BeanInstantiationException() {
    return BeanInstantiationException.class;
  }

  @Override
  public Class<?> InitializingBean() {
    // InitializingBean is Spring's callback interface whose afterPropertiesSet runs once bean
    // properties are set. Like the two exception classes above, it is returned without a guard.
    return InitializingBean.class;
  }
}
