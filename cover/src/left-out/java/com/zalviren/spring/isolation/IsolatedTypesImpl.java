/*
 * Supplies the interface's classes as class literals for Spring MVC test, Spring Data,
 * transaction, validation, servlet, persistence, Hamcrest and project annotation types. A literal
 * is resolved when its return line runs, so a class missing from the classpath shows up there as a
 * LinkageError. Most accessors let that error propagate. The Entity, Document, Embeddable,
 * MappedSuperclass, GeneratedValue, MethodValidationPostProcessor and Validated accessors catch it
 * and return an empty Optional. The three transaction accessors return null instead. The class has
 * no fields, so its methods keep no state and can be called in any order.
 */
package com.zalviren.spring.isolation;

import com.zalviren.cover.annotations.InTestsUseBytes;
import com.zalviren.cover.annotations.InTestsUseCharacters;
import com.zalviren.cover.annotations.InTestsUseClasses;
import com.zalviren.cover.annotations.InTestsUseDoubles;
import com.zalviren.cover.annotations.InTestsUseEnums;
import com.zalviren.cover.annotations.InTestsUseFloats;
import com.zalviren.cover.annotations.InTestsUseIntegers;
import com.zalviren.cover.annotations.InTestsUseLongs;
import com.zalviren.cover.annotations.InTestsUseShorts;
import com.zalviren.cover.annotations.InTestsUseStrings;
import com.zalviren.cover.annotations.InterestingTestFactory;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;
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

public class IsolatedTypesImpl implements IsolatedTypes {
  /**
   * There is no catch here, so a LinkageError from resolving the literal reaches the caller, as
   * the interface's throws clause allows.
   */
  @Override
  public Class<?> MockMvc() throws LinkageError {
    return MockMvc.class;
  }

  @Override
  public Class<?> MockMvcBuilders() throws LinkageError {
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
    return MockHttpServletResponse.class;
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

  /**
   * Part comes from the servlet API rather than Spring. Each literal links on its own, so a
   * missing library fails only the accessors that name its types.
   */
  @Override
  public Class<?> Part() throws LinkageError {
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
    return MockMvcRequestBuilders.class;
  }

  @Override
  public Class<?> ContentResultMatchers() throws LinkageError {
    return ContentResultMatchers.class;
  }

  @Override
  public Class<?> MockMvcResultMatchers() throws LinkageError {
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

  /**
   * The declared type makes the compiler check that PathVariable is an annotation; a
   * non-annotation literal here would not compile.
   */
  @Override
  public Class<? extends Annotation> PathVariable() throws LinkageError {
    return PathVariable.class;
  }

  @Override
  public Class<?> MultiValueMap() throws LinkageError {
    return MultiValueMap.class;
  }

  @Override
  public Class<?> Repository() throws LinkageError {
    return Repository.class;
  }

  @Override
  public Class<? extends Annotation> Transactional() throws LinkageError {
    return Transactional.class;
  }

  @Override
  public Class<? extends Annotation> Query() throws LinkageError {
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

  /**
   * This override drops the throws clause, but LinkageError is unchecked, so a failure to resolve
   * the literal still propagates.
   */
  @Override
  public Class<? extends Annotation> ModelAttribute() {
    return ModelAttribute.class;
  }

  @Override
  public Class<? extends Annotation> Configuration() {
    return Configuration.class;
  }

  /**
   * Matchers comes from Hamcrest, outside Spring, and it too is resolved only when this method
   * runs.
   */
  @Override
  public Class<?> Matchers() throws LinkageError {
    return Matchers.class;
  }

  /**
   * The lambda puts the class literal inside the supplier. The literal is therefore resolved only
   * when loadOptionalAnnotation calls get() within its try. For example, without the persistence
   * library on the classpath, this returns Optional.empty() instead of throwing.
   */
  @Override
  public Optional<Class<? extends Annotation>> Entity() {
    return loadOptionalAnnotation(() -> Entity.class);
  }

  @Override
  public Optional<Class<? extends Annotation>> Document() {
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
   * Derives the cookie type from the signature of MockHttpServletResponse.addCookie, so the result
   * follows whichever Cookie class that linked method declares, and this file never names it.
   * getDeclaredMethods returns methods in no fixed order, so findFirst takes whichever addCookie
   * it meets first. With no addCookie declared, get() throws NoSuchElementException.
   */
  @Override
  public Class<?> getCookieClass() {
    return Arrays.stream(MockHttpServletResponse.class.getDeclaredMethods())
        .filter(method -> method.getName().equals("addCookie"))
        .findFirst()
        .get()
        .getParameters()[0]
        .getType();
  }

  /**
   * Central handler for the optional annotation accessors. Only LinkageError is caught and mapped
   * to empty; any other exception or error thrown by the supplier propagates. Optional.of rejects
   * null, which is fine here because a class literal is never null.
   */
  private Optional<Class<? extends Annotation>> loadOptionalAnnotation(
      Supplier<Class<? extends Annotation>> supplier) {
    try {
      return Optional.of(supplier.get());
    } catch (LinkageError e) {
      return Optional.empty();
    }
  }

  /**
   * Here the literal sits directly inside the try, so a link failure is caught in this method and
   * becomes a null return rather than an Optional.
   */
  @Override
  public Class<?> TransactionDefinition() {
    try {
      return TransactionDefinition.class;
    } catch (LinkageError e) {
      return null;
    }
  }

  /**
   * Same pattern as the accessor above: null when the class cannot be linked, otherwise the
   * literal.
   */
  @Override
  public Class<?> TransactionStatus() {
    try {
      return TransactionStatus.class;
    } catch (LinkageError e) {
      return null;
    }
  }

  /**
   * Callers receive null rather than an error when the transaction library is absent, so any use
   * of the result must check for null first.
   */
  @Override
  public Class<?> PlatformTransactionManager() {
    try {
      return PlatformTransactionManager.class;
    } catch (LinkageError e) {
      return null;
    }
  }

  /**
   * This repeats loadOptionalAnnotation's catch inline, because the result type is
   * Optional<Class<?>> and not an annotation class, so the helper's supplier type does not fit.
   */
  @Override
  public Optional<Class<?>> MethodValidationPostProcessor() {
    try {
      return Optional.of(MethodValidationPostProcessor.class);
    } catch (LinkageError e) {
      return Optional.empty();
    }
  }

  /**
   * The literal is resolved inside the try, so a missing validation package yields an empty
   * Optional.
   */
  @Override
  public Optional<Class<? extends Annotation>> Validated() {
    try {
      return Optional.of(Validated.class);
    } catch (LinkageError e) {
      return Optional.empty();
    }
  }

  /**
   * Plain literals with no catch, so a link failure here propagates, unlike the transaction and
   * validation accessors above.
   */
  @Override
  public Class<?> BeanCreationException() {
    return BeanCreationException.class;
  }

  @Override
  public Class<?> BeanInstantiationException() {
    return BeanInstantiationException.class;
  }

  /**
   * Returns InitializingBean.class under the interface's method name, with no catch.
   */
  @Override
  public Class<?> InitialzingBean() {
    return InitializingBean.class;
  }

  /**
   * The remaining accessors return annotations from the project's own package. The interface marks
   * them Nullable, but a class literal is never null, so these overrides always return a class or
   * throw LinkageError.
   */
  @Override
  public Class<? extends Annotation> InTestsUseClasses() {
    return InTestsUseClasses.class;
  }

  @Nullable
  @Override
  public Class<? extends Annotation> InTestsUseStrings() {
    return InTestsUseStrings.class;
  }

  @Nullable
  @Override
  public Class<? extends Annotation> InTestsUseEnums() {
    return InTestsUseEnums.class;
  }

  @Nullable
  @Override
  public Class<? extends Annotation> InTestsUseCharacters() {
    return InTestsUseCharacters.class;
  }

  @Nullable
  @Override
  public Class<? extends Annotation> InTestsUseBytes() {
    return InTestsUseBytes.class;
  }

  @Nullable
  @Override
  public Class<? extends Annotation> InTestsUseShorts() {
    return InTestsUseShorts.class;
  }

  @Nullable
  @Override
  public Class<? extends Annotation> InTestsUseIntegers() {
    return InTestsUseIntegers.class;
  }

  @Nullable
  @Override
  public Class<? extends Annotation> InTestsUseLongs() {
    return InTestsUseLongs.class;
  }

  @Nullable
  @Override
  public Class<? extends Annotation> InTestsUseFloats() {
    return InTestsUseFloats.class;
  }

  @Nullable
  @Override
  public Class<? extends Annotation> InTestsUseDoubles() {
    return InTestsUseDoubles.class;
  }

  /**
   * Like the other project annotation accessors, this returns its literal with no catch, so a
   * missing annotation class surfaces as a LinkageError.
   */
  @Override
  public Class<? extends Annotation> InterestingTestFactory() {
    return InterestingTestFactory.class;
  }
}
