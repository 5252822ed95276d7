// Stand-in for the AdMob community plugin, an ad service that is not rebuilt here: a Capacitor
// plugin registered under the same name, with no methods, so that MainActivity can register it.
package com.getcapacitor.community.admob;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AdMob")
public class AdMob extends Plugin {
}
