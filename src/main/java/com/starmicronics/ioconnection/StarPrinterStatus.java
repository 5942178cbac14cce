package com.starmicronics.ioconnection;

/**
 * The printer's status as decoded from its 4-byte automatic status block.
 */
public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean receiveBufferOverflow;
}
