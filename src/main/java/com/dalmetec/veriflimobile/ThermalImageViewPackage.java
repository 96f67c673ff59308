/*
 * The start of the component: an app adds this package to its React Native host, which then
 * takes ThermalImageViewManager from it and registers the ThermalImageView component.
 */
package com.dalmetec.veriflimobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class ThermalImageViewPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull final ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull final ReactApplicationContext reactContext) {
        return Collections.singletonList(new ThermalImageViewManager(reactContext));
    }
}
