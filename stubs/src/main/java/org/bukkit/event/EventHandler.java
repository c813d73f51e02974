// Stand-in for the Bukkit server API (org.bukkit.event.EventHandler): not the real server, see README.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method as an event handler. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    /** @return when the handler runs */
    EventPriority priority() default EventPriority.NORMAL;

    /** @return whether the handler is skipped for cancelled events */
    boolean ignoreCancelled() default false;
}
