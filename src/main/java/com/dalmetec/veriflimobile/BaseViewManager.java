/*
 * The base of this component's view managers: a SimpleViewManager that can set up the thermal
 * SDK, which must be done before the SDK's discovery is used.
 */
package com.dalmetec.veriflimobile;

import android.content.Context;
import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;
import com.flir.thermalsdk.ThermalSdk;

public abstract class BaseViewManager<T extends View> extends SimpleViewManager<T> {

    protected void initThermalSDK(final Context context) {
        ThermalSdk.init(context);
    }
}
