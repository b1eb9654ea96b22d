/*
 * Empty final class with no fields or methods.
 */
package com.zalviria.model.summary;

public final class ModelPlaceholder{
}
