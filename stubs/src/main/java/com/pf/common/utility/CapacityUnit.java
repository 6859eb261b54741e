// Replaces the maker's common library (com.pf.common.utility.CapacityUnit): storage sizes in bytes, KB, MB and GB.
package com.pf.common.utility;

public enum CapacityUnit {
    BYTES(1L),
    KBS(1024L),
    MBS(1024L * 1024L),
    GBS(1024L * 1024L * 1024L);

    private final long bytes;

    CapacityUnit(long bytes) {
        this.bytes = bytes;
    }

    /** The amount given in the other unit, in this unit (rounded down). */
    public long convert(long amount, CapacityUnit unit) {
        return amount * unit.bytes / bytes;
    }

    public long toBytes(long amount) {
        return amount * bytes;
    }
}
