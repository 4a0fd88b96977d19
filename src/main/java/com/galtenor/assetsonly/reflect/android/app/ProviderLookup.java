/*
 * Reaches into android.app.ActivityThread by reflection to get the current thread object and named
 * fields of it and of its nested AppBindData. Callers chain the handles: currentActivityThread,
 * then boundApplication.get on that object, then AppBindData.providers.get on the result, which
 * reaches the provider list. Every step returns null on any failure, so each result must be
 * checked before it feeds the next step.
 */
package com.galtenor.assetsonly.reflect.android.app;

import java.lang.reflect.Field;

/**
 * Handles on the hidden android.app.ActivityThread, read by reflection.
 */
public class ProviderLookup {
    public static final FieldRef boundApplication = new FieldRef("android.app.ActivityThread", "mBoundApplication");

    /**
     * The process's ActivityThread, or null when it can't be read.
     */
    public static Object currentActivityThread() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static class AppBindData {
        public static final FieldRef providers = new FieldRef("android.app.ActivityThread$AppBindData", "providers");
    }

    /**
     * A field of a hidden class, found by name.
     */
    public static class FieldRef {
        private final String className;
        private final String fieldName;

        FieldRef(String className, String fieldName) {
            this.className = className;
            this.fieldName = fieldName;
        }

        /**
         * The field's value in object, or null when it can't be read.
         */
        public Object get(Object object) {
            try {
                // The class and field are looked up again on every get; nothing is cached between
                // calls.
                Field field = Class.forName(className).getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
