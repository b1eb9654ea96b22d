/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter that returns an array of another entity type: the rows of that type whose
 * reference column points at this entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OneToMany {
}
