/*
 * Shows sampled parameters as an oscilloscope-style Swing plot, with optional multi-pass (DPO)
 * fading traces, wrap-around on either axis and cursor lines. A 100 ms timer checks the panel's
 * own `updated` flag and the wrappers' change flags, and schedules a repaint when either is set.
 * Each paint first recomputes a shared auto-scale in calculateRange and pushes it into every
 * wrapper. It then draws the grid and labels from the first parameter, then each parameter's ring
 * buffer of samples pass by pass, and then the matching cursors. The same scale formulas are used
 * to export samples and to turn mouse coordinates back into axis values. The parameter and cursor
 * lists are shared state; the add, remove and paint methods are synchronized on the panel.
 */
package org.melnolin.apps.desktop.idm.graphic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.melnolin.apps.desktop.idm.scope.ParameterWrapper;
import org.melnolin.apps.desktop.idm.scope.Sample;
import org.melnolin.apps.desktop.idm.scope.ScopeRenderMode;
import org.melnolin.apps.desktop.idm.scope.ScopeSampler;
import org.melnolin.utilities.MathUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

/**
 * Scope custom renderer
 */
public class ScopeMultiRender extends JPanel {

	private static final long serialVersionUID = -3317995522078560243L;
	/**
	 * Plot size in pixels. Every paint and coordinate conversion resets it to the component size
	 * minus 2, so 320x240 only applies before the first of those calls (for example, exportImage
	 * called before any paint).
	 */
	private int width = 320;
	private int height = 240;
	/**
	 * Horizontal pixel offset of the plot area, added to every x pixel coordinate and subtracted
	 * when converting a mouse x back to a value.
	 */
	private int x_off = 3;
	/**
	 * Number of DPO passes, and the length of `colors`; setMaxPasses replaces both together.
	 */
	private int max_passes = 5;
	private boolean dpoEnabled=false;
	/**
	 * Order matters: element 0 supplies the x axis and y axis grid labels. addParameter appends,
	 * so a replaced parameter moves to the end.
	 */
	private final ArrayList<ScopeParameterWrapper> parameterList = new ArrayList<ScopeParameterWrapper>();
	private final ArrayList<ScopeCursorWrapper> cursorList = new ArrayList<ScopeCursorWrapper>();
	/**
	 * Index equals line width in pixels (0 to 249); computed widths are clamped to the last index
	 * before lookup.
	 */
	private Stroke[] strokes;
	/**
	 * Set by calculateRange when any parameter (or its x wrapper) has a custom division or
	 * midpoint; axis labels are then drawn only if exactly one parameter is plotted.
	 */
	private boolean customYSetting = false;
	private boolean customXSetting = false;
	private ScopeRenderMode renderMode = ScopeRenderMode.LINE;
	private boolean stop_mode = false;
	private boolean sync = true;
	/**
	 * Raised by structural changes and cleared at the end of paintComponent; while it is true,
	 * each timer tick repaints.
	 */
	private boolean updated = false;
	private Color backPaint = Color.BLACK;
	private Color grid_paint = Color.GRAY;
	private Color sync_paint = new Color(200,0,0);
	private Stroke dotted_stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_BEVEL, 0.0f, new float[] { 1.0f, 2.0f }, 0.0f);
	private Stroke cursor_stroke = new BasicStroke(2.0f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_BEVEL, 0.0f, new float[] { 2.0f, 2.0f }, 0.0f);
	private Stroke grid_stroke = new BasicStroke(1.0f);
	/**
	 * One color per pass. initColors puts the parameter's own color at the last index and
	 * progressively darker shades at lower indices.
	 */
	private Color[] colors = new Color[max_passes];
	private Timer displayTimer;
	/**
	 * Upper bound on the clipped pieces drawn for one sample pair when the y axis wraps, so the
	 * wrap loop always ends.
	 */
	static final int MAX_WRAP = 20;
	/**
	 * Descending 1-2-4-5-6-8 steps per decade. calculateRange rounds a raw division up to the
	 * entry just above the first smaller one; for example, a raw 3 passes 4 and stops at 2, giving
	 * 4.
	 */
	final static float[] Y_INTERVALS = { 2e9f, 1e9f, 8e8f, 6e8f, 5e8f, 4e8f,
			2e8f, 1e8f, 8e7f, 6e7f, 5e7f, 4e7f, 2e7f, 1e7f, 8e6f, 6e6f, 5e6f,
			4e6f, 2e6f, 1e6f, 8e5f, 6e5f, 5e5f, 4e5f, 2e5f, 1e5f, 8e4f, 6e4f,
			5e4f, 4e4f, 2e4f, 1e4f, 8e3f, 6e3f, 5e3f, 4e3f, 2e3f, 1e3f, 800f,
			600f, 500f, 400f, 200f, 100f, 80f, 60f, 50f, 40f, 20f, 10f, 8f, 6f,
			5f, 4f, 2f, 1f, 0.8f, 0.6f, 0.5f, 0.4f, 0.2f, 0.1f, 0.08f, 0.06f,
			0.05f, 0.04f, 0.02f, 0.01f, 0.008f, 0.006f, 0.005f, 0.004f, 0.002f,
			0.001f, 0.0008f, 0.0006f, 0.0005f, 0.0004f, 0.0002f, 0.0001f,
			0.00008f, 0.00006f, 0.00005f, 0.00004f, 0.00002f, 0.00001f };

	/**
	 * Starts the repaint timer immediately and builds the stroke table, so the panel begins
	 * polling for changes as soon as it exists.
	 */
	public ScopeMultiRender() {
		// repaintListener is declared further down, but instance initializers run before the
		// constructor body, so it is already set here.
		displayTimer = new Timer(100, repaintListener);
		displayTimer.setInitialDelay(100);
		displayTimer.start();
		strokes = new Stroke[250];
		for (int i = 0; i < strokes.length; i++) {
			strokes[i] = new BasicStroke(i, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_ROUND);
		}
	}
	/**
	 * adds a parameter to scope plot.
	 * 
	 * @param wrapper
	 *            ScopeParameterWrapper to be added
	 */
	public synchronized void addParameter(ScopeParameterWrapper wrapper) {
		// A null wrapper, or one without a sampler, is ignored, because painting dereferences the
		// sampler unconditionally.
		if (wrapper != null && wrapper.getSampler() != null) {
			// Names are unique keys: an existing parameter with the same name is removed before
			// the new one is appended.
			int inx = this.wrapperIndex(wrapper.getName());
			if (inx > -1)
				parameterList.remove(inx);
			// Old samples are discarded so the new settings never render data collected under
			// previous ones.
			wrapper.getSampler().clear();
			ParameterWrapper x_wrapper = wrapper.getXWrapper();
			// Auto-fit is applied only when neither the division nor the midpoint was set by hand;
			// the same rule is applied separately to the x wrapper.
			if (!wrapper.isYDivCustom() && !wrapper.isYMidCustom())
				wrapper.autoFit();
			if (!x_wrapper.isYDivCustom() && !x_wrapper.isYMidCustom())
				x_wrapper.autoFit();
			parameterList.add(wrapper);
			updated = true;
		}
	}

	/**
	 * removes a parameter from scope plot, based on name
	 * 
	 * @param name
	 *            parameter name to be removed
	 */
	public synchronized void removeParameter(String name) {
		// A null name is ignored. An unknown name still raises `updated`, which causes one extra
		// repaint.
		if (name == null)
			return;
		int inx = this.wrapperIndex(name);
		if (inx > -1)
			parameterList.remove(inx);
		updated = true;
	}
	/**
	 * removes all parameters from scope plot
	 */
	
	public synchronized void removeAllParameters()
	{
		parameterList.clear();
		updated = true;
	}
	
	/**
	 * adds a cursor to scope plot.
	 * 
	 * @param cursor
	 *            ScopeCursorWrapper to be added
	 */
	public synchronized void addCursor(ScopeCursorWrapper cursor) {
		// Cursors are replaced by name in the same way as parameters.
		if (cursor != null) {
			int inx = this.cursorIndex(cursor.getName());
			if (inx > -1)
				cursorList.remove(inx);
			cursorList.add(cursor);
			updated = true;
		}
	}
	/**
	 * removes a cursor from scope plot
	 * 
	 * @param name
	 *            cursor name to be removed
	 */
	public synchronized void removeCursor(String name) {
		if (name == null)
			return;
		int inx = this.cursorIndex(name);
		if (inx > -1)
			cursorList.remove(inx);
		updated = true;
	}
	/**
	 * removes all cursors from scope plot
	 */
	public synchronized void removeAllCursors()
	{
		cursorList.clear();
	}
	/**
	 * sets the stop mode flag.
	 * 
	 * @param stop
	 *            stop mode value
	 */
	public void setStopMode(boolean stop) {
		stop_mode = stop;
	}
	/**
	 * sets maximum number of passes in DPO mode.
	 * 
	 * @param maxPasses
	 */
	public void setMaxPasses(int maxPasses) {
		// The color array is reallocated to the new size because initColors indexes it up to
		// maxPasses-1. A negative value throws NegativeArraySizeException here.
		this.max_passes = maxPasses;
		colors = new Color[max_passes];
		updated = true;
	}
	/**
	 * returns the maximum number of passes in DPO mode.
	 * 
	 * @return maximum number of passes
	 */
	public int getMaxPases()
	{
		return max_passes;
	}
	/**
	 *sets DPO mode enabled/disabled 
	 * 
	 * @param enabled
	 */
	public void setDPO(boolean enabled)
	{
		// When disabled, paint and export use a single pass regardless of max_passes.
		this.dpoEnabled = enabled;
		updated = true;
	}
	/**
	 * sets sync ON/OFF.
	 * 
	 * @param sync
	 *            if true sync is ON
	 */
	public void setSync(boolean sync) {
		this.sync = sync;
	}
	/**
	 * returns scope render mode. 
	 */
	public ScopeRenderMode getRenderMode() {
		return renderMode;
	}
	/**
	 * sets scope render mode. 
	 */
	public void setRenderMode(ScopeRenderMode mode) {
		// A null mode is ignored, so the render mode is never null inside drawSample.
		if (mode != null)
			renderMode = mode;
	}

	/**
	 * Synchronized so that add and remove calls cannot change the lists during a paint. Any
	 * exception stops the rest of the drawing and is reported as a warning.
	 */
	protected synchronized void paintComponent(Graphics gr) {
		super.paintComponent(gr);
		try {
			// The 2 px reduction leaves room for the border lines drawn below.
			width = getWidth() - 2;
			height = getHeight() - 2;
			setBackground(backPaint);
			Graphics2D g2 = (Graphics2D) gr;
			g2.setColor(grid_paint);
			// Must run before any getYDiv or getYMid call below, because it writes the shared
			// auto-scale into every wrapper.
			calculateRange(true);
			/***
			 * Check if x-axis wrapped
			 */
			ParameterWrapper xwrap = parameterList.size() > 0? parameterList.get(0).getXWrapper():null;
			String name = parameterList.size() > 0? xwrap.getName():null;
			double multi = parameterList.size() > 0? xwrap.getMultiplier():1;
			// Long.MAX_VALUE makes the modulo below a no-op. Only a wrapped x axis named "Time"
			// folds its labels into the wrap range.
			double wrap = Long.MAX_VALUE;
			if(name!=null&&name.equals("Time")&&xwrap.isWrapped())
			{
				wrap = xwrap.getWrapRange(true);
			}
			
			/*Paint vertical grid lines*/
			for (int vertical = 1; vertical < 10; vertical++) {
				if (vertical == 5)
					g2.setStroke(grid_stroke);
				else
					g2.setStroke(dotted_stroke);
				g2.drawLine(x_off + (int) Math.round(vertical * (width / 10.0)), 1,
						x_off + (int) Math.round(vertical * (width / 10.0)), height + 1);
				if((!customXSetting)||(parameterList.size()==1)){
				if (parameterList.size() != 0) {
					double y_div = xwrap.getYDiv();
					double y_mid = xwrap.getYMid();
					double min = y_mid - 5d * y_div;
					double dr = ((min + vertical * y_div)%wrap)*multi;					
					String dp = NumUtil.getFormattedValue(dr,
							.1d * y_div*multi, 0);
					g2.drawString(dp, x_off + vertical * (width / 10) + 2, height - 2);
				}}
			}
			if(((!customXSetting)||(parameterList.size()==1))&&parameterList.size()!=0&&xwrap.getUnit()!=null)
				g2.drawString("[" + xwrap.getUnit() + "]", width - 30, height- 2);

			/*Paint horizontal grid lines*/
			for (int horizontal = 1; horizontal < 8; horizontal++) {
				if (horizontal == 4)
					g2.setStroke(grid_stroke);
				else
					g2.setStroke(dotted_stroke);
				g2.drawLine(x_off + 1, (int) Math.round(horizontal * (height / 8.0)) + 1, x_off
						+ width + 1, (int) Math.round(horizontal * (height / 8.0)) + 1);
				if((!customYSetting)||(parameterList.size()==1)){
				if (parameterList.size() != 0) {
					double y_div = parameterList.get(0).getYDiv();
					double y_mid = parameterList.get(0).getYMid();
					double highest = y_mid + 4d * y_div;
					double dr = highest - horizontal * y_div;
					String dp = NumUtil.getFormattedValue(dr,
							.1d * y_div, 0);
					g2.drawString(dp, x_off + 2, horizontal * (height / 8));
				}}
			}
			if((parameterList.size()==1)&&parameterList.get(0).getUnit()!=null)
				g2.drawString("[" + parameterList.get(0).getUnit() + "]", x_off + 2, 20);

			/*Paint plot border*/
			g2.setStroke(grid_stroke);
			g2.drawLine(x_off -1, 0, x_off + width + 1, 0);
			g2.drawLine(x_off + width - 2, 0, x_off + width - 2, height + 1);
			g2.drawLine(x_off + 1, height + 1, x_off + width + 1, height + 1);
			g2.drawLine(x_off - 1, 0, x_off - 1, height + 1);

			if (parameterList.size() > 0 && !sync) {
				g2.setColor(sync_paint);
				g2.drawString("No Sync", width - 40, 15);
			}
			// Antialiasing is switched on only after the grid is drawn, so it affects the traces
			// and cursors only.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			/*Start parameter plot*/
			for (int m = 0; m < parameterList.size(); m++) {
				ScopeParameterWrapper wrapper = parameterList.get(m);
				ScopeSampler sampler = wrapper.getSampler();
				ParameterWrapper x_wrapper = wrapper.getXWrapper();
				boolean y_wraparound = wrapper.isWrapped();
				boolean x_wraparound = x_wrapper.isWrapped();
				double y_div_d = wrapper.getYDiv();
				// Value at the bottom pixel row of the plot.
				double y_low_d = wrapper.getYMid() - 4d * y_div_d;

				// Pixels per y unit; for example, height 240 and div 1 give 30 px per unit.
				double y_unit_d = height / (y_div_d * 8d);// y vertical
				// resolution
				double line_div = 1d/y_unit_d;
				// dm and xx_step express y and x in tenths of a division, so the angle passed to
				// getLineWidth is measured in grid-relative units rather than raw units.
				double y_divisor = y_div_d/10d;
				double dm = 1d/y_divisor;

				double x_div_d = x_wrapper.getYDiv();
				double x_low_d = x_wrapper.getYMid() - 5d * x_div_d;
				double ssize = x_wrapper.getYDiv()*10;
				
				// Pixels per x unit, over a 10-division window.
				double x_unit_d = width*1.0f / (ssize);// x horizontal
				// resolution
				g2.setColor(wrapper.getColor());
				g2.setStroke(strokes[2]);
				// Under x wraparound, x values are folded into one window width; otherwise the
				// modulo has no effect.
				double x_valsize = x_wraparound?ssize:Long.MAX_VALUE;
				// A gap of one twentieth of the window (half a division) ahead of the newest
				// sample is left blank so the new trace is visibly separated from the old one.
				long buffer_zone = (long) x_valsize/20l;
				double xx_step = x_wrapper.getYDiv() / 10d;
				xx_step=1/xx_step;
				double ex_buff = 0;
				double ex_0 = 0;
				double ex_1 = buffer_zone;
				Sample[] samples = sampler.getSamples();
				// The sample index points at the next slot to write, so the newest sample is one
				// slot behind it, wrapping to the last element when the index is 0.
				int position = sampler.getSampleIndex() == 0 ? samples.length - 1 : sampler
						.getSampleIndex() - 1;
				double posx = (samples[position].x.doubleValue()-x_low_d)%x_valsize;
				// If the gap runs past the window's end, it is split. For example, window 100, gap
				// 5 and posx 98 give ex_0=3 and ex_1=2, so the skipped range is (98,100] plus
				// [0,3].
				ex_buff = (posx+buffer_zone)%x_valsize;
				if(ex_buff<posx)
				{
					ex_0 = ex_buff;
					ex_1=buffer_zone - ex_buff;
				}
				/*DPO number of passes*/
				int maxPasses =dpoEnabled? max_passes:1;
				// Each row holds [start index, length]. calculatePasses fills the rows and returns
				// the first valid row; rows before it are not read.
				int[][] passes = new int[maxPasses][2];
				this.initColors(wrapper.getColor(), maxPasses);
				int pass_inx = wrapper.calculatePasses(passes,maxPasses,x_wraparound);
	
				/*Paint statistics*/
				String stats = sampler.getStatsReport(passes, pass_inx);
				g2.drawString(stats, (int) Math.round(width / 10.0 + 8),
						(m + 1) * 16);
				/*DPO loop on number of passes*/
				for(int p=pass_inx; p<maxPasses;p++)
				{
					int startinx=passes[pass_inx][0];
					int pass_len=passes[pass_inx][1];	
					boolean final_s = false;
					/*Set DPO passes color*/
					g2.setColor(colors[pass_inx]);
					/*Inner loop on pass size*/
					for (int i = 0; i < pass_len-1; i++) {
	
						int inx1 = (startinx + i) % samples.length;
						int inx2 = (startinx + i + 1) % samples.length;
						// Marks the last segment, so the circle modes also draw its end point.
						final_s = (i == pass_len-2);
						if (pass_inx >= maxPasses)
							break;
						// Skips the pair that joins the newest sample to the oldest one after it
						// in the ring.
						if (inx1 == position && inx2 > position)
							continue;
						/*Handles wrap around behavior*/
						double x1raw = samples[inx1].x.doubleValue();
						double x2raw = samples[inx2].x.doubleValue();
						double sx1 = (x1raw-x_low_d)%x_valsize;
						double sx2 = (x2raw-x_low_d)%x_valsize;
						
						// A NaN x under wraparound clears the sampler and leaves the paint
						// entirely. The early return also skips clearing `updated`, so the timer
						// repaints again.
						if (x_wraparound
								&& Double.isNaN(samples[inx1].x.doubleValue())) {
							wrapper.getSampler().clear();
							return;
						}
						/*Skips samples in the buffer zone ahead of the newest sample*/
						if (x_wraparound
								&& (p == maxPasses - 1)
								&& ((sx2 > posx&&
								(sx1 <= posx+ex_1||sx2<=posx+ex_1))
								||(sx1 <= (ex_0))
								||sx2<=ex_0) )
								continue;

						double x1 = x_off + sx1 * x_unit_d;
						double x2 = x_off + sx2 * x_unit_d;
						double s1 = samples[inx1].y.doubleValue();
						double s2 = samples[inx2].y.doubleValue();
						// Non-finite values are skipped segment by segment, leaving holes in the
						// trace instead of aborting the paint.
						if (Double.isNaN(s1) || Double.isInfinite(s1))
							continue;
						if (Double.isNaN(s2) || Double.isInfinite(s2))
							continue;
						if (Double.isNaN(sx1) || Double.isNaN(sx2))
							continue;

						// Shifts only the value used for the angle, so the slope across the wrap
						// point stays forward. x2 was already computed from the folded value.
						if (x_wraparound && sx2 < sx1) {
							// handle wrap
							sx2 += x_valsize;
						}
						/*Calculates line angle*/
						double angle = MathUtil.getAngle(sx1*xx_step, s1 * dm, sx2*xx_step, s2 * dm);
						/*Calculated line width based on precision and line angle*/
						double prec = samples[inx1].p_y;
						int swidth = MathUtil.getLineWidth(prec, angle, y_unit_d);
						int min_width = swidth < 1 ? 1 : swidth;
						int stroke = (min_width > strokes.length - 1 ? strokes.length - 1
								: min_width);
						/*Set line width based on previous calculation*/
						g2.setStroke(strokes[stroke]);
						// Converts values to pixel heights above the bottom row, then flips them
						// because screen y grows downward.
						double d = ((s1 - y_low_d) * y_unit_d);
						double e = ((s2 - y_low_d) * y_unit_d);
						double y1 = height - d;
						double y2 = height - e;
						/*Handles Y-axis wrap in case of plotting outside of vertical window*/
						int wrap_complete = 0;
						// The value moved forward but the pixel moved left, so the segment crosses
						// the right edge. It is drawn as two pieces meeting at an extrapolated y,
						// unless it starts inside the gap after the newest sample.
						if (x2raw > x1raw && x2 < x1) {
							if (!(sx1 > posx && sx1 <= posx+ex_1)) {
								double f = x_off + (x1raw - x_low_d) * x_unit_d;
								double g = x_off + (x2raw - x_low_d) * x_unit_d;
									angle = MathUtil.getAngle(f, y1, g, y2);
								double y1draw = y1;
								double x1draw = x1;
								double x2draw = width-2;
								double temp = width-x1;
								/*line splits into two segments if plotted from right to left*/
								double y2draw = y1draw+temp*Math.tan(angle);
								drawSample((int) Math.round(x1draw), (int) Math.round(y1draw),
										(int) Math.round(x2draw), (int) Math.round(y2draw), g2,
										swidth, final_s);
								x1draw = x_off;
								y1draw = y2draw;
								x2draw = x2;
								y2draw = y2;
								drawSample((int) Math.round(x1draw), (int) Math.round(y1draw),
										(int) Math.round(x2draw), (int) Math.round(y2draw), g2,
										swidth, final_s);
							}
							continue;
						}
						
						/*Handles drawing outside of the vertical window*/
						angle = MathUtil.getAngle(x1, y1, x2, y2);
						// Without y wrap, this loop body runs once. With y wrap, each iteration
						// draws the visible piece and moves the off-screen part by one window
						// height, up to MAX_WRAP pieces.
						do {
							double y1draw = y1;
							double y2draw = y2;
							double x1draw = x1;
							double x2draw = x2;
							boolean in2 = true;
							boolean in1 = true;
							// The valid vertical band is 2..height-1; anything outside it is
							// clipped or wrapped.
							if (y1 < 2 || y1 > (height - 1))
								in1 = false;
							if (y2 < 2 || y2 > (height - 1))
								in2 = false;
							wrap_complete++;
							/*This are a loop breakers, avoiding infinite loop*/
							if (!y_wraparound && !in1 && !in2
									&& ((y1 < 2 && y2 < 2)||(y1 > height -1 && y2 > height -1)))
								break;
							/*Multiples lines sharing same slope*/
							if (y_wraparound && !in1 && !in2 && y1 < 2 && y2 < 2) {
								y1 += height;
								y2 += height;
							} else if (y_wraparound && !in1 && !in2 && y1 > (height - 1)
									&& y2 > (height - 1))
							{
								y1 -= height;
								y2 -= height;
							}
							else {
								// Clips endpoint 1 to the crossed edge, using the slope to find
								// the crossing x. y1 moves one window height, and endpoint 2
								// becomes the crossing on the opposite edge, so the next iteration
								// draws the wrapped remainder.
								if (!in1) {
									if (y1draw < 2) {
										y1draw = 2;
										y1 += height;
										double b = y2;
										double a = b/Math.tan(angle);
										x1draw = x2draw - a;
										x2=x1draw;
										y2 = height - 1;
									} else {
										y1draw = height - 1;
										y1 -= height;
										double b = height - y2;
										double a = b/Math.tan(angle);
										x1draw = x2draw + a;
										x2=x1draw;
										y2 = 2;
									}
								}
								// Mirror of the endpoint-1 case: endpoint 2 is clipped, and
								// endpoint 1 becomes the crossing on the opposite edge for the
								// next iteration.
								if (!in2) {

									if (y2draw < 2) {
										y2draw = 2;
										y2 += height;
										double b = y1 ;
										double a = b  /Math.tan(angle);
										x2draw = x1draw - a;
										x1=x2draw;
										y1 = height - 1;
									} else {
										
										y2draw = height - 1;
										y2 -= height;
										double b = height - y1;
										double a = b  /Math.tan(angle);
										x2draw = x1draw + a;
										x1=x2draw;
										y1 = 2;
									}
								}
								drawSample((int) Math.round(x1draw), (int) Math.round(y1draw),
										(int) Math.round(x2draw), (int) Math.round(y2draw), g2,
										swidth, final_s);
								// Once both ends are inside, the whole segment has been drawn and
								// wrapping stops.
								if (in1 && in2)
									break;
							}
						} while (y_wraparound && wrap_complete < MAX_WRAP); 
					}
					pass_inx++;
				}
	
				/* Paint cursors associated with current parameter*/
				for (int c = 0; c < cursorList.size(); c++) {
					ScopeCursorWrapper cursor = cursorList.get(c);
					ScopeParameterWrapper cursor_param = cursor.getReferenceWrapper();
					if (cursor_param == null)
						continue;
					name = cursor.getReferenceName();
					double val = cursor.getValue(false, false).doubleValue();
					g2.setStroke(cursor_stroke);
					g2.setColor(cursor.getColor());
					if (Double.isNaN(val))
						continue;
					if(x_wrapper.equals(cursor_param)||
							(x_wrapper.getUnit()!=null&&
							 cursor_param.getUnit()!=null&&
							 x_wrapper.getUnit().equals(cursor_param.getUnit())))
					{
						// Maps the cursor value into the same folded window as the samples. Adding
						// one window under wraparound keeps Java's sign-preserving % non-negative
						// for values up to a window behind.
						double midthe = x_valsize/2l;
						double midactual = x_wrapper.getYMid()%x_valsize;
						double diff = midactual - midthe;
						double sm = x_wraparound?x_valsize:0;
						double sx1 = (val - (x_low_d>val?diff:x_low_d)+sm) % x_valsize;
						double x1 = x_off + sx1 * x_unit_d;
						g2.drawLine((int) Math.round(x1), 2, (int) Math.round(x1), height);	
					}
					if(wrapper.equals(cursor_param)||
							(wrapper.getUnit()!=null&&
							 cursor_param.getUnit()!=null&&
							 wrapper.getUnit().equals(cursor_param.getUnit())))
					{
						// Uses the same value-to-pixel mapping as the samples, so the horizontal
						// line lines up with the trace.
						double d = ((val - y_low_d) * y_unit_d);
						double y1 = height - d;
						g2.drawLine(x_off + 2, (int) Math.round(y1), x_off + width, (int) Math
								.round(y1));	
					}
					
				}

			}
		} catch (Exception e) {
			Notification.report(this.toString(), Severity.WARNING,
					"Scope Plotting Exception: " + e.getMessage());
		}
		// Clearing here means later ticks repaint only when a wrapper or cursor reports its own
		// change.
		updated = false;
	}

	/**
	 * method for saving plot as image. 
	 * @param file output file.
	 */
	public void exportImage(File file) {
		// The image uses the width and height from the last paint or conversion, not the current
		// component size. Write failures are printed, not thrown.
		if (file == null)
			return;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = img.createGraphics();
		printAll(g2d);
		g2d.dispose();
		try {
			ImageIO.write(img, "png", file);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * method for saving plot as text.
	 * @param file output file.
	 */
	public void exportSamples(File file) {
		// Appends to the file. For each parameter it writes a "name,div,mid" header, a blank line,
		// one "x,y" line per sample, then a blank line; x is folded by the window size but not
		// offset by the left edge.
		if (file == null)
			return;
		try {

			FileWriter fileWriter;
			fileWriter = new FileWriter(file, true);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			PrintWriter fh = new PrintWriter(bufferedWriter);
				
			for (int j = 0; j < parameterList.size(); j++) {
				ScopeParameterWrapper wrapper = parameterList.get(j);
				ScopeSampler sampler = wrapper.getSampler();
				Sample[] samples = wrapper.getSampler().getSamples();
				fh.print(wrapper.getName() +","+ wrapper.getYDiv() +","+ wrapper.getYMid());
				fh.print("\n");
				fh.print("\n");
				
				double ssize = wrapper.getXWrapper().getYDiv()*10;
				ParameterWrapper x_wrapper = wrapper.getXWrapper();
				boolean x_wraparound = x_wrapper.isWrapped();
				double y_div_d = wrapper.getYDiv();
				double y_unit_d = height / (y_div_d * 8d);// y vertical
				double x_div_d = x_wrapper.getYDiv();
				double x_low_d = x_wrapper.getYMid() - 5d * x_div_d;
				double x_valsize = x_wraparound?ssize:Long.MAX_VALUE;
				int position = sampler.getSampleIndex() == 0 ? samples.length - 1 : sampler
						.getSampleIndex() - 1;
				double posx = (samples[position].x.doubleValue()-x_low_d)%x_valsize;
				/*DPO number of passes*/
				int maxPasses =dpoEnabled? max_passes:1;
				int[][] passes = new int[maxPasses][2];
				double sx1 = Double.NaN;	
				int pass_len = 0;
				int pass_inx = wrapper.calculatePasses(passes,maxPasses,x_wraparound);	
				int startinx=passes[pass_inx][0];
				for(int p=pass_inx; p<maxPasses;p++)
				{
					startinx=passes[pass_inx][0];
					pass_len=passes[pass_inx][1];		
					for (int i = 0; i < pass_len; i++) {
	
						int inx1 = (startinx + i) % samples.length;
						int inx2 = (startinx + i + 1) % samples.length;
	
						if (pass_inx >= maxPasses)
							break;
						// Ends the pass at the first pair whose indices bracket the newest sample.
						if (inx1 <= position && inx2 >= position)
							break;
						sx1 = samples[inx1].x.doubleValue()%x_valsize;
						double s1 = samples[inx1].y.doubleValue();
						fh.print(sx1+","+s1+"\n");
	
					}
					pass_inx++;
				}
				fh.print("\n");
			}
			// Closing flushes the buffered writer, so none of the output reaches the file before
			// this call.
			fh.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * method for calculating cursor position relative to graph
	 * @param cursor cursor object.
	 * @param x horizontal mouse coordinate.
	 * @param y vertical mouse coordinate.
	 * @return Number value at the cursor position
	 */
	public Number calculateCursorPosition(ScopeCursorWrapper cursor, double x, double y) {
		// Refreshes the plot size so the inverse mapping matches the current component. Returns
		// null for a null or unregistered cursor, or when no parameter matches the cursor's
		// reference name.
		width = getWidth() - 2;
		height = getHeight() - 2;
		if (cursor == null||!cursorList.contains(cursor))
			return null;
		String ref_name = cursor.getReferenceName();
		
		for (int j = 0; j < parameterList.size(); j++) {
			ScopeParameterWrapper wrapper = parameterList.get(j);
			ParameterWrapper x_wrapper = wrapper.getXWrapper();
			// Inverts the y mapping used in paint. For example, height 240, div 1 and mid 0 give a
			// bottom value of -4 and 30 px per unit, so y=120 maps to 0.
			if (ref_name.equals(wrapper.getName())) {
				double y_div_d = wrapper.getYDiv();
				double y_low_d = wrapper.getYMid() - 4d * y_div_d;
				double y_unit_d = height / (y_div_d * 8d);// y vertical

				double val = (height - y) / y_unit_d + y_low_d;
				return val;
			}
			// Inverts the x mapping without folding, so the result can lie outside one wrap
			// window.
			if (ref_name.equals(x_wrapper.getName())) {

				double x_div_d = x_wrapper.getYDiv();
				double x_low_d = x_wrapper.getYMid() - 5d * x_div_d;
				double ssize = x_wrapper.getYDiv() * 10.0;
				double x_unit_d = width * 1.0f / (ssize);// x horizontal
				long x_valsize = x_wrapper.isWrapped() ? Math.round(ssize) : Long.MAX_VALUE;
				double val = ((x - x_off)) / x_unit_d + x_low_d;
				return val;
			}
		}
		return null;
	}
	/**
	 * method for calculating offset value based on interaction with mouse click.
	 * @param param Scope parameter object.
	 * @param x, y mouse coordinates.
	 * @param selectedParam currently selected parameter.
	 * @return Offset value
	 */
	public int calculateOffsetEntry(ScopeParameterWrapper param, double x, double y, 
			ScopeParameterWrapper selectedParam)
	{
		// Returns a step direction from the quarter of the plot that was clicked: +1 or -1 near
		// the edges, 0 in the middle or with no match. selectedParam must be non-null once a
		// parameter name matches.
		width = getWidth() - 2;
		height = getHeight() - 2;
		if(param==null)
			return 0;
		String name = param.getName();
		for (int j = 0; j < parameterList.size(); j++) {
			ScopeParameterWrapper wrapper = parameterList.get(j);
			ParameterWrapper x_wrapper = wrapper.getXWrapper();
			if (name.equals(wrapper.getName())&&(x_wrapper.getName().equals(selectedParam.getName())||param.equals(selectedParam))) {
				// Screen y grows downward, so the lower quarter gives -1 and the upper quarter
				// gives +1.
				if(y>0.75*height)
					return -1;
				if(y<0.25*height)
					return 1;
				break;
			}
			if (name.equals(x_wrapper.getName())) {
				if(x>0.75*width)
					return 1;
				if(x<0.25*width)
					return -1;
				break;
			}
		}
		
		return 0;
		
	}
	
	
	/**
	 * LINE mode fills a band of the given thickness around the segment and adds a 1 px centre
	 * line; for example, width 5 gives a band of ±3 px. The circle modes draw a dot at the start
	 * point only, plus the end point for the final segment, so shared points are not drawn twice.
	 */
	private void drawSample(int x1, int y1, int x2, int y2, Graphics2D g2, int width,
			boolean finalSample) {
		if (renderMode == ScopeRenderMode.LINE) {
			// Draw polygon
			int x[] = null;
			int y[] = null;
			if (width == 1) {
				x = new int[] { x1, x1, x2, x2 };
				y = new int[] { y1 + 1, y1 - 1, y2 - 1, y2 + 1 };
			} else {
				int step = (int) Math.round((width / 2.0));
				x = new int[] { x1, x1, x2, x2 };
				y = new int[] { y1 + step, y1 - step, y2 - step, y2 + step };
			}

			g2.fillPolygon(x, y, 4);
			g2.setStroke(strokes[1]);
			g2.drawLine(x1, y1, x2, y2);
		} else {
			if (renderMode == ScopeRenderMode.CIRCLE_BIG)
				width = width * 2;
			else if (renderMode == ScopeRenderMode.CIRCLE_BIGGER)
				width = width * 4;
			else if (renderMode == ScopeRenderMode.CIRCLE_HUGE)
				width = width * 10;
			int r = Math.round(0.5f * width);
			g2.fillOval(x1 - r, y1 - r, width, width);
			if (finalSample)
				g2.fillOval(x2 - r, y2 - r, width, width);

		}
	}

	

	/**
	 * Builds one y scale and one x scale from the extents of all non-custom axes, with a 5% margin
	 * on each side. The y division is span/8, raised to at least max accuracy and to ten times max
	 * precision; the x division is span/10. For example, y data from 0 to 100 gives a span of 110,
	 * a raw division of 13.75, and a division of 20. Divisions at or below 1e-5 keep the 1e-5
	 * default, and any division above 1e9 becomes 2e9.
	 */
	private boolean calculateRange(boolean x_axis) {
		double ymax = -Long.MAX_VALUE;
		double ymin = Long.MAX_VALUE;
		double xmax = -Long.MAX_VALUE;
		double xmin = Long.MAX_VALUE;
		double y_div = 0.00001f;
		double y_mid = 0;
		double x_div = 0.00001f;
		double x_mid = 0;
		double max_prec = 0d;
		double max_acc = 0d;
		boolean temp_condition_y=false;
		boolean temp_condition_x=false;
		
		for (int i = 0; i < parameterList.size(); i++) {
			ScopeParameterWrapper wrapper = parameterList.get(i);
			ParameterWrapper xwrapper = wrapper.getXWrapper();
			if(!wrapper.isYDivCustom()&&!wrapper.isYMidCustom())
			{
				if (wrapper.getYmax() > ymax)
					ymax = wrapper.getYmax();
				if (wrapper.getYmin() < ymin)
					ymin = wrapper.getYmin();
				if (wrapper.getMaxPrecision() > max_prec)
					max_prec = wrapper.getMaxPrecision();
				if (wrapper.getMaxAccuracy() > max_acc)
					max_acc = wrapper.getMaxAccuracy();
			}else{
				temp_condition_y=true;
			}
			if(!xwrapper.isYDivCustom()&&!xwrapper.isYMidCustom())
			{
				if (wrapper.getXmax() > xmax)
					xmax = wrapper.getXmax();
				if (wrapper.getXmin() < xmin)
					xmin = wrapper.getXmin();
			}
			else{
				temp_condition_x=true;
			}
		}
		customYSetting=temp_condition_y;
		customXSetting=temp_condition_x;
		double yymin = ymin - Math.abs(ymax + -1 * ymin) * 0.05;
		double yymax = ymax + Math.abs(ymax + -1 * ymin) * 0.05;
		double yymid = (yymin + yymax) / 2;
		double yydiv = Math.abs(yymax + -1 * yymin) * (1 / 8d);
		if (yydiv < max_acc)
			yydiv = max_acc;
		if (yydiv < max_prec * 10)
			yydiv = max_prec * 10;
		double xxmin = xmin - Math.abs(xmax + -1 * xmin) * 0.05;
		double xxmax = xmax + Math.abs(xmax + -1 * xmin) * 0.05;
		double xxmid = (xxmin + xxmax) / 2;
		double xxdiv = Math.abs(xxmax + -1 * xxmin) * (1 / 10d);
		boolean yc= false;
		boolean xc= false;
		for (int i = 1; i < Y_INTERVALS.length; i++) {
			if (!yc&&yydiv > Y_INTERVALS[i]) {
				y_div = Y_INTERVALS[i - 1];
				yc = true;
			}
			if (!xc&&xxdiv > Y_INTERVALS[i]) {
				x_div = Y_INTERVALS[i - 1];
				xc = true;
			}
			if(yc&&xc)
				break;
		}
		y_mid = NumUtil.roundNum(yymid, y_div);
		x_mid = NumUtil.roundNum(xxmid, x_div);
		// The result is written into every wrapper, custom or not; with no parameters, nothing is
		// updated.
		for(ScopeParameterWrapper wr:parameterList)
		{
			wr.setCalculatedParameters(y_div, y_mid, x_div, x_mid);
		}
			
		return false;
	}

	/**
	 * Fills colors[maxpasses-1] with the base color and each lower index with a further darkening.
	 * The factor is 1-exp(-i/maxpasses), applied cumulatively; with 5 passes, step 1 darkens by
	 * about 0.18 and step 2 darkens the result by about 0.33. The array must have at least
	 * maxpasses entries.
	 */
	private void initColors(Color cc, int maxpasses) {
		float div = 0.3f;
		for (int i = 0; i < maxpasses; i++) {
			if (i > 0) {
				div = 1.0f-(float) Math.exp(-1f*i/(maxpasses*1.0f));
				cc = stain(cc, div);
			}
			colors[maxpasses - i - 1] = cc;
		}

	}

	/**
	 * Scales each channel by (1-amount) and truncates; for example, red 200 with amount 0.25 gives
	 * 150. An amount of 0 leaves the color unchanged and 1 gives black; a value outside 0..1
	 * yields a channel outside 0..255, which makes the Color constructor throw.
	 */
	public static Color stain(Color color, float amount) {

		int red = (int) ((color.getRed() * (1 - amount) / 255) * 255);
		int green = (int) ((color.getGreen() * (1 - amount) / 255) * 255);
		int blue = (int) ((color.getBlue() * (1 - amount) / 255) * 255);
		return new Color(red, green, blue);
	}

	/**
	 * Returns the index of the first exact name match, or -1.
	 */
	private int wrapperIndex(String name) {
		for (int i = 0; i < parameterList.size(); i++) {
			if (parameterList.get(i).getName().equals(name))
				return i;
		}
		return -1;
	}

	private int cursorIndex(String name) {
		for (int i = 0; i < cursorList.size(); i++) {
			if (cursorList.get(i).getName().equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * Runs on each timer tick and only schedules a repaint, when the panel is marked updated or
	 * any parameter, x wrapper or cursor reports a change.
	 */
	private ActionListener repaintListener = new ActionListener() {

		public void actionPerformed(ActionEvent event) {
			if (!updated) {
				boolean d = false;
				for (ScopeParameterWrapper wrapper : parameterList) {
					if (wrapper.isUpdated() || wrapper.getXWrapper().isUpdated()) {
						d = true;
						break;
					}
				}
				for (ScopeCursorWrapper wrapper : cursorList) {
					if (wrapper.isUpdated()) {
						d = true;
						break;
					}
				}
				if (d)
					repaint();
			} else
				repaint();
		}

	};
}
