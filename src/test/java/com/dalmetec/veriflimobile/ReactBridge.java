/*
 * Plays React Native's host for the example and the tests, whose JavaScript engine and native
 * bridge can't run on the JVM: it builds the contexts as React Native does, takes the manager from
 * the ReactPackage, creates views with a tag, dispatches commands by name and records every event
 * that reaches the RCTEventEmitter.
 */
package com.dalmetec.veriflimobile;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

public class ReactBridge {

    /**
     * React Native's Arguments.createMap makes a native map, which can't load here; robolectric.properties
     * puts this pure-Java one in its place on every thread.
     */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        public static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    public record Event(int viewTag, String name, WritableMap data) {
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext appContext = new ReactApplicationContext(activity);
    public final ThemedReactContext context;
    public final ThermalImageViewManager manager;

    public ReactBridge(final boolean print) {
        CatalystInstance instance = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        doReturn(new RCTEventEmitter() {
            @Override
            public void receiveEvent(int viewTag, String name, WritableMap data) {
                events.add(new Event(viewTag, name, data));
                if (print) {
                    System.out.println("event: view " + viewTag + " " + name + " " + data);
                }
            }

            @Override
            public void receiveTouches(String name, WritableArray touches, WritableArray changedIndices) {
            }
        }).when(instance).getJSModule(RCTEventEmitter.class);
        appContext.initializeWithInstance(instance);
        appContext.onHostResume(activity);
        context = new ThemedReactContext(appContext, activity);
        manager = (ThermalImageViewManager) new ThermalImageViewPackage().createViewManagers(appContext).get(0);
    }

    public ThermalImageView createView(final int tag) {
        return manager.createView(tag, context, null, null, null);
    }

    public void command(final ThermalImageView view, final String name, final Object... args) {
        manager.receiveCommand(view, manager.getCommandsMap().get(name), JavaOnlyArray.of(args));
    }

    public List<Event> events(final String name) {
        return events.stream().filter(e -> e.name().equals(name)).collect(Collectors.toList());
    }

    /**
     * Runs the main looper, where the view posts its changes, until the condition holds; fails
     * after five seconds.
     */
    public void await(final String what, final BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
