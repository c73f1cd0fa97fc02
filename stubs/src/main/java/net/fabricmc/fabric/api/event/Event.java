// Stand-in for Fabric API's event: the handlers registered for it.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();

    public void register(T handler) {
        handlers.add(handler);
    }

    /** Calls every handler; the loader does this when the event happens. */
    public void forEach(Consumer<T> call) {
        handlers.forEach(call);
    }
}
