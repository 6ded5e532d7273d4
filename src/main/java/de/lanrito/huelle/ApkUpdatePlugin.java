package de.lanrito.huelle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Plugin "ApkUpdate": von MainActivity registriert; die Hülle ruft keines seiner Glieder auf. */
@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {}
