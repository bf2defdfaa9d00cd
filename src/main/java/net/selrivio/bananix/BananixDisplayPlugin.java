/*
 * Exposes setFullscreen to the web layer, passing the flag to the activity and echoing it back.
 */
package net.selrivio.bananix;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BananixDisplay")
public class BananixDisplayPlugin extends Plugin {
    @PluginMethod
    public void setFullscreen(PluginCall call) {
        // A missing or null enabled value is treated as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        MainActivity activity = (MainActivity) getActivity();
        activity.setGameFullscreen(enabled);
        JSObject result = new JSObject();
        result.put("enabled", enabled);
        call.resolve(result);
    }
}
