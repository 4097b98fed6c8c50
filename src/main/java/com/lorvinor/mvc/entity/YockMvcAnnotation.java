/*
 * Runtime-retained annotations that the dispatcher reads by reflection: a class-level controller
 * prefix, a method path suffix, and method markers, where @ResponseBody and @ResponseDispatch
 * choose how a handler's return value is written.
 */
package com.lorvinor.mvc.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class YockMvcAnnotation {
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Controller {
		String value() default "";
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface RequestMapping {
		String value();
	}
	
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface ResponseBody {
	} 
	
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface ResponseDispatch {
		String value();
	} 
	
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface ResponseVoid {
	} 
}
