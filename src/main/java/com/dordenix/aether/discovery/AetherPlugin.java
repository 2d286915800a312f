package com.dordenix.aether.discovery;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to declare a class as an Aether Service Plugin.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AetherPlugin
{
    /**
     * Both id and type have no defaults, so every use must supply them.
     */
    String id();
    AetherPluginType type();

    // Which backend services this plugin will respond to.
    String svc() default "none";
}
