package com.solvara.solvara_mobile

/**
 * 192 KiB, i.e. 196,608 bytes per part.
 */
private const val PART_BYTES = 192 * 1024
