// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.api;

import github.scarsz.discordsrv.api.events.Event;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandInServer;

/** Keeps the objects subscribed to DiscordSRV events; the host fires events with callEvent. */
public class ApiManager {
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Object listener) {
        if (!subscribers.contains(listener)) {
            subscribers.add(listener);
        }
    }

    public boolean unsubscribe(Object listener) {
        return subscribers.remove(listener);
    }

    /** Host-only: calls each subscriber's public @Subscribe methods whose one parameter accepts the event. */
    public <T extends Event> T callEvent(T event) {
        for (Object listener : subscribers) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                    try {
                        method.setAccessible(true);
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        report(event, listener, e.getCause());
                    } catch (IllegalAccessException e) {
                        report(event, listener, e);
                    }
                }
            }
        }
        return event;
    }

    private static void report(Event event, Object listener, Throwable t) {
        String text = "[DiscordSRV] Failed to pass " + event.getClass().getSimpleName() + " to " + listener.getClass().getName()
                + "\n" + StandInServer.stackTrace(t);
        if (org.bukkit.Bukkit.getServer() instanceof StandInServer server) {
            server.out(text);
        } else {
            System.err.println(text);
        }
    }
}
