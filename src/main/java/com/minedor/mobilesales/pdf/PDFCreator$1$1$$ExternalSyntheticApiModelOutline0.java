/*
 * Declares an empty final class with no members.
 */
package com.minedor.mobilesales.pdf;

public final class PDFCreator$1$1$$ExternalSyntheticApiModelOutline0 {}
