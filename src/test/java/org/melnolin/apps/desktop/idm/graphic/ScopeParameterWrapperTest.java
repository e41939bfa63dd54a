/*
 * Exercises ScopeParameterWrapper, which feeds Variable values into a ScopeSampler and pairs each
 * with another wrapper's channel as its x value. The tests cover the bounded sample buffer,
 * auto-fit of the y division, stepping of divisions and offsets, CSV export of wrapped x values,
 * and splitting a trace into passes when the x axis wraps. The wrap windows in the assertions come
 * from the x channel's division and mid offset set just before.
 */
package org.melnolin.apps.desktop.idm.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.apps.desktop.idm.scope.Sample;
import org.melnolin.apps.desktop.idm.scope.ScopeSampler;
import org.melnolin.sn.protocol.message.Variable;

class ScopeParameterWrapperTest {

	/**
	 * The value is Serializable so non-numeric values can be passed, as one test does.
	 */
	private static Variable var(String name, java.io.Serializable value, long timestamp) {
		return new Variable(name, value, null, timestamp, Variable.Type.PARAMETER);
	}

	/** The time channel as ScopeTableModel builds it. */
	private static ScopeParameterWrapper timeWrapper() {
		// The sampler's latest value is overridden to be the current wall-clock time.
		ScopeSamplerC time = new ScopeSamplerC(2, "Time") {
			@Override
			public Number getLatestValue() {
				return System.currentTimeMillis();
			}
		};
		return new ScopeParameterWrapper(time, null) {
			@Override
			public double getMultiplier() {
				return 0.001;
			}
		};
	}

	@Test
	void samplesKeepTheNewestValuesAgainstTheXChannel() {
		ScopeParameterWrapper x = new ScopeParameterWrapper(new ScopeSampler(1, "x"));
		ScopeParameterWrapper y = new ScopeParameterWrapper(new ScopeSampler(3, "y"));
		// Each y sample takes x's latest value as its x at the time it is added.
		y.setXWrapper(x);

		// Four y samples into a buffer of three, so the first is dropped.
		for (int i = 1; i <= 4; i++) {
			x.getSampler().addSample(var("x", 10.0 * i, 0));
			y.addSample(var("y", (double) i, 0));
		}
		// A non-numeric value is not stored: the total stays 3 and the latest value stays 4.0.
		y.addSample(var("y", "not a number", 0));

		ScopeSampler s = y.getSampler();
		assertEquals(3, s.getTotalSize());
		assertEquals(4.0, s.getLatestValue().doubleValue());
		assertEquals(40.0, s.getLatestSample().x.doubleValue());
		// the oldest kept sample is the second one
		assertEquals(2.0, s.getSamples()[s.start_inx].y.doubleValue());

		// against the time channel a sample is placed at the variable's timestamp
		ScopeParameterWrapper t = new ScopeParameterWrapper(new ScopeSampler(3, "t"));
		t.setXWrapper(timeWrapper());
		// The x is the variable's timestamp 1234, not the current time the time sampler reports.
		t.addSample(var("t", 1.5, 1234L));
		assertEquals(1234L, t.getSampler().getLatestSample().x.longValue());
	}

	@Test
	void autoFitFollowsTheSignalForAFewUpdatesThenKeepsTheScale() {
		ScopeParameterWrapper w = new ScopeParameterWrapper(new ScopeSampler(1, "y"));
		for (int i = 0; i < 6; i++) {
			w.setYDiv(1.0, false);
		}
		// After six non-custom updates auto-fit no longer follows, so the seventh value 0.5 is not
		// applied.
		w.setYDiv(0.5, false);
		assertEquals(1.0, w.getYDiv());

		// autoFit restarts following, so the next non-custom value 0.5 is taken.
		w.autoFit();
		w.setYDiv(0.5, false);
		assertEquals(0.5, w.getYDiv());

		// A custom value is applied even now and marks the division custom.
		w.setYDiv(0.2, true);
		assertEquals(0.2, w.getYDiv());
		assertTrue(w.isYDivCustom());
	}

	@Test
	void divisionsStepThroughTheIntervalTableAndOffsetsMoveByOneDivision() {
		ScopeParameterWrapper w = new ScopeParameterWrapper(new ScopeSampler(1, "y"));
		w.setYDiv(1.0, true);

		// From 1.0 one step up is 2.0, back down is 1.0, and one more step down is 0.8, the next
		// lower entry of the table.
		w.adjustYDiv(true, true);
		assertEquals(2.0, w.getYDiv(), 1e-6);
		w.adjustYDiv(false, true);
		assertEquals(1.0, w.getYDiv(), 1e-6);
		w.adjustYDiv(false, true);
		assertEquals(0.8, w.getYDiv(), 1e-6);

		w.setYDiv(1.0, true);
		// The mid moves by one division, here 1.0.
		w.adjustYMid(true, true);
		assertEquals(1.0, w.getYMid(), 1e-9);
		assertTrue(w.isYMidCustom());
		// a calculated (not custom) move does not override a custom offset
		w.adjustYMid(true, false);
		assertEquals(1.0, w.getYMid(), 1e-9);
	}

	@Test
	void exportWritesTheWrappedXValues(@TempDir Path dir) throws Exception {
		ScopeParameterWrapper x = new ScopeParameterWrapper(new ScopeSampler(1, "x"));
		x.setYDiv(1.0, true);
		x.setYMid(5.0, true, true);
		// Wrapping is switched on so the export writes x values reduced into the window.
		x.setWrapped(true);
		ScopeParameterWrapper y = new ScopeParameterWrapper(new ScopeSampler(10, "y"));
		y.setXWrapper(x);
		ScopeMultiRender render = new ScopeMultiRender();
		render.addParameter(y);
		for (int i = 1; i <= 4; i++) {
			// y values 2, 4, 6, 8 are paired with x values 11 to 14.
			x.getSampler().addSample(var("x", 10.0 + i, 0));
			y.addSample(var("y", i * 2.0, 0));
		}

		render.exportSamples(dir.resolve("scope.csv").toFile());
		String csv = Files.readString(dir.resolve("scope.csv"));
		// No NaN anywhere: every exported x is a number.
		assertFalse(csv.contains("NaN"), csv);
		assertTrue(csv.contains("1.0,2.0\n2.0,4.0\n"), csv); // x = 11 and 12 wrap to 1 and 2 in a window of 10
	}

	@Test
	void wrappedXAxisSplitsTheTraceIntoOnePassPerWindow() {
		ScopeParameterWrapper x = new ScopeParameterWrapper(new ScopeSampler(1, "x"));
		x.setYDiv(1.0, true);
		x.setYMid(5.0, true, true);
		ScopeParameterWrapper y = new ScopeParameterWrapper(new ScopeSampler(100, "y"));
		y.setXWrapper(x);
		assertEquals(10.0, x.getWrapRange(true));
		assertEquals(8.0, x.getWrapRange(false));

		// 25 samples fit the buffer of 100, so x runs from 1 to 25 and y from 2 to 50.
		for (int i = 1; i <= 25; i++) {
			x.getSampler().addSample(var("x", (double) i, 0));
			y.addSample(var("y", i * 2.0, 0));
		}

		// Each row is {start index into the sample array, sample count}; rows fill from the end
		// and the result is the first filled row, so three passes in five rows give 2.
		int[][] passes = new int[5][2];
		int first = y.calculatePasses(passes, 5, true);
		Sample[] samples = y.getSampler().getSamples();

		// x = 25 lies in the third window of 10: the trace wraps twice, at x = 15 and x = 5
		assertEquals(2, first);
		assertEquals(15.0, samples[passes[4][0]].x.doubleValue());
		assertEquals(5.0, samples[passes[3][0]].x.doubleValue());
		// Minimum and maximum span all samples: y from 2 to 50 and x up to 25.
		assertEquals(50.0, y.getYmax());
		assertEquals(2.0, y.getYmin());
		assertEquals(25.0, x.getYmax());

		// without wrap the whole trace is one pass
		passes = new int[5][2];
		// With one pass only the last row is filled, so the first filled row is 4.
		assertEquals(4, y.calculatePasses(passes, 5, false));

		// a window below one with the buffer full: the passes run from the oldest kept sample on, each sample in one
		x.setYDiv(1 / 32.0, true);
		x.setYMid(5 / 32.0, true, true);
		// A buffer of 30 with 39 samples keeps the last 30, x from 10/16 to 39/16.
		ScopeParameterWrapper z = new ScopeParameterWrapper(new ScopeSampler(30, "z"));
		z.setXWrapper(x);
		for (int i = 1; i <= 39; i++) {
			x.getSampler().addSample(var("x", i / 16.0, 0));
			z.addSample(var("z", (double) i, 0));
		}
		passes = new int[10][2];
		samples = z.getSampler().getSamples();
		int next = 10; // x of the oldest kept sample, in sixteenths
		// Each pass must start where the previous ended; the counts add up from 10 to 40, so all
		// 30 kept samples appear once.
		for (int p = z.calculatePasses(passes, 10, true); p < 10; p++) {
			assertEquals(next / 16.0, samples[passes[p][0]].x.doubleValue());
			next += passes[p][1];
		}
		assertEquals(40, next);
	}
}
