// Stand-in for the Hippy engine's module manager. The only JS module is the EventDispatcher, and
// it keeps every event sent to JS, oldest first, for the bridge's caller to read.
package com.tencent.mtt.hippy.modules;

import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HippyModuleManager {
    public static final class Event {
        public final String name;
        public final Object params;

        Event(String name, Object params) {
            this.name = name;
            this.params = params;
        }
    }

    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private final EventDispatcher dispatcher = new EventDispatcher() {
        @Override
        public void receiveNativeEvent(String eventName, Object params) {
            events.add(new Event(eventName, params));
        }
    };

    public <T> T getJavaScriptModule(Class<T> moduleClass) {
        return moduleClass == EventDispatcher.class ? moduleClass.cast(dispatcher) : null;
    }
}
