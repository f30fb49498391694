/*
 * An empty final class declaring no fields or methods.
 */
package com.gmail.heagoo.resources;

public final class ResourceRoot {
}
