/*
 * Declares how variable values, status results, commands and message arguments are each turned
 * into an output string.
 */
package org.melnolin.sn.io;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Message;

public interface AccessFormat {
  String formatVariableOutput(SNTreeNode node, String value, AccessParameters typeFormat);
  String formatStatusOutput(String command, String value, long time);
  String formatCommandOutput(String command);
  String formatArgs(Message msg);
}
