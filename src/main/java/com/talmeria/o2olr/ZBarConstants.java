package com.talmeria.o2olr;

/**
 * Container for constants used in ZBar Scanner.
 */
public interface ZBarConstants {
    /**
     * Each value is the constant's own name.
     */
    String SCAN_MODES = "SCAN_MODES";

    String ERROR_INFO = "ERROR_INFO";

    String SCAN_RESULT = "SCAN_RESULT";

    String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
}
