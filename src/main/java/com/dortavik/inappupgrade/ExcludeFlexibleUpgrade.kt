/*
 * Runtime-visible marker that stops update checks for an annotated activity class.
 */
package com.dortavik.inappupgrade

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ExcludeFlexibleUpgrade
