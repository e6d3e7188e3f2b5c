/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder: hands on to the JDK's own hex dump
 * encoder (sun.security.util.HexDumpEncoder), whose encodeBuffer methods it inherits.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
