/*
 * Test helper that drives the app's screens as a user would: it opens a screen by tapping the
 * launcher, taps and long-presses list rows, opens the toolbar menu and binds services. After each
 * step it calls host.run(), so work that the step queued, such as started services or binds, runs
 * before the test checks anything. start records each controller in a static list, and end tears
 * those screens down and clears the list. end must therefore run before host.finish() in every
 * test that opened a screen.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives the screens as a user does, for their tests; the Host runs the services they start. */
public final class Screens {

    /** The screens opened and not yet ended. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Screens() {
    }

    /** Opens the screen as the launcher does: taps its row there and starts the intent that sends. */
    public static <T extends Activity> ActivityController<T> start(Host host, Class<T> screen) {
        // A fresh launcher is set up on every call. Its rows are tapped in order, and the intent
        // each tap starts is taken and compared, so the first row that opens the screen wins.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            // getNextStartedActivity takes the intent off the queue, so each tap's intent is read
            // exactly once.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                // The screen is built from the launcher's own intent, so it gets the extras the
                // launcher puts there; setup() brings it to resumed.
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
                // Recorded here so that end can destroy the screen; a screen left open would keep
                // its receivers registered.
                opened.add(controller);
                host.run();
                return controller;
            }
        }
        // No launcher row started an activity of this class.
        throw new AssertionError(screen.getName() + " is not listed");
    }

    /**
     * Ends the opened screens as the host ends the app, before host.finish(): they unbind and take
     * back their receivers from LocalBroadcastManager, which outlives a test.
     */
    public static void end(Host host) {
        for (ActivityController<?> controller : opened) {
            // The calls follow the lifecycle order, so onPause and onStop run before onDestroy, as
            // they do when the app closes.
            controller.pause().stop().destroy();
        }
        // The list is static and outlives the test instance, so it is emptied here for the next
        // test.
        opened.clear();
        host.run();
    }

    /** The service as a component of the app gets it: bound through the host. */
    public static <S extends Service> S service(Host host, Class<S> type) {
        // A holder list, because the anonymous connection can only write into a final variable; it
        // is filled only when host.run() delivers the bind.
        final List<Object> services = new ArrayList<>();
        RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), type),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        services.add(((ServiceBinder<?>) binder).serviceReference.get());
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.run();
        // If the bind never connected, the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        return type.cast(services.get(0));
    }

    /** The row of the screen's list at the position. */
    public static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // This works only for rows the RecyclerView has bound; for other positions the view holder
        // is null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at the position. */
    public static void tap(Host host, Activity screen, int position) {
        row(screen, position).performClick();
        host.run();
    }

    /**
     * Long-presses the row at the position and, when the choice is not null, chooses the item of
     * its context menu with that title. Returns the titles the menu offered.
     */
    public static List<String> longPress(Host host, Activity screen, int position, String choice) {
        row(screen, position).performLongClick();
        // The context menu is expected to be the most recent dialog, shown as an AlertDialog whose
        // adapter items are MenuItems.
        Dialog menu = ShadowDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf((AlertDialog) menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shadow.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) shadow.getAdapter().getItem(i)).getTitle().toString());
        }
        if (choice != null) {
            shadow.clickOnItem(titles.indexOf(choice));
            host.run();
        }
        return titles;
    }

    /** The options menu of the screen's toolbar, prepared as when it opens. */
    public static Menu options(Host host, Activity screen) {
        // Invalidating and then running the host rebuilds the toolbar menu. onPrepareOptionsMenu
        // is then called by hand, because no menu is actually opened.
        screen.invalidateOptionsMenu();
        host.run();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses the options menu item (one in a submenu too); tells whether the screen handled it. */
    public static boolean choose(Host host, Activity screen, int itemId) {
        // Flags are 0, so the item is performed as a plain tap; submenu items are found by their
        // id too.
        boolean handled = options(host, screen).performIdentifierAction(itemId, 0);
        host.run();
        return handled;
    }
}
