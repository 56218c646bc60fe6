/*
 * Registers a Capacitor plugin named OhtPrinter that declares no methods of its own.
 */
package pk.pelnolia.stockpro;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OhtPrinter")
public class OhtPrinterPlugin extends Plugin {}
