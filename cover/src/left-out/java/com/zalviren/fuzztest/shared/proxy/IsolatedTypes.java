/*
 * Declares one accessor per library or annotation type, each returning that type's Class object,
 * so callers can reflect on Spring MVC test, Spring Data, transaction, validation and persistence
 * types through an implementation such as IsolatedTypesImpl. The declarations show three ways to
 * report a missing type: accessors that declare LinkageError may throw it, Optional accessors
 * return empty, and Nullable accessors may return null. The accessors take no arguments and need
 * no particular call order.
 */
package com.zalviren.fuzztest.shared.proxy;

import java.lang.annotation.Annotation;
import java.util.Optional;

import javax.annotation.Nullable;

public interface IsolatedTypes {
  /**
   * LinkageError is unchecked, so the throws clause only records that resolving the class may fail
   * and that the error then reaches the caller.
   */
  Class<?> MockMvc() throws LinkageError;

  Class<?> MockMvcBuilders() throws LinkageError;

  Class<?> StandaloneMockMvcBuilder() throws LinkageError;

  Class<?> HttpStatus() throws LinkageError;

  Class<?> MockHttpServletResponse() throws LinkageError;

  Class<?> MvcResult() throws LinkageError;

  Class<?> ResultActions() throws LinkageError;

  Class<?> MockHttpServletRequestBuilder() throws LinkageError;

  Class<?> MockMultipartHttpServletRequestBuilder() throws LinkageError;

  Class<?> MockPart() throws LinkageError;

  Class<?> Part() throws LinkageError;

  Class<?> MockMultipartFile() throws LinkageError;

  Class<?> MockMvcRequestBuilders() throws LinkageError;

  Class<?> ContentResultMatchers() throws LinkageError;

  Class<?> MockMvcResultMatchers() throws LinkageError;

  Class<?> ModelResultMatchers() throws LinkageError;

  Class<?> ViewResultMatchers() throws LinkageError;

  Class<?> StatusResultMatchers() throws LinkageError;

  Class<?> CookieResultMatchers() throws LinkageError;

  Class<?> Model() throws LinkageError;

  Class<?> ModelMap() throws LinkageError;

  Class<?> BindingResult() throws LinkageError;

  /**
   * The result is typed as an annotation class, so callers can pass it to getAnnotation or
   * isAnnotationPresent without a cast.
   */
  Class<? extends Annotation> PathVariable() throws LinkageError;

  Class<?> MultiValueMap() throws LinkageError;

  Class<?> Repository() throws LinkageError;

  Class<? extends Annotation> Transactional() throws LinkageError;

  Class<? extends Annotation> Query() throws LinkageError;

  Class<? extends Annotation> SpringBootConfiguration() throws LinkageError;

  Class<? extends Annotation> SpringBootApplication() throws LinkageError;

  Class<? extends Annotation> ModelAttribute() throws LinkageError;

  Class<? extends Annotation> Configuration() throws LinkageError;

  /**
   * From here on, a missing type is reported as an empty Optional rather than an error;
   * IsolatedTypesImpl turns a LinkageError into empty.
   */
  Optional<Class<? extends Annotation>> Entity();

  Optional<Class<? extends Annotation>> Document();

  Optional<Class<? extends Annotation>> Embeddable();

  Optional<Class<? extends Annotation>> MappedSuperclass();

  Optional<Class<? extends Annotation>> GeneratedValue();

  /**
   * IsolatedTypesImpl does not name this class directly; it takes it from the first parameter of
   * an addCookie method.
   */
  Class<?> getCookieClass() throws LinkageError;

  Class<?> Matchers() throws LinkageError;

  Class<?> RequestBuilder() throws LinkageError;

  Class<?> KeyHolder() throws LinkageError;

  /**
   * IsolatedTypesImpl returns null for this accessor and the next two when the class fails to
   * link, so callers need a null check.
   */
  Class<?> PlatformTransactionManager();

  Class<?> TransactionDefinition();

  Class<?> TransactionStatus();

  Optional<Class<?>> MethodValidationPostProcessor();

  Optional<Class<? extends Annotation>> Validated();

  Class<?> BeanCreationException();

  Class<?> BeanInstantiationException();

  Class<?> InitialzingBean();

  /**
   * Each Nullable accessor may return null; IsolatedTypesImpl returns a class literal for all of
   * them.
   */
  @Nullable
  Class<? extends Annotation> InTestsUseClasses();

  @Nullable
  Class<? extends Annotation> InTestsUseStrings();

  @Nullable
  Class<? extends Annotation> InTestsUseEnums();

  @Nullable
  Class<? extends Annotation> InTestsUseCharacters();

  @Nullable
  Class<? extends Annotation> InTestsUseBytes();

  @Nullable
  Class<? extends Annotation> InTestsUseShorts();

  @Nullable
  Class<? extends Annotation> InTestsUseIntegers();

  @Nullable
  Class<? extends Annotation> InTestsUseLongs();

  @Nullable
  Class<? extends Annotation> InTestsUseFloats();

  @Nullable
  Class<? extends Annotation> InTestsUseDoubles();

  @Nullable
  Class<? extends Annotation> InterestingTestFactory();
}
