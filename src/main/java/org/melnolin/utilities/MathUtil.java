/*
 * Drawing helpers: a line width scaled by precision and clamped to 1–500 (2 when precision is
 * zero), and an atan2 angle using positive horizontal distance.
 */
package org.melnolin.utilities;

public class MathUtil {

	public static int getLineWidth (double precision, double angle, double y_unit) {
		if (precision != 0) {
			double width = y_unit * precision;
			if (width < 1)
				width = 1;
			else if (width > 500)
				width = 500;
			return ((int) Math.round(width));
		} else {
			return 2;
		}
	}

	public static double getAngle (double x1, double y1, double x2, double y2) {
			double dx = Math.abs (x2 - x1);
			double dy = (y2 - y1);
			double angle = Math.atan2 (dy, dx);
			return (angle);
	}
}
