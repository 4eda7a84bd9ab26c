/*
 * Each static method stands in for one method called on an existing
 * javax.management.modelmbean.RequiredModelMBean: the target instance comes in as the first
 * parameter and serves as the receiver for the checks. Only the file-create and file-write checks
 * run, in that order, and no delete check is made for these calls. After both checks return, the
 * same method is invoked on the instance with the same arguments, and its result or checked
 * exceptions pass straight back to the caller. The key for each check is the class name, the
 * method name and its JVM descriptor.
 */
package com.zalviren.cover.wrappers.javax.management.modelmbean;

import com.zalviren.cover.agent.defender.Runtime;
import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.Notification;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

public class RequiredModelMBean {
  /**
   * The two Attribute values are handed to the checks in parameter order, old value first.
   */
  public static void sendAttributeChangeNotification(
      javax.management.modelmbean.RequiredModelMBean modelMBean,
      Attribute oldValue,
      Attribute newValue)
      throws MBeanException, RuntimeOperationsException {
    Runtime.checkFileCreate(
        "javax.management.modelmbean.RequiredModelMBean.sendAttributeChangeNotification:(Ljavax/management/Attribute;Ljavax/management/Attribute;)V",
        modelMBean,
        new Object[] {oldValue, newValue});
    Runtime.checkFileWrite(
        "javax.management.modelmbean.RequiredModelMBean.sendAttributeChangeNotification:(Ljavax/management/Attribute;Ljavax/management/Attribute;)V",
        modelMBean,
        new Object[] {oldValue, newValue});
    // If modelMBean is null, both checks have already run before this call throws a
    // NullPointerException.
    modelMBean.sendAttributeChangeNotification(oldValue, newValue);
  }

  /**
   * Wraps the overload that takes a ready-built AttributeChangeNotification, and the descriptor
   * separates it from the overload that takes two Attribute values.
   */
  public static void sendAttributeChangeNotification(
      javax.management.modelmbean.RequiredModelMBean modelMBean,
      AttributeChangeNotification notification)
      throws MBeanException, RuntimeOperationsException {
    Runtime.checkFileCreate(
        "javax.management.modelmbean.RequiredModelMBean.sendAttributeChangeNotification:(Ljavax/management/AttributeChangeNotification;)V",
        modelMBean,
        new Object[] {notification});
    Runtime.checkFileWrite(
        "javax.management.modelmbean.RequiredModelMBean.sendAttributeChangeNotification:(Ljavax/management/AttributeChangeNotification;)V",
        modelMBean,
        new Object[] {notification});
    modelMBean.sendAttributeChangeNotification(notification);
  }

  /**
   * Wraps the String overload; the descriptor "(Ljava/lang/String;)V" distinguishes it from the
   * Notification overload below.
   */
  public static void sendNotification(
      javax.management.modelmbean.RequiredModelMBean modelMBean,
      String message)
      throws MBeanException, RuntimeOperationsException {
    Runtime.checkFileCreate(
        "javax.management.modelmbean.RequiredModelMBean.sendNotification:(Ljava/lang/String;)V",
        modelMBean,
        new Object[] {message});
    Runtime.checkFileWrite(
        "javax.management.modelmbean.RequiredModelMBean.sendNotification:(Ljava/lang/String;)V",
        modelMBean,
        new Object[] {message});
    modelMBean.sendNotification(message);
  }

  /**
   * The notification object itself is the single check argument.
   */
  public static void sendNotification(
      javax.management.modelmbean.RequiredModelMBean modelMBean,
      Notification notification)
      throws MBeanException, RuntimeOperationsException {
    Runtime.checkFileCreate(
        "javax.management.modelmbean.RequiredModelMBean.sendNotification:(Ljavax/management/Notification;)V",
        modelMBean,
        new Object[] {notification});
    Runtime.checkFileWrite(
        "javax.management.modelmbean.RequiredModelMBean.sendNotification:(Ljavax/management/Notification;)V",
        modelMBean,
        new Object[] {notification});
    modelMBean.sendNotification(notification);
  }

  /**
   * Wraps setAttribute; the four checked exceptions it declares come only from the underlying
   * call, because this method adds no handling of its own.
   */
  public static void setAttribute(
      javax.management.modelmbean.RequiredModelMBean modelMBean,
      Attribute attribute)
      throws AttributeNotFoundException, InvalidAttributeValueException,
          MBeanException, ReflectionException {
    Runtime.checkFileCreate(
        "javax.management.modelmbean.RequiredModelMBean.setAttribute:(Ljavax/management/Attribute;)V",
        modelMBean,
        new Object[] {attribute});
    Runtime.checkFileWrite(
        "javax.management.modelmbean.RequiredModelMBean.setAttribute:(Ljavax/management/Attribute;)V",
        modelMBean,
        new Object[] {attribute});
    modelMBean.setAttribute(attribute);
  }

  /**
   * Unlike the other wrappers this one declares no checked exceptions, and its descriptor ends in
   * an AttributeList return type.
   */
  public static AttributeList setAttributes(
      javax.management.modelmbean.RequiredModelMBean modelMBean,
      AttributeList attributes) {
    Runtime.checkFileCreate(
        "javax.management.modelmbean.RequiredModelMBean.setAttributes:(Ljavax/management/AttributeList;)Ljavax/management/AttributeList;",
        modelMBean,
        new Object[] {attributes});
    Runtime.checkFileWrite(
        "javax.management.modelmbean.RequiredModelMBean.setAttributes:(Ljavax/management/AttributeList;)Ljavax/management/AttributeList;",
        modelMBean,
        new Object[] {attributes});
    // Returns the AttributeList produced by the instance without inspecting or changing it.
    return modelMBean.setAttributes(attributes);
  }
}
