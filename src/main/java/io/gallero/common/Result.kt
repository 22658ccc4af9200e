/*
 * Makes the standard kotlin.Result usable under the common package name.
 */
package io.gallero.common

typealias Result<T> = kotlin.Result<T>
