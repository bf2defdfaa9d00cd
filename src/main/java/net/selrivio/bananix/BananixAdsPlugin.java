/*
 * Exposes levelCompleted to the web layer. It validates the level, then on the UI thread lets the
 * activity's ads manager run a possible break. The call resolves with completed true once that
 * break is over, or at once if there is no manager.
 */
package net.selrivio.bananix;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BananixAds")
public class BananixAdsPlugin extends Plugin {
    @PluginMethod
    public void levelCompleted(PluginCall call) {
        Integer value = call.getInt("level");
        // A missing level becomes -1, so it fails the 1 to 50 check, the same range AdPolicy
        // accepts.
        int level = value == null ? -1 : value;
        if (level < 1 || level > 50) {
            call.reject("Invalid completed level");
            return;
        }
        getActivity().runOnUiThread(() -> {
            BananixAdsManager manager = ((MainActivity) getActivity()).getAdsManager();
            Runnable resolve = () -> {
                JSObject payload = new JSObject(); payload.put("completed", true);
                call.resolve(payload);
            };
            if (manager == null) resolve.run();
            else manager.afterCompletedLevel(level, resolve);
        });
    }
}
