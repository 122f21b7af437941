package com.webank.mbank.web.util;

import com.webank.mbank.web.WeLog;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Calls public methods by name on a class or an object, for optional libraries that may be absent.
 * A missing class or method, or a failed call, is logged and gives a helper holding null.
 */
public class ReflectHelper {

    private final Class<?> type;
    private final Object object;

    private ReflectHelper(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static ReflectHelper onClass(String className) {
        try {
            return new ReflectHelper(Class.forName(className), null);
        } catch (Throwable e) {
            WeLog.warn("ReflectHelper", "no class " + className);
            return new ReflectHelper(null, null);
        }
    }

    public static ReflectHelper onObject(Object object) {
        return new ReflectHelper(object == null ? null : object.getClass(), object);
    }

    public ReflectHelper call(String name) {
        return callWithArgs(name, new Object[0]);
    }

    /**
     * Calls the first public method of that name whose parameters take args; its result is held
     * by the returned helper.
     */
    public ReflectHelper callWithArgs(String name, Object[] args) {
        if (type != null) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    try {
                        return onObject(method.invoke(object, args));
                    } catch (Throwable e) {
                        WeLog.warn("ReflectHelper", "call " + name + " failed: " + e);
                        return new ReflectHelper(null, null);
                    }
                }
            }
        }
        WeLog.warn("ReflectHelper", "no method " + name);
        return new ReflectHelper(null, null);
    }

    public Object get() {
        return object;
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // A primitive parameter takes its boxed value: the class of its array's default element.
            Class<?> type = parameterTypes[i].isPrimitive()
                    ? Array.get(Array.newInstance(parameterTypes[i], 1), 0).getClass() : parameterTypes[i];
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
