package de.lanrito.huelle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Plugin "Gespraech": nur für die App "meet" registriert; die Hülle ruft keines seiner Glieder auf. */
@CapacitorPlugin(name = "Gespraech")
public class GespraechPlugin extends Plugin {}
