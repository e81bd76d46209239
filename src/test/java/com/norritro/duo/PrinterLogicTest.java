/*
 * Checks PrinterLogic's selection rules without any hardware. It covers which USB interface index
 * and which BLE characteristic index are picked, whether a list of advertised UUIDs contains the
 * print service, and how BLE writes are sized and split. Each chooser returns -1 when nothing
 * qualifies.
 */
package com.norritro.duo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norritro.duo.PrinterLogic.BleChar;
import com.norritro.duo.PrinterLogic.UsbIface;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PrinterLogicTest {
  private static final String PRINT = "000018F0-0000-1000-8000-00805F9B34FB";
  private static final String OTHER = "12345678-0000-1000-8000-00805f9b34fb";
  private static final String GENERIC = "00001801-0000-1000-8000-00805f9b34fb";

  @Test
  public void usbPrefersBulkPrinterThenFirstBulkVendor() {
    UsbIface vendor = new UsbIface(PrinterLogic.USB_CLASS_VENDOR, true);
    UsbIface printerNoBulk = new UsbIface(PrinterLogic.USB_CLASS_PRINTER, false);
    // The bulk interface at index 2 wins over the bulk vendor interface at index 0, and the
    // printer interface without bulk is passed over.
    assertEquals(2, PrinterLogic.chooseUsbInterface(Arrays.asList(vendor, printerNoBulk, new UsbIface(7, true))));
    // With no printer interface that has bulk, the first bulk vendor interface, index 1, is taken
    // rather than index 2.
    assertEquals(1, PrinterLogic.chooseUsbInterface(Arrays.asList(printerNoBulk, vendor, vendor)));
    // Neither a bulk class 3 interface nor a non-bulk class 255 interface qualifies, so the result
    // is -1.
    assertEquals(-1, PrinterLogic.chooseUsbInterface(Arrays.asList(new UsbIface(3, true), new UsbIface(255, false))));
  }

  @Test
  public void bleChoosesKnownPrintServiceThenNonGenericAndChecksAdvertisements() {
    BleChar other = new BleChar(OTHER, "a", true, false);
    BleChar print = new BleChar(PRINT, "b", false, true);
    // The print-service characteristic at index 2 beats the other-service one at index 1, and the
    // print-service one at index 0 with both flags false is skipped.
    assertEquals(2, PrinterLogic.chooseBleCharacteristic(Arrays.asList(new BleChar(PRINT, "c", false, false), other, print)));
    // A generic-service characteristic is skipped even with both flags set, which leaves the
    // non-generic one at index 1.
    assertEquals(1, PrinterLogic.chooseBleCharacteristic(Arrays.asList(new BleChar(GENERIC, "d", true, true), other)));
    assertEquals(-1, PrinterLogic.chooseBleCharacteristic(Arrays.asList(new BleChar(GENERIC, "e", true, false))));
    assertTrue(PrinterLogic.advertisesPrintService(Arrays.asList(OTHER, PRINT)));
    assertFalse(PrinterLogic.advertisesPrintService(Arrays.asList(OTHER, GENERIC)));
  }

  @Test
  public void bleChunkSizeIsBoundedAndChunksCoverTheTotal() {
    // The size is the argument less 3, clamped to 20..180: 10 rises to 20, 100 gives 97, and 517
    // is capped at 180.
    assertEquals(20, PrinterLogic.bleChunkSize(10));
    assertEquals(97, PrinterLogic.bleChunkSize(100));
    assertEquals(180, PrinterLogic.bleChunkSize(517));
    // Each chunk is an {offset, length} pair: a total of 50 at size 20 gives {0,20}, {20,20} and
    // {40,10}.
    List<int[]> chunks = PrinterLogic.chunks(50, 20);
    assertEquals(3, chunks.size());
    assertArrayEquals(new int[]{20, 20}, chunks.get(1));
    assertArrayEquals(new int[]{40, 10}, chunks.get(2));
    // A zero total yields no chunks, not one empty chunk.
    assertTrue(PrinterLogic.chunks(0, 20).isEmpty());
  }
}
