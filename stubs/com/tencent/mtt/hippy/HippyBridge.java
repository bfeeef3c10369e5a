// Stand-in for the Hippy engine's bridge. It does the JS package's part: it calls a native
// module's @HippyMethod by module and method name, with the JS arguments and a Promise, and keeps
// what each Promise got. Events sent to JS are kept by the engine context's module manager.
package com.tencent.mtt.hippy;

import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HippyBridge {
    /** A Promise that keeps every value it was resolved or rejected with. */
    public static final class Answer implements Promise {
        public final List<Object> resolved = Collections.synchronizedList(new ArrayList<>());
        public final List<Object> rejected = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void resolve(Object value) {
            resolved.add(value);
        }

        @Override
        public void reject(Object error) {
            rejected.add(error);
        }
    }

    private final HippyEngine engine;

    HippyBridge(HippyEngine engine) {
        this.engine = engine;
    }

    /**
     * Calls module.method with the given arguments; a Promise parameter gets the returned Answer.
     * JS numbers are narrowed or widened to the parameter's type.
     */
    public Answer call(String moduleName, String methodName, Object... args) {
        HippyNativeModuleBase module = engine.modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            HippyMethod annotation = method.getAnnotation(HippyMethod.class);
            if (annotation == null || !annotation.name().equals(methodName)) {
                continue;
            }
            Answer answer = new Answer();
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == Promise.class ? answer : convert(args[next++], types[i]);
            }
            try {
                method.invoke(module, values);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(moduleName + "." + methodName + " threw", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return answer;
        }
        throw new IllegalArgumentException("no method " + moduleName + "." + methodName);
    }

    public List<HippyModuleManager.Event> events() {
        return engine.engineContext.getModuleManager().events;
    }

    private static Object convert(Object arg, Class<?> type) {
        if (arg instanceof Number) {
            Number number = (Number) arg;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == String.class) {
                return String.valueOf(number);
            }
        }
        return arg;
    }
}
