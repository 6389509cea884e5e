/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.jcraft.jsch;

public final class KeyPairPKCS8$$ExternalSyntheticApiModelOutline0 {
}
