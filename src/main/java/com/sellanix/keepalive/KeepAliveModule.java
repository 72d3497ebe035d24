/*
 * Gives React Native JavaScript, under the name KeepAlive, a start call that launches
 * KeepAliveService and a stop call that ends it, both through the application context.
 */
package com.sellanix.keepalive;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class KeepAliveModule extends ReactContextBaseJavaModule {

    public KeepAliveModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "KeepAlive";
    }

    /**
     * Запустить foreground-сервис.
     */
    @ReactMethod
    public void start() {
        Context ctx = getReactApplicationContext().getApplicationContext();
        Intent intent = new Intent(ctx, KeepAliveService.class);

        // From API 26 on, startForegroundService is required to start a service from the
        // background, and the service must then call startForeground, which KeepAliveService does
        // in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    /**
     * Остановить foreground-сервис.
     */
    @ReactMethod
    public void stop() {
        Context ctx = getReactApplicationContext().getApplicationContext();
        ctx.stopService(new Intent(ctx, KeepAliveService.class));
    }
}
