/*
 * Holds one labelled table row: a dotted name, a header text, a unit and an ordered list of cell
 * values, each carrying its read-only, list and push flags. Display names drop the structure path
 * and, when the row has more than one value, the trailing index digits. The static
 * removeNaNEntries pass prunes a whole table in place. It first deletes rows whose first cell
 * holds the "_hide" marker, then deletes every column whose cell in the first remaining row holds
 * that marker.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.ArrayList;
import java.util.List;

import org.melnolin.utilities.UnitUtil;

class TableEntry {

	private String name = null;

	private String description = null;

	private String unit = null;

	public static class TableValueEntry {

		public final String value;

		public final boolean readOnly;

		public final boolean listValue;

		public final String pushOption;

		public TableValueEntry(String value, boolean readOnly, boolean listValue, String pushOption) {
			this.value = value;
			this.readOnly = readOnly;
			this.listValue = listValue;
			this.pushOption = pushOption;
		}

	}

	private List<TableValueEntry> values = new ArrayList<TableValueEntry>();

	TableEntry(String description, String name) {
		this.description = description;
		this.name = name;
	}

	public String getName() {
		return removeDigitsAndStructure(name, values.size());
	}

	public String getFullName() {
		return removeDigits(name, values.size());
	}

	/**
	 * Requires a non-null, non-empty name, because charAt throws on an empty one.
	 */
	public boolean isVectorVariable() {
		return Character.isDigit(name.charAt(name.length() - 1));
	}

	public String getHeader() {
		return description;
	}

	public String getUnit() {
		return UnitUtil.formatUnit(unit);
	}

	/**
	 * Strips the run of trailing digits only when size is above one, and the loop stops before
	 * index 0, so the first character is always kept. Example: "temp12" with size 3 gives "temp",
	 * while with size 1 it stays "temp12"; null gives an empty string.
	 */
	protected static String removeDigits(String input, int size) {
		if (input != null) {
			if (size > 1) {
				int inx = input.length();
				for (int i = input.length() - 1; i > 0; i--) {
					if (Character.isDigit(input.charAt(i))) {
						inx = i;
					} else {
						break;
					}
				}
				if (inx < input.length()) {
					return input.substring(0, inx);
				}
			}
		} else {
			return "";
		}
		return input;
	}

	/**
	 * Keeps only the text after the last dot before stripping digits, so "a.b.ch3" with size 2
	 * becomes "ch".
	 */
	private static String removeDigitsAndStructure(String input, int size) {
		if (input != null) {
			int strInx = input.lastIndexOf('.');
			if (strInx >= 0 && strInx < input.length()) {
				input = input.substring(strInx + 1);
			}
		}
		return removeDigits(input, size);
	}

	public void appendDescription(String desc) {
		if (description == null && name == null)
			description = desc;
		else
			description += " " + desc;
	}

	public void setName(String name) {
		if (name != null) {
			this.name = name.trim();
		}
	}

	public void setUnit(String unit) {
		if (unit != null) {
			this.unit = unit.trim();
		}
	}

	public void addValue(String value, boolean readOnly, boolean listValue, String pushOption) {
		values.add(new TableValueEntry(value, readOnly, listValue, pushOption));
	}

	public List<TableValueEntry> getTableValues() {
		return values;
	}

	public static void removeNaNEntries(List<TableEntry> data, boolean vertical) {
		removeHorizontal(data, vertical);
		if (!data.isEmpty()) {
			TableEntry entry = data.get(0);
			List<TableValueEntry> vals = entry.getTableValues();
			int remove = -1;
			do {
				remove = -1;
				for (int i = 0; i < vals.size(); i++) {
					TableValueEntry val = vals.get(i);
					// Column 0 is kept unless the table is vertical. vals is the first row's own
					// list, which removeVerticalLine shrinks, so the scan restarts after each
					// removal until no marked column is left.
					if (isHideValue(val.value)) {
						if (i > 0 || vertical) {
							remove = i;
							break;
						}
					}
				}
				if (remove >= 0) {
					removeVerticalLine(data, remove);
				}
			} while (remove >= 0);
		}
	}

	private static void removeVerticalLine(List<TableEntry> data, int line) {
		for (int i = 0; i < data.size(); i++) {
			TableEntry entry = data.get(i);
			List<TableValueEntry> vals = entry.getTableValues();
			if (vals.size() > line) {
				vals.remove(line);
			}
		}
	}

	private static void removeHorizontal(List<TableEntry> data, boolean vertical) {
		boolean remove;
		do {
			remove = false;
			for (int i = 0; i < data.size(); i++) {
				TableEntry entry = data.get(i);
				List<TableValueEntry> vals = entry.getTableValues();
				if (!vals.isEmpty() && isHideValue(vals.get(0).value)) {
					// In a vertical table the first row is kept even when its first cell is
					// marked.
					if (i > 0 || !vertical) {
						data.remove(i);
						remove = true;
						break;
					}
				}
			}
		} while (remove);
	}

	private static boolean isHideValue(String value) {
		return value.equals("_hide");
	}

}
