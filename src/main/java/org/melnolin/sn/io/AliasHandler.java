/*
 * Keeps an ordered list of named command aliases, loads it from storage that a subclass provides,
 * and writes it back after every change before notifying the registered listeners. processCommand
 * splits command text on the delimiters ";(), " and replaces each token that names an alias, with
 * or without the prefix, by that alias's command, expanded recursively. Each entry's index is
 * rewritten to its list position before every store, so sorting on load restores the order. One
 * handler can be shared through a static default instance.
 */
package org.melnolin.sn.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

public abstract class AliasHandler {

  public static final char VALUE_DELIMITER = '~';
  private final ArrayList<AliasChangeListener> listeners = new ArrayList<>();
  private final ArrayList<AliasEntry> aliases = new ArrayList<>();

  /**
   * Shared handler returned by getDefaultInstance; it stays null until setDefaultInstance is
   * called.
   */
  private static AliasHandler instance;
  private String prefix;
  /**
   * Names that may not be used as alias names; when no filter was given this is null and every
   * name is accepted.
   */
  private List<String> comList;

  @SuppressWarnings("OverridableMethodCallInConstructor")
  public AliasHandler(@Nullable String prefix, @Nullable String[] commandFilter) {
    if (commandFilter != null) {
      comList = Arrays.asList(commandFilter);
    }
    this.prefix = Objects.requireNonNull(prefix, "Invalid prefix: null");
    populateFromList(getAliasesFromStorage());
  }

  public static AliasHandler getDefaultInstance () {
    return instance;
  }

  public static void setDefaultInstance(AliasHandler instance) {
    AliasHandler.instance = instance;
  }

  /**
   * Returns -1 and changes nothing when the name is a filtered command. Otherwise it appends a new
   * entry, or updates the command and description of an existing one in place so it keeps its
   * position, then stores, notifies and returns 0.
   */
  public int addAlias(String alias, String command, String description) {
    if (isCommand(alias)) return -1;
    int inx = aliasIndex(alias);
    if (inx < 0) {
      AliasEntry entry = new AliasEntry(alias, command, description);
      entry.setIndex(aliases.size());
      aliases.add(entry);
    }
    else {
      AliasEntry entry = aliases.get(inx);
      entry.setCommand(command);
      entry.setDescription(description);
      aliases.set(inx, entry);
    }
    storeAliases();
    notifyListeners();
    return 0;
  }

  public void removeAlias(String alias) {
    int inx = aliasIndex(alias);
    if (inx >= 0) {
      aliases.remove(inx);
      storeAliases();
      notifyListeners();
    }
  }

  public int clearAliasList() {
    aliases.clear();
    storeAliases();
    notifyListeners();
    return 0;
  }

  /**
   * Move the alias entry one position up or down in the alias list.
   *
   * @param alias Alias name
   * @param up    Move up ?
   */
  public void moveAliasPosition(String alias, boolean up) {
    int inx = aliasIndex(alias);
    if (inx >= 0) {
      if (up && inx > 0) {
        Collections.swap(aliases, inx, inx - 1);
        storeAliases();
        notifyListeners();

      } else if (!up && inx < (aliases.size() - 1)) {
        Collections.swap(aliases, inx, inx + 1);
        storeAliases();
        notifyListeners();
      }
    }
  }

  public String processCommand(String command) {
    // Starts with no alias names marked as in progress.
    return processCommand(command, new ArrayList<>());
  }

  /** Expands the aliases in the command, except those named in expanding, which are being expanded already. */
  private String processCommand(String command, List<String> expanding) {
    if (command != null) {
      StringBuilder sb = new StringBuilder();
      // Delimiters come back as tokens and are appended unchanged, so punctuation and spacing
      // survive; with alias x = "foo", "ls; x(1)" becomes "ls; foo(1)".
      StringTokenizer st = new StringTokenizer(command, ";(), ", true);
      while (st.hasMoreTokens()) {
        String part = st.nextToken();
        // With an empty prefix every token starts with it, so this branch handles all tokens; both
        // branches perform the same lookup.
        if (part.startsWith(prefix)) {
          String al = part.substring(prefix.length());
          int inx = aliasIndex(al);
          // The in-progress list stops cycles: with a = "b" and b = "a", expanding "a" reaches b's
          // command, where a is already in progress, so it stays as the text "a".
          if (inx >= 0 && !expanding.contains(al)) {
            expanding.add(al);
            part = processCommand(aliases.get(inx).getCommand(), expanding);
            // Removing the name after the recursion returns lets the same alias expand again in a
            // later token, so "x;x" expands both.
            expanding.remove(al);
          }
        } else {
          int inx = aliasIndex(part);
          if (inx >= 0 && !expanding.contains(part)) {
            String name = part;
            expanding.add(name);
            part = processCommand(aliases.get(inx).getCommand(), expanding);
            expanding.remove(name);
          }
        }
        sb.append(part);
      }
      return sb.toString();

    }
    // A null command is returned as null.
    return command;
  }

  /**
   * Convert the stored alias commands to a string representation.
   * The method requires two specific characters to act as delimiters, one for the
   * lines and the other for the values.
   *
   * @return The alias commands in the form entry + valueDelimiter + value + valueDelimiter + description + entryDelimiter
   */
  public String toString(char valueDelimiter, char entryDelimiter) {

    StringBuilder sb = new StringBuilder();
    if (aliases.isEmpty()) {
      return "";
    }
    for (AliasEntry entry : aliases) {
      String key = entry.getName();
      String value = entry.getCommand();
      String desc = entry.getDescription();

      sb.append(key);
      sb.append(valueDelimiter);
      sb.append(value);
      if (desc != null && desc.length() > 0) {
        sb.append(valueDelimiter);
        sb.append(desc);
      }
      sb.append(entryDelimiter);
    }
    return sb.toString();
  }

  public void addAliasListener(AliasChangeListener listener) {
    // Null listeners and listeners already registered are ignored.
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public synchronized void removeAliasListener(AliasChangeListener listener) {
    if (listener != null && listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  public synchronized void clearAliasListeners() {
    listeners.clear();
  }

  /**
   * Only the prefixed form is recognised here, although processCommand also expands bare alias
   * names.
   */
  public boolean isAlias(String command) {
    if (command != null && command.startsWith(prefix)) {
      String al = command.substring(prefix.length());
      if (aliasIndex(al) >= 0) return true;
    }
    return false;
  }

  public AliasEntry[] getAliasList() {
    // The array is new, but it holds the handler's own entry objects, so changing an entry changes
    // the stored alias.
    AliasEntry[] data = new AliasEntry[aliases.size()];
    return aliases.toArray(data);
  }

  /**
   * An alias name, its command text and description, plus a position used only for ordering.
   */
  public static class AliasEntry implements Comparable<AliasEntry> {

    private String name;
    private String command;
    private String description;
    private int position = 0;

    public AliasEntry(String name, String command, String description) {
      setLabel(name);
      setCommand(command);
      setDescription(description);
    }

    public void setLabel(String label) {
      name = label;
    }

    public String getName() {
      return name;
    }

    public String getCommand() {
      return command;
    }

    public void setCommand(String command) {
      this.command = command;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public int getIndex() {
      return position;
    }

    public void setIndex(int position) {
      this.position = position;
    }

    @Override
    public String toString() {
      // Gives "name - description", or just the name when the description is null; an empty
      // description still adds " - ".
      return "" + name + ((description != null) ? " - " + description : "");
    }

    @Override
    public int compareTo(AliasEntry entry) {
      // Orders entries by stored index alone, so entries with the same index compare as equal.
      return Integer.compare(getIndex(), entry.getIndex());
    }
  }

  /**
   * Receives every entry, with indexes equal to list positions, after each change.
   */
  public abstract void storeAliases(AliasEntry[] aliasList);
  /**
   * Called once from the constructor; null or an empty array leaves the list empty.
   */
  public abstract AliasEntry[] getAliasesFromStorage();

  // Replaces the current aliases with the given entries, ordered by their stored index.
  private int populateFromList(AliasEntry[] aliasList) {
    aliases.clear();
    int size = 0;
    if (aliasList != null && aliasList.length > 0) {
      // Sorts the caller's array in place. Object sorting is stable, so entries with equal indexes
      // keep their stored order.
      Arrays.sort(aliasList); // restore the stored order
      for (AliasEntry entry : aliasList) {
        aliases.add(entry);
        size++;
      }
    }
    return size;
  }

  private void notifyListeners() {
    // Listeners run in registration order on the thread that made the change.
    for (AliasChangeListener ls : listeners) {
      ls.onAliasChange(this);
    }
  }

  private void storeAliases() {
    AliasEntry[] data = new AliasEntry[aliases.size()];
    // Renumbering keeps the indexes 0 to n-1 contiguous after removals and swaps.
    for (int i = 0; i < aliases.size(); i++) {
      aliases.get(i).setIndex(i);
    }
    storeAliases(aliases.toArray(data));
  }

  private boolean isCommand(String com) {
    return com != null && comList != null && comList.contains(com);
  }

  /**
   * Linear search for the first exact, case-sensitive name match; null entries are skipped, and -1
   * means not found or a null name.
   */
  private int aliasIndex(String alias) {
    if (alias != null) {
      for (int i = 0; i < aliases.size(); i++) {
        AliasEntry d = aliases.get(i);
        if (d != null && alias.equals(d.getName())) return i;
      }
    }
    return -1;
  }
}
