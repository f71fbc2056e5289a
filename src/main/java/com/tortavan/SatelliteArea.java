package com.tortavan;

import java.io.File;

/** Metadata for a single .mbtiles satellite tile pack. */
class SatelliteArea {
    final File file;
    final String name;       // file name without .mbtiles
    final long sizeBytes;
    /**
     * A snapshot taken when the list is built. SatelliteManager.setEnabled does not change
     * existing instances.
     */
    final boolean enabled;

    SatelliteArea(File file, String name, long sizeBytes, boolean enabled) {
        this.file = file;
        this.name = name;
        this.sizeBytes = sizeBytes;
        this.enabled = enabled;
    }
}
