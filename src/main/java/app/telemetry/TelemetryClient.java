/*
 * Defines the static ClientTelemetry.API descriptor, built once from a builder and a companion
 * object. The client's constructor hands the context, activity, descriptor and two handlers to its
 * superclass unchanged.
 */
package app.telemetry;

import android.content.Context;

import com.sc.pianosight.WelcomeActivity;

import app.task2.ApiDescriptor;

import apiclient.ClientOptions;
import apiclient.Pitch;
import apiclient.WideMenuPopup;

import merged.MergedCompanion;

public final class TelemetryClient extends WideMenuPopup {
    public static final ApiDescriptor API;

    static {
        MergedCompanion companion = new MergedCompanion(7, false);
        builders.WideMenuPopup builder = new builders.WideMenuPopup(5);
        API = new ApiDescriptor("ClientTelemetry.API", builder, companion);
    }

    public TelemetryClient(Context context, WelcomeActivity welcomeActivity, ApiDescriptor api, ClientOptions callbackHandler, Pitch settingsHandler) {
        super(context, welcomeActivity, api, callbackHandler, settingsHandler);
    }
}
