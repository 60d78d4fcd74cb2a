/*
 * Parses an underscore-separated settings string into tuning fields and serializes them back. The
 * constructor reads fields by position: a name or names, two values, delay and mode, a matrix,
 * label, min value, options, max value, timeout, frequency bands, indices, an enabled flag and a
 * priority. Trailing fields may be absent. toString writes the same layout with placeholders for
 * the deprecated fields, so only the matrix, bands, indices, enabled flag and priority round-trip.
 */
package ccc71.cpu;

import app.support.Formatter;

public final class TuningParams {
	public TuningParams(String stateOptions) {
		if (stateOptions == null || stateOptions.length() == 0)
			return;
		
		String parts[] = stateOptions.split("_");
		// With fewer than three parts every field keeps its default. String.split drops trailing
		// empty strings, so "a_1_2__" still counts as three parts.
		if (parts.length < 3)
			return;
		if (parts[0].contains("=")) {
			names = Formatter.split(parts[0], '=');
		} else {
			name = parts[0];
		}
		try {
			if (parts[1].contains("=")) {
				String firstParts[] = Formatter.split(parts[1], '=');
				values = new int[firstParts.length];
				for (int i = 0, k = firstParts.length; i != k; i++) {
					values[i] = Integer.parseInt(firstParts[i]);
				}
				firstValue = values[0];

				String secondParts[] = Formatter.split(parts[2], '=');
				secondValues = new int[secondParts.length];
				for (int j = 0, l = secondParts.length; j != l; j++) {
					secondValues[j] = Integer.parseInt(secondParts[j]);
				}
				secondValue = secondValues[0];
			} else {
				firstValue = Integer.parseInt(parts[1]);
				secondValue = Integer.parseInt(parts[2]);
			}
		} catch (Exception e) {
			// A malformed number resets both single values to 0, while values or secondValues may
			// stay partly filled.
			firstValue = 0;
			secondValue = 0;
		}
		if (parts.length >= 5) {
			try {
				delay = Integer.parseInt(parts[3]);
				mode = parts[4];
			} catch (Exception e) {
				delay = 0;
				mode = null;
			}
		}

		if (parts.length >= 6) {
			String dbltype[] = parts[5].split("x");
			// A single piece means pairs: "100=5=200=7" gives [[100,5,0],[200,7,0]], with the
			// third column left 0 and any odd trailing value dropped. An empty part yields an
			// empty matrix, not null. In the other form the leading number sets the column count,
			// so "2x1=2=3=4" gives [[1,2],[3,4]]. More than one x leaves matrix null.
			if (dbltype.length == 1) {
				// double x from freq = value|freq = value|....
				String pairs[] = parts[5].split("=");
				matrix = new int[pairs.length / 2][3];
				try {
					for (int row = 0; row < matrix.length; row++) {
						matrix[row][0] = Integer.parseInt(pairs[row * 2]);
						matrix[row][1] = Integer.parseInt(pairs[row * 2 + 1]);
					}
				} catch (Exception e) {
					matrix = null;
				}
			} else if (dbltype.length == 2) {
				// Xple x from freq = value1xvalue2xvalue3|freq = ...
				String cells[] = dbltype[1].split("=");
				try {
					int columns = Integer.parseInt(dbltype[0]);
					matrix = new int[cells.length / columns][columns];
					for (int row = 0; row < matrix.length; row++) {
						for (int col = 0; col < columns; col++)
							matrix[row][col] = Integer.parseInt(cells[row * columns + col]);
					}
				} catch (Exception e) {
					matrix = null;
				}
			}
		}

		if (parts.length >= 7) {
			label = parts[6];
		}
		if (parts.length >= 8) {
			// Unlike the maxValue parse, this parse and the later timeout, band, index and
			// priority parses are not caught, so a bad number makes the constructor throw
			// NumberFormatException.
			minValue = Integer.parseInt(parts[7]);
		}
		if (parts.length >= 9) {
			options = Formatter.split(parts[8], '|');
		}
		if (parts.length >= 10) {
			try {
				maxValue = Integer.parseInt(parts[9]);
			} catch (Exception e) {
			}
		}
		if (parts.length >= 11) {
			timeout = Integer.parseInt(parts[10]);
		}
		if (parts.length >= 12) {
			String stepEntries[] = Formatter.split(parts[11], '|');
			int num = stepEntries.length;
			steps = new ThermalConfig.Band[num];
			for (int step = 0; step < num; step++) {
				steps[step] = new ThermalConfig.Band();
				String stepParts[] = Formatter.split(stepEntries[step], '+');
				// An entry without exactly three '+' pieces leaves its Band as constructed.
				if (stepParts.length == 3) {
					steps[step].frequency = Integer.parseInt(stepParts[0]);
					steps[step].low = Integer.parseInt(stepParts[1]);
					steps[step].high = Integer.parseInt(stepParts[2]);
				}
			}
		}
		if (parts.length >= 13) {
			String indexParts[] = Formatter.split(parts[12], '|');
			// An empty field gives no indices, whatever the split returns.
			indices = new int[parts[12].length() == 0 ? 0 : indexParts.length];
			for (int idx = 0; idx < indices.length; idx++) {
				indices[idx] = Integer.parseInt(indexParts[idx]);
			}
			if (parts.length >= 14) {
				if (parts[13].length() != 0) {
					// Only the first character counts: '1' gives true and '0' gives false.
					// Anything else, such as the "-1" that toString writes, leaves enabled null.
					if (parts[13].charAt(0) == '1')
						enabled = Boolean.TRUE;
					else if (parts[13].charAt(0) == '0') {
						enabled = Boolean.FALSE;
					} else {
						enabled = null;
					}
				}
				if (parts.length >= 15) {
					priority = Integer.parseInt(parts[14]);
				}
			}
		}
	}

	@Override
	public final String toString() {
		// The fixed prefix makes parts 0 to 4 empty or "0", so reparsing gives an empty name, zero
		// values, delay 0 and an empty mode.
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append("_");
		stringbuilder.append("0");
		stringbuilder.append("_");
		stringbuilder.append("0");
		stringbuilder.append("_");
		stringbuilder.append("0");
		stringbuilder.append("_");
		stringbuilder.append("_");
		if (matrix != null && matrix.length != 0) {
			int columns = matrix[0].length;
			// Always writes the column-count form with each cell followed by '=', so [[1,2],[3,4]]
			// becomes "2x1=2=3=4=". The parser reads that back as two rows of two because split
			// drops the trailing empty piece.
			stringbuilder.append(columns);
			stringbuilder.append("x");
			int rowCount = matrix.length;
			for (int k = 0; k < rowCount; k++) {
				int row[] = matrix[k];
				for (int l = 0; l < columns; l++) {
					stringbuilder.append(row[l]);
					stringbuilder.append("=");
				}

			}

		}
		// Writes an empty label, minValue 0, empty options, maxValue 0 and timeout 0 before the
		// band field.
		stringbuilder.append("_");
		stringbuilder.append("_");
		stringbuilder.append("0");
		stringbuilder.append("_");
		stringbuilder.append("_");
		stringbuilder.append("0");
		stringbuilder.append("_");
		stringbuilder.append("0");
		stringbuilder.append("_");
		if (steps != null && steps.length != 0) {
			int stepCount = steps.length;
			for (int step = 0; step < stepCount; step++) {
				stringbuilder.append(steps[step].frequency);
				stringbuilder.append("+");
				stringbuilder.append(steps[step].low);
				stringbuilder.append("+");
				stringbuilder.append(steps[step].high);
				if (step < stepCount - 1)
					stringbuilder.append("|");
			}

		}
		stringbuilder.append("_");
		if (indices != null && indices.length != 0) {
			int indexCount = indices.length;
			for (int idx = 0; idx < indexCount; idx++) {
				stringbuilder.append(indices[idx]);
				if (idx < indexCount - 1)
					stringbuilder.append("|");
			}

		}
		stringbuilder.append("_");
		if (enabled == null) {
			stringbuilder.append("-1");
		} else {
			stringbuilder.append(enabled.booleanValue() ? "1" : "0");
		}
		stringbuilder.append("_");
		stringbuilder.append(priority);
		return stringbuilder.toString();
	}

	@Deprecated
	public int values[];
	@Deprecated
	public int firstValue;
	@Deprecated
	public int secondValues[];
	@Deprecated
	public int secondValue;
	public int matrix[][];
	public int indices[];
	public ThermalConfig.Band steps[];
	public int priority;
	public Boolean enabled;
	@Deprecated
	public String options[];
	@Deprecated
	public String label = null;
	@Deprecated
	public int delay;
	@Deprecated
	public int minValue = -1;
	@Deprecated
	public int timeout = -1;
	@Deprecated
	public int maxValue = -1;
	@Deprecated
	public String name;
	@Deprecated
	public String mode;
	@Deprecated
	public String names[];
}
