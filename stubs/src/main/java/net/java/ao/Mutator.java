/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the column a setter writes, instead of the one derived from the method name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mutator {
	String value();
}
