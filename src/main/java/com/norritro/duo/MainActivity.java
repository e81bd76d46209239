/*
 * Starts the Capacitor app, registering the DuoDevice plugin before super.onCreate builds the
 * bridge.
 */
package com.norritro.duo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DuoDevicePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
