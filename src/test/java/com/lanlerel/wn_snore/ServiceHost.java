/*
 * Gives the tests one AndroidSleepService driven by Robolectric's records of service starts and
 * stops. pump drains the recorded starts first: it builds and creates the service on the first
 * start, then sends each start to it as a start command with a rising id, and sets aside starts of
 * other services. It then drains the recorded stops, destroying the service and dropping its
 * controller, so the next start creates a new one. waitFor calls pump on every poll, so a start
 * the app makes while the looper runs reaches the service in that round.
 */
package com.lanlerel.wn_snore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for AndroidSleepService: Robolectric only records startService and stopService,
 * so this hands each recorded start to one running service and destroys it on a stop, as Android
 * would.
 */
public class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AndroidSleepService> controller;
    /**
     * Keeps rising across service instances and is never reset when a stop destroys the
     * controller.
     */
    int startId = 0;
    /** Starts of other services, for a test to run. */
    public final List<Intent> others = new ArrayList<>();

    /**
     * Null until a start has been pumped, and again after a pumped stop destroyed the service.
     */
    public AndroidSleepService service() {
        return controller == null ? null : controller.get();
    }

    public void pump() {
        Intent intent;
        // Starts are handled before stops, so a start and a stop recorded in the same pump create
        // the service, run the command, then destroy it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(AndroidSleepService.class.getName())) {
                others.add(intent);
                continue;
            }
            // Later starts go to the same instance as further start commands, as Android delivers
            // them to a running service.
            if (controller == null) {
                controller = Robolectric.buildService(AndroidSleepService.class).create();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // A stop recorded while no service runs is drained and dropped.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (controller != null && intent.getComponent().getClassName().equals(AndroidSleepService.class.getName())) {
                controller.destroy();
                controller = null;
            }
        }
    }

    public void waitFor(String what, BooleanSupplier condition) {
        // TestSupport.waitFor idles the main looper first, and pump then runs before each check,
        // so starts posted on the looper are handed over within the same poll.
        TestSupport.waitFor(what, () -> {
            pump();
            return condition.getAsBoolean();
        });
    }
}
