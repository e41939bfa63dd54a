/*
 * Base for text-command interpreters. Subclasses execute commands and write output, while this
 * class keeps the command prefix, alias lookup and a timer for running commands later.
 */
package org.melnolin.sn.io;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.melnolin.utilities.OutputCallable;

public abstract class CommandInterpreter {

  /**
   * Not set here; isAlias needs a subclass to assign it.
   */
  protected AliasHandler aliasHandler;
  protected String prefix = "";
  /**
   * Not created here; scheduleCommand needs a subclass to assign it.
   */
  protected Timer timer;

  public boolean isCommand(String com) {
    // Example with prefix "!": "!" alone is not a command and "!ls" is; with an empty prefix any
    // non-empty string counts.
    if (com != null && com.length() > prefix.length() && com.startsWith(prefix)) return true;
    return false;
  }

  public boolean isAlias(String com) {
    return aliasHandler.isAlias(com);
  }

  public void scheduleCommand(final String command, final boolean requiredPrefix, final boolean useEchoSetting,
                              final Object source, final CommandAccess accessMode, final Properties params) {
    // A delay of 0 runs the command on the timer's single thread as soon as possible, one task
    // after another; the returned result is discarded.
    timer.schedule(new TimerTask() {
                     @Override
                     public void run() {
                       executeCommand(command, requiredPrefix, useEchoSetting, source, accessMode, params);
                     }
                   },
            0);
  }

  public String getCommandPrefix() {
    return prefix;
  }

  /**
   * Rejects null so that isCommand can always call prefix.length().
   */
  public void setCommandPrefix(String prefix) throws NullPointerException{
    if (prefix == null) throw new NullPointerException("Invalid prefix: null");
    this.prefix = prefix;
  }

  public abstract void writeOutput(String message, boolean requiredPrefix, boolean useEchoSetting, boolean segmentedDisplay,
                                   Properties params, OutputCallable callback);
  public abstract String executeCommand(String command, boolean requiredPrefix, boolean useEchoSetting,
                                        Object source, CommandAccess accessMode, Properties params);

  public enum CommandAccess {TERMINAL, PROCESS, NETWORK, NETWORK_ALIAS}
}
