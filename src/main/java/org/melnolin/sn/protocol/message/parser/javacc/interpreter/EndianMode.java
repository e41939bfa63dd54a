/*
 * Three endian mode constants; ordinal() follows declaration order, so reordering changes those
 * numbers.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

public enum EndianMode{
    ENDIAN_8,
    ENDIAN_16,
    ENDIAN_32
  }
