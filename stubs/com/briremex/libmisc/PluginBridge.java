// Stand-in: a small working replacement for the outside plugin framework bridge. A plugin is the
// class-path resource plugins/<plugin id>.properties: each key an extension point's class name,
// each value a comma-separated list of class names. Classes load through the thread's context
// class loader.
package com.briremex.libmisc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class PluginBridge {

    private static final Map<String, PluginBridge> BRIDGES = new HashMap<String, PluginBridge>();

    private final String name;

    private PluginBridge(final String name) {
        this.name = name;
    }

    /** One bridge per name, made on first use. */
    public static synchronized PluginBridge getInstance(final String name) {
        PluginBridge bridge = BRIDGES.get(name);
        if (bridge == null) {
            bridge = new PluginBridge(name);
            BRIDGES.put(name, bridge);
        }
        return bridge;
    }

    /** A class that a plugin offers for an extension point. */
    public static final class Plugin<T> {
        private final Class<T> pluginClass;

        Plugin(final Class<T> pluginClass) {
            this.pluginClass = pluginClass;
        }

        public Class<T> getPlugin() {
            return pluginClass;
        }
    }

    /**
     * The first class the plugin lists for the extension point. The name is ID or ID@EXTENSION;
     * the part from '@' on does not change the lookup.
     */
    public <T> Plugin<T> getPlugin(final Class<T> extensionPoint, final String name) {
        final String pluginId = name.split("@", 2)[0];
        final List<Class<T>> classes = getAllClassesForExtensionPoint(extensionPoint, pluginId);
        if (classes.isEmpty()) {
            throw new IllegalArgumentException("The plugin [" + pluginId + "] in [" + this.name
                    + "] has no class for " + extensionPoint.getName());
        }
        return new Plugin<T>(classes.get(0));
    }

    /**
     * Every class the plugin lists for the extension point. An unknown plugin, or a listed class
     * that can't be loaded, is an IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T> List<Class<T>> getAllClassesForExtensionPoint(final Class<T> extensionPoint,
            final String pluginId) {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final Properties descriptor = new Properties();
        try (InputStream in = loader.getResourceAsStream("plugins/" + pluginId + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin [" + pluginId + "] in [" + name + "]");
            }
            descriptor.load(in);
        } catch (final IOException e) {
            throw new IllegalArgumentException("Unable to read the plugin [" + pluginId + "]: " + e.getMessage(), e);
        }
        final List<Class<T>> classes = new ArrayList<Class<T>>();
        for (final String className : descriptor.getProperty(extensionPoint.getName(), "").split(",")) {
            if (!className.trim().isEmpty()) {
                try {
                    classes.add((Class<T>) Class.forName(className.trim(), true, loader));
                } catch (final ClassNotFoundException e) {
                    throw new IllegalArgumentException("The plugin [" + pluginId + "] names a missing class: " + className, e);
                }
            }
        }
        return classes;
    }
}
