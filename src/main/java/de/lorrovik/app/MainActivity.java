/*
 * Starts the Capacitor bridge activity, registering WalkTrackerPlugin before super.onCreate builds
 * the bridge that loads plugins.
 */
package de.lorrovik.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WalkTrackerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
