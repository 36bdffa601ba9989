package com.galdelia.android.network

/**
 * Formats a single byte as two lowercase hex digits.
 */
private object SpkiHexByteFormatter : (Byte) -> String {
    /**
     * Negative bytes print unsigned, e.g. -1 gives "ff", 10 gives "0a".
     */
    override fun invoke(value: Byte): String = "%02x".format(value)
}
