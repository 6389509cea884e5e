/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.minedor.mobilesales;

public final class TrackService$$ExternalSyntheticApiModelOutline0 {
}
