/*
 * Registers a Capacitor plugin named OhtUpdate that declares no methods of its own.
 */
package pk.pelnolia.stockpro;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OhtUpdate")
public class OhtUpdatePlugin extends Plugin {}
