/*
 * Acts as a process-wide singleton that discovers plugin classes by reflection, wires them
 * together, and forwards activity lifecycle events to them. bootstrap registers the instance for
 * activity callbacks. The first onActivityCreated starts a Volley request queue and then reads a
 * master registry of package names, whose per-package PluginRegistry classes list candidate class
 * names. Classes carrying the AetherPlugin annotation become either named services or pending
 * service plugins, and injectDependencies then runs their initializers and attaches each plugin to
 * its service. After that, every lifecycle event reaches each service's activity listener, and
 * getService looks services up by id.
 */
package com.dordenix.aether;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherServicePlugin;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.discovery.AetherSDKRoot;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@AetherSDKRoot
public class AetherSDK implements Application.ActivityLifecycleCallbacks {
    public static final String VERSION = "1.1.0";
    private static final String LOG_TAG = "aether";
    /**
     * Set once by bootstrap; null until then, in which case getService throws for every name.
     */
    private static AetherSDK _instance;

    private RequestQueue mRequestQueue;
    /**
     * Live services keyed by the id from their annotation; filled only during the first
     * onActivityCreated.
     */
    private HashMap<String, AetherServicePlugin> mServices;
    /**
     * Pending service plugins keyed "serviceName:.:pluginId", each holding the implementing class
     * and its instance; emptied by injectDependencies.
     */
    private HashMap<String, AbstractMap.SimpleEntry<Class<?>, Object>> mServicePlugins;

    private boolean initialized = false;

    /**
     * The context must be an Application or the cast throws ClassCastException; calls after the
     * first are ignored, so only the first context's application receives the callbacks.
     */
    public static void bootstrap(Context applicationContext) {
        if (_instance == null) {
            _instance = new AetherSDK();
            ((Application) applicationContext).registerActivityLifecycleCallbacks(_instance);
        }
    }

    /**
     * Before the first activity is created the service map is still empty, so any lookup here
     * throws ServiceNotFoundException.
     */
    public static AetherServicePlugin getService(String serviceName) throws ServiceNotFoundException {
        if (_instance != null && _instance.mServices.containsKey(serviceName)) {
            return _instance.mServices.get(serviceName);
        } else {
            throw new ServiceNotFoundException(serviceName + " not found.");
        }
    }

    private AetherSDK() {
        mServices = new HashMap<>();
        mServicePlugins = new HashMap<>();
    }

    private void initNetwork(Context context) {
        // Disk cache in the app cache directory, capped at 1024 * 1024 = 1048576 bytes.
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap
        BasicNetwork network = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(cache, network);
        // The queue must exist before plugin loading, because registerService hands mRequestQueue
        // to every new service.
        mRequestQueue.start();
    }

    /**
     * Runs initializers on all services first, then on all pending plugins, then attaches each
     * plugin to the service named in its key.
     */
    private void injectDependencies() {
        for(AetherServicePlugin servicePlugin : mServices.values()) {
            runInitializerMethod(servicePlugin);
        }
        for(Object plugin : mServicePlugins.values()) {
            runInitializerMethod(plugin);
        }
        for(String key : mServicePlugins.keySet()) {
            AbstractMap.SimpleEntry<Class<?>, Object> entry = mServicePlugins.get(key);
            // split takes a regex in which '.' matches any character; "maps:.:osm" yields "maps"
            // and "osm".
            String[] keyParts = key.split(":.:");
            String svcName = keyParts[0];
            String pluginId = keyParts[1];
            // A plugin whose service was never registered is dropped without a log entry.
            if (mServices.containsKey(svcName)) {
                mServices.get(svcName).registerPlugin(pluginId, entry.getKey(), entry.getValue());
            }
        }
        mServicePlugins.clear();
    }

    private void loadPluginsFromRegistry(Context ctx) {
        Log.i(LOG_TAG,"Aether SDK is loading plugins...");
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Iterator regIt;
        try {
            // Any failure reaching the master registry aborts loading entirely, leaving no
            // services registered.
            Class classMasterRegistry = classLoader.loadClass("com.dordenix.aether.registry.MasterRegistry");
            Method getPluginClassesMethod = classMasterRegistry.getMethod("getPluginClasses");
            regIt = ((List)getPluginClassesMethod.invoke(classMasterRegistry.newInstance())).iterator();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading AetherSDK Plugins.", e);
            return;
        }
        try {
            while(regIt.hasNext()) {
                String regClass = (String)regIt.next();
                Iterator plugIt;
                try {
                    // Each registry entry is a package name; a failing registry is logged and
                    // skipped while the rest still load.
                    Class pluginRegistry = classLoader.loadClass(regClass +".PluginRegistry");
                    Method getPluginClassesMethod = pluginRegistry.getMethod("getPluginClasses");
                    plugIt = ((List) getPluginClassesMethod.invoke(pluginRegistry.newInstance())).iterator();
                } catch (Exception pluginRegEx) {
                    Log.w(LOG_TAG, "Error loading plugin registry " + regClass, pluginRegEx);
                    continue;
                }
                while(true) {
                    String className;
                    try {
                        // An exception from the iterator ends this registry's list rather than the
                        // whole load.
                        if (!plugIt.hasNext()) {
                            break;
                        }
                        className = (String)plugIt.next();
                    } catch (Exception iterEx) {
                        break;
                    }
                    Class classPlugin;
                    Annotation[] annotations;
                    try {
                        classPlugin = classLoader.loadClass(className);
                        annotations = classPlugin.getAnnotations();
                    } catch (Exception loadEx) {
                        // Classes that cannot be loaded are skipped silently.
                        continue;
                    }
                    try {
                        for (Annotation a : annotations) {
                            Class<? extends Annotation> annotationType = a.annotationType();
                            String canName = annotationType.getCanonicalName();
                            // The annotation is matched by its canonical name and read through
                            // reflection rather than by referencing its type directly.
                            if (canName != null && canName.equals("com.dordenix.aether.discovery.AetherPlugin")) {
                                Method typeMethod = annotationType.getMethod("type");
                                Method idMethod = annotationType.getMethod("id");
                                Method svcMethod = annotationType.getMethod("svc");
                                Object pluginType = typeMethod.invoke(a);
                                Class pluginTypeCls = pluginType.getClass();
                                // type() returns an enum constant, and name() gives its declared
                                // name, such as "Service" or "ServicePlugin".
                                String typeStr = (String)pluginTypeCls.getMethod("name").invoke(pluginType);
                                String id = (String)idMethod.invoke(a);
                                if (typeStr.equals("Service")) {
                                    registerService(id, classPlugin);
                                }
                                if (typeStr.equals("ServicePlugin")) {
                                    String svc = (String)svcMethod.invoke(a);
                                    registerServicePlugin(id, svc, classPlugin);
                                }
                            }
                        }
                    } catch (Exception pluginEx) {
                        Log.w(LOG_TAG, "Error reading plugin " + className, pluginEx);
                        // stop scanning this class's annotations and move on to the next plugin class
                    }
                }
            }
            // Reached only after every registry has been scanned; a RuntimeException thrown by an
            // initializer is caught below, which stops the remaining injection and plugin
            // attachment.
            injectDependencies();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading AetherSDK Plugins.", e);
        }
    }

    /**
     * The first class registered under an id wins, and later ones are only logged. The instance is
     * stored before setRequestQueue runs, so it stays registered even if that call throws.
     */
    private void registerService(String pluginId, Class implementer) {
        try {
            if (mServices.containsKey(pluginId)) {
                Log.w(LOG_TAG, "Skipping duplicate service " + pluginId);
            } else {
                Log.i(LOG_TAG, "Registering Aether Service " + pluginId);
                AetherServicePlugin instance = (AetherServicePlugin) implementer.newInstance();
                mServices.put(pluginId, instance);
                instance.setRequestQueue(mRequestQueue);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error loading service " + pluginId, e);
        }
    }

    private void registerServicePlugin(String pluginId, String serviceName, Class implementer) {
        try {
            // Duplicates are detected per service and id pair, so the same plugin id may appear
            // under different services.
            String key = serviceName + ":.:" + pluginId;
            if (mServicePlugins.containsKey(key)) {
                Log.w(LOG_TAG, "Skipping duplicate service plugin " + key);
            } else {
                Log.i(LOG_TAG, "Registering plugin " + key);
                Object instance = implementer.newInstance();
                // The class is kept with the instance because registerPlugin receives both.
                mServicePlugins.put(key, new AbstractMap.SimpleEntry<Class<?>, Object>(implementer, instance));
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error loading service plugin " + pluginId + " of service " + serviceName, e);
        }
    }

    /**
     * Only the first annotated declared method found is invoked, because of the break below;
     * getDeclaredMethods returns methods in no particular order, and inherited methods are not
     * searched.
     */
    private void runInitializerMethod(Object instance) {
        Method[] methods = instance.getClass().getDeclaredMethods();
        for (Method m : methods) {
            AetherPluginInitializer init = m.getAnnotation(AetherPluginInitializer.class);
            if (init == null) continue;
            Class[] paramTypes = m.getParameterTypes();
            Object[] paramInstances = new Object[paramTypes.length];
            for(int i = 0; i < paramTypes.length; ++i) {
                Class paramCls = paramTypes[i];
                // Each parameter gets a service whose class is assignable to it; if several match,
                // the last one in HashMap iteration order wins. A parameter with no match is
                // passed as null.
                for(AetherServicePlugin candidate : mServices.values()) {
                    if (paramCls.isAssignableFrom(candidate.getClass())) {
                        paramInstances[i] = candidate;
                    }
                }
            }
            try {
                m.invoke(instance, paramInstances);
            } catch (Exception e) {
                // Wrapped unchecked so that it escapes injectDependencies and is logged by
                // loadPluginsFromRegistry's outer handler.
                throw new RuntimeException("Unable to call initializer", e);
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Network setup and loading use the first created activity as their context and run only
        // once. Because loading happens before the loop below, services also receive this first
        // onActivityCreated.
        if (!initialized) {
            initNetwork(activity);
            loadPluginsFromRegistry(activity);
            initialized = true;
        }
        for(AetherServicePlugin servicePlugin : mServices.values()) {
            // Services whose listener is null are skipped; the same pattern repeats in each
            // callback below.
            Application.ActivityLifecycleCallbacks callbacks = servicePlugin.getActivityListener();
            if (callbacks != null) {
                callbacks.onActivityCreated(activity, savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destruction events are forwarded to every service, in HashMap iteration order, after
        // loading.
        for(AetherServicePlugin servicePlugin : mServices.values()) {
            Application.ActivityLifecycleCallbacks callbacks = servicePlugin.getActivityListener();
            if (callbacks != null) {
                callbacks.onActivityDestroyed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause is forwarded with no ordering guarantee between services.
        for(AetherServicePlugin servicePlugin : mServices.values()) {
            Application.ActivityLifecycleCallbacks callbacks = servicePlugin.getActivityListener();
            if (callbacks != null) {
                callbacks.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume is forwarded to each service listener present at this moment.
        for(AetherServicePlugin servicePlugin : mServices.values()) {
            Application.ActivityLifecycleCallbacks callbacks = servicePlugin.getActivityListener();
            if (callbacks != null) {
                callbacks.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // outState is passed through unchanged, so every service writes into the same Bundle.
        for(AetherServicePlugin servicePlugin : mServices.values()) {
            Application.ActivityLifecycleCallbacks callbacks = servicePlugin.getActivityListener();
            if (callbacks != null) {
                callbacks.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Start is forwarded; before the first creation the service map is empty, so nothing is
        // called.
        for(AetherServicePlugin servicePlugin : mServices.values()) {
            Application.ActivityLifecycleCallbacks callbacks = servicePlugin.getActivityListener();
            if (callbacks != null) {
                callbacks.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stop is forwarded the same way to every non-null listener.
        for(AetherServicePlugin servicePlugin : mServices.values()) {
            Application.ActivityLifecycleCallbacks callbacks = servicePlugin.getActivityListener();
            if (callbacks != null) {
                callbacks.onActivityStopped(activity);
            }
        }
    }
}
