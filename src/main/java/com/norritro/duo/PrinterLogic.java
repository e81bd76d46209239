package com.norritro.duo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Logique pure (sans API android.*) de la sélection d'imprimante.
 */
final class PrinterLogic {

	/** Classe USB "Printer". */
	static final int USB_CLASS_PRINTER = 7;
	/** Classe USB "Vendor-specific". */
	static final int USB_CLASS_VENDOR = 255;

	/**
	 * Services BLE d'impression connus (minuscules, format UUID canonique). Ils ne servent qu'à
	 * préférer une caractéristique d'écriture, jamais à rejeter un appareil.
	 */
	static final List<String> BLE_PRINT_SERVICES = Arrays.asList(
		"000018f0-0000-1000-8000-00805f9b34fb",
		"e7810a71-73ae-499d-8c15-faa9aef0c3f2",
		"49535343-fe7d-4ae5-8fa9-9fafd205e455",
		"0000ff00-0000-1000-8000-00805f9b34fb",
		"0000fee7-0000-1000-8000-00805f9b34fb",
		"0000ae30-0000-1000-8000-00805f9b34fb",
		"0000ffe0-0000-1000-8000-00805f9b34fb"
	);

	private PrinterLogic() {}

	/**
	 * Représentation minimale d'une interface USB, suffisante pour la sélection. [cls] est l'ID de
	 * classe de l'interface ; [bulkOut] indique si elle porte une endpoint OUT en bulk.
	 */
	static final class UsbIface {
		final int cls;
		final boolean bulkOut;

		UsbIface(int cls, boolean bulkOut) {
			this.cls = cls;
			this.bulkOut = bulkOut;
		}
	}

	/**
	 * L'index de la première interface USB à sortie bulk de classe Printer, à défaut la première
	 * de classe Vendor, sinon -1. Aucune autre classe n'est choisie.
	 */
	static int chooseUsbInterface(List<UsbIface> ifaces) {
		int firstVendor = -1;
		for (int i = 0; i < ifaces.size(); i++) {
			UsbIface itf = ifaces.get(i);
			if (!itf.bulkOut) continue;
			// The Printer class is taken as soon as it is seen, even when a Vendor interface
			// appears earlier in the list.
			if (itf.cls == USB_CLASS_PRINTER) return i; // Printer-class wins immediately
			// Only the first Vendor interface is kept. Interfaces without a bulk OUT endpoint were
			// already skipped, whatever their class.
			if (itf.cls == USB_CLASS_VENDOR && firstVendor < 0) firstVendor = i; // Vendor fallback
		}
		return firstVendor;
	}

	/** Vrai si [uuid] est un service GATT générique. */
	private static boolean isGenericService(String uuid) {
		return uuid.startsWith("00001800-") // Generic Access
			|| uuid.startsWith("00001801-") // Generic Attribute
			|| uuid.startsWith("0000180a-"); // Device Information
	}

	/**
	 * L'index de la première caractéristique GATT "writable" à utiliser. Préfère un service
	 * d'impression connu (BLE_PRINT_SERVICES) ; à défaut accepte une caractéristique sur un service
	 * non-générique non répertorié. Ne retombe jamais sur les services GATT génériques, même
	 * quand tous les autres échouent.
	 */
	static int chooseBleCharacteristic(List<BleChar> chars) {
		int fallback = -1;
		for (int i = 0; i < chars.size(); i++) {
			BleChar c = chars.get(i);
			if (!c.writable()) continue;
			// This is an exact match: BleChar stores the service in lower case, and the list
			// entries are lower-case canonical UUIDs, so uppercase input still matches.
			if (BLE_PRINT_SERVICES.contains(c.service)) return i; // known print service wins immediately
			// The fallback is the first writable characteristic on a non-generic service. When
			// only generic services are writable, the result is -1.
			if (fallback < 0 && !isGenericService(c.service)) fallback = i; // non-generic fallback
		}
		return fallback;
	}

	/**
	 * Largeur de segment par écriture BLE : le MTU moins 3 octets d'en-tête ATT, borné à [20, 180].
	 */
	static int bleChunkSize(int mtu) {
		// Examples: an MTU of 23 gives 20, an MTU of 517 is capped at 180, and an MTU of 10 gives
		// 7, which is raised to 20.
		return Math.max(20, Math.min(mtu - 3, 180));
	}

	/**
	 * Vrai si l'un des UUIDs de service annoncés est un service d'impression connu.
	 */
	static boolean advertisesPrintService(List<String> serviceUuids) {
		for (String uuid : serviceUuids) {
			// Lower-cased here because advertised UUIDs do not go through BleChar's normalisation.
			if (BLE_PRINT_SERVICES.contains(uuid.toLowerCase(Locale.ROOT))) return true;
		}
		return false;
	}

	/**
	 * Les paires {start, length} couvrant un total [total] en tranches de [chunk], la dernière
	 * étant tronquée.
	 */
	static List<int[]> chunks(int total, int chunk) {
		List<int[]> result = new ArrayList<>();
		// Example: total 50 and chunk 20 give {0,20}, {20,20} and {40,10}. A total of 0 gives an
		// empty list. A chunk of 0 or less never advances the loop.
		for (int start = 0; start < total; start += chunk) {
			result.add(new int[]{start, Math.min(chunk, total - start)});
		}
		return result;
	}

	/**
	 * Une caractéristique GATT, exposée sous forme minimale pour la sélection. [write] reflète
	 * PROPERTY_WRITE (acquittée), [writeNoResponse] PROPERTY_WRITE_NO_RESPONSE (non acquittée).
	 */
	static final class BleChar {
		final String service;
		final String uuid;
		final boolean write;
		final boolean writeNoResponse;

		BleChar(String service, String uuid, boolean write, boolean writeNoResponse) {
			// A null service becomes "". It matches neither a known service nor a generic prefix,
			// so it can only serve as the fallback.
			this.service = service == null ? "" : service.toLowerCase(Locale.ROOT);
			this.uuid = uuid == null ? "" : uuid.toLowerCase(Locale.ROOT);
			this.write = write;
			this.writeNoResponse = writeNoResponse;
		}

		boolean writable() {
			return write || writeNoResponse;
		}
	}
}
