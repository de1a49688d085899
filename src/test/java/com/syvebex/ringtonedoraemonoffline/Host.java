/*
 * Lets tests run several interacting components together. The constructor hooks Robolectric's bind
 * lookup, run() drains the started-service queue, and finish() destroys whatever a bind or run()
 * created. Bound and started services share one controller per class name, so state set through a
 * binder is seen by later start commands. Each IntentService intent, by contrast, gets its own
 * short-lived instance.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Does the host's part under Robolectric, which only records the services that the app starts and
 * binds: it hands each bindService caller the binder of the service that the intent names
 * (creating it once), delivers the started intents to their services (an IntentService's on this
 * thread) and idles the main looper. Make it before the app's components, call run() to let them
 * work, and finish() at the end.
 */
public class Host {

    /**
     * Running services keyed by component class name, so every intent naming the same class
     * reaches one instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The intents bound, which Robolectric lists among the started ones too. */
    private final List<Intent> bound = new ArrayList<>();
    /**
     * The last start id handed out; it is pre-incremented, so the first startCommand gets 1.
     */
    private int startId;

    public Host() {
        try {
            // The private field is reached by reflection, so a Robolectric without it fails right
            // here with IllegalStateException.
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            // Robolectric looks up the binder for each bound intent in this map.
            field.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new HashMap<Object, Object>() {
                @Override
                public Object getOrDefault(Object key, Object none) {
                    Intent intent = ((Intent.FilterComparison) key).getIntent();
                    // Recorded so that run() skips this intent when it also turns up among the
                    // started services.
                    bound.add(intent);
                    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                            intent, intent.getComponent(), service(intent).get().onBind(intent));
                    // get(key) ignores the default that was passed in, so a key that is still
                    // missing yields null.
                    return get(key);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers what the app started until nothing is left, idling the main looper after each. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Each bound record is removed once as it is met, so a bound service is not also
            // started; all other intents are delivered.
            if (!bound.remove(intent)) {
                Class<?> type = type(intent);
                if (IntentService.class.isAssignableFrom(type)) {
                    // Every IntentService intent gets a new instance that is created, handles that
                    // one intent on this thread and is destroyed, so no state carries over between
                    // intents.
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                } else {
                    service(intent).withIntent(intent).startCommand(0, ++startId);
                }
            }
            // Idling after each delivery lets posted work and broadcasts run, and these may start
            // more services that this loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Ends the running services, as the host does when the app ends. */
    public void finish() {
        // Only services created through service() are here; IntentService instances were already
        // destroyed in run().
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /** The controller of the running service that the intent names; onCreate runs on first use. */
    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(type(intent).asSubclass(Service.class), intent);
            // Not create(): that would idle the main looper in the middle of the bindService caller.
            controller.get().onCreate();
            services.put(name, controller);
        }
        return controller;
    }

    private static Class<?> type(Intent intent) {
        try {
            // The component must name a class on the test classpath; a missing class becomes an
            // IllegalStateException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
