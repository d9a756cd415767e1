package com.welnora.minecloud.base;

import com.welnora.minecloud.AppHost;

/**
 * The manifest's Application as Robolectric starts it in tests (Robolectric takes a class named
 * Test + the manifest's Application class, in its package, when there is one): AppApplication
 * itself, on a phone that AppHost sets up before AppApplication.onCreate runs.
 */
public class TestAppApplication extends AppApplication {

    @Override
    public void onCreate() {
        try {
            AppHost.beforeAppCreate(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
