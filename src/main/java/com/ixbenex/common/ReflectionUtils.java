/*
 * Reflection helpers: a check that a class can be loaded, and a builder that collects parameter
 * types and values and then invokes a named method.
 */
package com.ixbenex.common;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtils {

    public static boolean classFound(String className) {
        try {
            // Class.forName also initializes the class, so its static initializers run on a
            // successful check.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Calls one method of a class by name with typed parameters. */
    public static class MethodBuilder {
        private final String mMethodName;
        private Class<?> mClass;
        private final List<Class<?>> mParameterClasses = new ArrayList<>();
        private final List<Object> mParameters = new ArrayList<>();

        public MethodBuilder(Class<?> clazz, String methodName) {
            mClass = clazz;
            mMethodName = methodName;
        }

        /** The class whose static method is called. */
        public MethodBuilder setStatic(Class<?> clazz) {
            mClass = clazz;
            return this;
        }

        /**
         * Calls must come in the method's parameter order; the class given selects the overload,
         * and the object is the argument.
         */
        public MethodBuilder addParam(Class<?> clazz, Object parameter) {
            mParameterClasses.add(clazz);
            mParameters.add(parameter);
            return this;
        }

        public Object execute() throws Exception {
            // getDeclaredMethod sees only methods declared on mClass itself, not inherited ones;
            // setAccessible lets private ones be called.
            Method method = mClass.getDeclaredMethod(mMethodName, mParameterClasses.toArray(new Class<?>[0]));
            method.setAccessible(true);
            // The receiver is null, so an instance method throws NullPointerException, and an
            // exception from the target arrives wrapped in InvocationTargetException.
            return method.invoke(null, mParameters.toArray());
        }
    }
}
