/*
 * Creates the app's single AppComponent once per process in onCreate, which runs before any
 * activity starts. It then hands the component out to the base fragments through getComponent.
 */
package com.zennelio.heishopbrazil;

import android.app.Application;

import di.AppComponent;
import di.AppComponentImpl;

/**
 * The app: it builds the component that injects the screens.
 */
public class ShopApplication extends Application {
    private AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        component = new AppComponentImpl(this);
    }

    public AppComponent getComponent() {
        return component;
    }
}
