/*
 * Exposes two bridge methods over the Diagnostics instance fetched from the app context on each
 * call: status reports whether it is active, and record hands it the call's whole data object.
 */
package cn.quametix.linghui;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LuociDiagnostics")
public class LuociDiagnosticsPlugin extends Plugin {
	private Diagnostics diagnostics() {
		return Diagnostics.get(getContext());
	}

	@PluginMethod
	public void status(PluginCall call) {
		call.resolve(new JSObject().put("active", diagnostics().active()));
	}

	@PluginMethod
	public void record(PluginCall call) {
		diagnostics().record(call.getData());
		call.resolve();
	}
}
