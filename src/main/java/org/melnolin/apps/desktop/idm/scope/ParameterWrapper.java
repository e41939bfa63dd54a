/*
 * Holds one scope axis: it wraps a ScopeSampler together with that axis's scale, a division size
 * y_div and a center y_mid, and it can link to another ParameterWrapper whose sampler supplies the
 * x values. Computed scale values from setCalculatedParameters pass through setYMid and setYDiv.
 * In auto-fit mode these accept a few values; after that y_mid stays put and y_div only grows.
 * Custom values are applied directly and block setCalculatedParameters until autoFit clears them.
 * calculatePasses walks the ring buffer from newest to oldest, splits it into passes for drawing
 * and records the extents that later scale decisions read; every scale change sets is_updated,
 * which getSampler clears.
 */
package org.melnolin.apps.desktop.idm.scope;

import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.NumUtil;

public class ParameterWrapper
{
    /**
     * Axis supplying x values for addSample and calculatePasses; while null, addSample lets the
     * sampler use the variable's timestamp as x.
     */
    private ParameterWrapper xWrapper = null;
    
    public ParameterWrapper( ScopeSampler y_sampler )
    {
        this( y_sampler, null );
    }
    
    public void setXWrapper( ParameterWrapper x_wrapper )
    {
        xWrapper = x_wrapper;
    }
    
    public ParameterWrapper( ScopeSampler y_sampler, ParameterWrapper x_wrapper )
    {
        ySampler = y_sampler;
        xWrapper = x_wrapper;
    }
    
    /**
     * Reading the sampler consumes this wrapper's pending change, so is_updated is cleared;
     * addSample also calls this on the x wrapper, clearing that wrapper's flag.
     */
    public ScopeSampler getSampler()
    {
        is_updated = false;
        return ySampler;
    }
    
    public ParameterWrapper getXWrapper()
    {
        return xWrapper;
    }
    
    public void addSample( Variable var )
    {
        // An x axis named "Time" is handled like no x axis. Otherwise x is the x sampler's newest
        // y value, or NaN while it has none, so the two axes pair up by arrival order.
        if( xWrapper != null && !xWrapper.getName().equals( "Time" ) )
            ySampler.addSample( var, xWrapper.getSampler().getLatestValue() );
        else ySampler.addSample( var );
    }
    
    public String getName()
    {
        return ySampler.getName();
    }
    
    public String getUnit()
    {
        return ySampler.getUnit();
    }
    
    private ScopeSampler ySampler;
    /**
     * Units per division; starts at the smallest Y_INTERVALS step.
     */
    private double y_div = 0.00001f;
    private double y_mid = 0.0;
    /**
     * Set when the user entered the value; setCalculatedParameters then leaves both scale values
     * of this axis alone.
     */
    private boolean y_div_custom = false;
    private boolean y_mid_custom = false;
    /**
     * While true, automatic setYDiv and setYMid values are taken as given; the counts below end
     * each mode.
     */
    private boolean div_auto_fit_mode = true;
    private boolean mid_auto_fit_mode = true;
    private int div_auto_fit_count = 0;
    private int mid_auto_fit_count = 0;
    
    public double getYMid()
    {
        return y_mid;
    }
    
    /**
     * Example: the first five automatic calls bump a count from 0 to 5; the sixth sees 5, applies
     * its value, turns the mode off and zeroes the count.
     */
    private static final int AUTO_SAMPLES = 5;
    
    /**
     * x selects the horizontal layout of 10 divisions, ±5 around the center, instead of the
     * vertical 8 divisions, ±4.
     */
    public void setYMid( double ymid, boolean custom, boolean x )
    {
        y_mid_custom = custom;
        if ( y_mid_custom || mid_auto_fit_mode )
        {
            y_mid = ymid;
            is_updated = true;
            if ( mid_auto_fit_mode )
            {
                if ( mid_auto_fit_count >= AUTO_SAMPLES )
                {
                    mid_auto_fit_mode = false;
                    mid_auto_fit_count = 0;
                }
                else
                    ++mid_auto_fit_count;
            }
        }
        else
        {
            // Outside auto-fit a computed center is ignored; instead, when not wrapping and the
            // last recorded extents spill past the visible band, y_div steps up one interval.
            // Example: y_mid 0, y_div 1 gives the vertical band -4..4, so ymax 6 raises y_div to
            // 2.
            double y_low = y_mid - ( x ? 5 : 4 ) * y_div;
            double y_high = y_mid + ( x ? 5 : 4 ) * y_div;
            if ( !wrap )
            {
                if ( ymax > y_high ||
                    ymin < y_low )
                {
                    adjustYDiv( true, false );
                }
            }
        }
    }
    
    public void adjustYMid( boolean increase, boolean custom )
    {
        // An automatic call does nothing once the user has set the center; otherwise the center is
        // rounded with NumUtil.roundNum against y_div, moved one division, and the custom flag
        // takes the caller's value.
        if ( !custom )
            if ( y_mid_custom )
                return;
        if ( increase )
            y_mid = NumUtil.roundNum( y_mid, y_div ) + y_div;
        else
            y_mid = NumUtil.roundNum( y_mid, y_div ) - y_div;
        y_mid_custom = custom;
        is_updated = true;
    }
    
    public boolean isYMidCustom()
    {
        return y_mid_custom;
    }
    
    public double getYDiv()
    {
        return y_div;
    }
    
    private boolean isContained()
    {
        // True only when the band y_mid ± 4.4·y_div, four divisions plus 10%, lies inside
        // ymin..ymax. Example: y_mid 0, y_div 1 with extents -5..5 gives true; with extents -4..4
        // it gives false.
        if ( ( y_mid + ( 4 * y_div + 0.1 * 4.0 * y_div ) ) > ymax )
            return false;
        if ( ( y_mid - ( 4 * y_div + 0.1 * 4.0 * y_div ) ) < ymin )
            return false;
        else
            return true;
    }
    
    public void setYDiv( double ydiv, boolean custom )
    {
        y_div_custom = custom;
        // Applied when custom, when growing or during auto-fit; an automatic growth is skipped
        // while isContained holds, so after auto-fit an automatic call can only enlarge the
        // division. The sign is dropped before storing.
        if ( y_div_custom || ydiv > y_div || div_auto_fit_mode )
        {
            if ( !custom )
            {
                if ( ydiv > y_div )
                {
                    if ( isContained() )
                        return;
                }
            }
            y_div = Math.abs( ydiv );
            is_updated = true;
            if ( div_auto_fit_mode )
            {
                if ( div_auto_fit_count >= AUTO_SAMPLES )
                {
                    div_auto_fit_mode = false;
                    div_auto_fit_count = 0;
                }
                else
                    ++div_auto_fit_count;
            }
        }
    }
    
    public double getMultiplier()
    {
        return 1.0;
    }
    
    public synchronized void autoFit()
    {
        // Returns the scale to automatic control, so the following setCalculatedParameters calls
        // apply again.
        y_div_custom = false;
        y_mid_custom = false;
        div_auto_fit_mode = true;
        mid_auto_fit_mode = true;
        is_updated = true;
    }
    
    public void adjustYDiv( boolean increase, boolean custom )
    {
        // Moves y_div to the neighbouring Y_INTERVALS entry: an increase scans from the smallest
        // entry up and takes the first larger one (0.5 becomes 0.6), a decrease scans from the
        // largest down and takes the first smaller one (0.5 becomes 0.4). At either end of the
        // table y_div stays, yet is_updated is still set. Automatic decreases are ignored once
        // auto-fit has ended.
        double[] intervals = getIntervals();
        int i = 0;
        
        y_div_custom = custom;
        if ( y_div_custom || increase || div_auto_fit_mode )
        {
            for ( i = 0; i < intervals.length; i++ )
            {
                if ( increase )
                {
                    if ( ( i > 0 ) && ( y_div < intervals[ intervals.length - i - 1 ] ) )
                    {
                        y_div = intervals[ intervals.length - i - 1 ];
                        break;
                    }
                }
                else
                {
                    if ( ( y_div > intervals[ i ] ) )
                    {
                        y_div = intervals[ i ];
                        break;
                    }
                }
            }
            is_updated = true;
        }
    }
    
    /**
     * When false, setYMid may widen the division so the recorded extents stay in view.
     */
    private boolean wrap = true;
    
    public boolean isYDivCustom()
    {
        return y_div_custom;
    }
    
    public boolean isWrapped()
    {
        return wrap;
    }
    
    public double getWrapRange( boolean x )
    {
        // Ten divisions horizontally, eight vertically; y_div 0.5 gives 5.0 or 4.0.
        return y_div * ( x ? 10 : 8 );
    }
    
    public void setWrapped( boolean wrap )
    {
        this.wrap = wrap;
        is_updated = true;
    }
    
    protected boolean is_updated = true;
    
    public boolean isUpdated()
    {
        // True if the sampler has new data or this wrapper's scale or flags changed since
        // getSampler last ran.
        if ( !ySampler.isUpdated() )
        {
            if ( !is_updated )
                return false;
        }
        return true;
    }
    
    private boolean is_writeable = true;
    
    public boolean isWriteable()
    {
        return is_writeable;
    }
    
    public void setWriteable( boolean is_writeable )
    {
        this.is_writeable = is_writeable;
    }
    
    /**
     * Allowed division sizes, largest first, with steps 1, 2, 4, 5, 6 and 8 in each decade from
     * 2e9 down to 1e-5; adjustYDiv relies on this descending order.
     */
    public double[] getIntervals()
    {
        return Y_INTERVALS;
    }
    
    // 
    // Y Axis
    // 
    static final double[] Y_INTERVALS = { 2000000000.0f,
        1000000000.0f,
        800000000.0f,
        600000000.0f,
        500000000.0f,
        400000000.0f,
        200000000.0f,
        100000000.0f,
        80000000.0f,
        60000000.0f,
        50000000.0f,
        40000000.0f,
        20000000.0f,
        10000000.0f,
        8000000.0f,
        6000000.0f,
        5000000.0f,
        4000000.0f,
        2000000.0f,
        1000000.0f,
        800000.0f,
        600000.0f,
        500000.0f,
        400000.0f,
        200000.0f,
        100000.0f,
        80000.0f,
        60000.0f,
        50000.0f,
        40000.0f,
        20000.0f,
        10000.0f,
        8000.0f,
        6000.0f,
        5000.0f,
        4000.0f,
        2000.0f,
        1000.0f,
        800.0f,
        600.0f,
        500.0f,
        400.0f,
        200.0f,
        100.0f,
        80.0f,
        60.0f,
        50.0f,
        40.0f,
        20.0f,
        10.0f,
        8.0f,
        6.0f,
        5.0f,
        4.0f,
        2.0f,
        1.0f,
        0.8f,
        0.6f,
        0.5f,
        0.4f,
        0.2f,
        0.1f,
        0.08f,
        0.06f,
        0.05f,
        0.04f,
        0.02f,
        0.01f,
        0.008f,
        0.006f,
        0.005f,
        0.004f,
        0.002f,
        0.001f,
        0.0008f,
        0.0006f,
        0.0005f,
        0.0004f,
        0.0002f,
        0.0001f,
        0.00008f,
        0.00006f,
        0.00005f,
        0.00004f,
        0.00002f,
        0.00001f
    };
    
    /**
     * Fills passes from row maxPasses - 1 downward: column 0 gets the ring index where a pass
     * starts, column 1 its sample count, so each pass runs forward from its start toward newer
     * samples. Needs an x wrapper, whose center and division set the x window. Returns the row of
     * the oldest filled pass.
     */
    public int calculatePasses( int[][] passes, int maxPasses, boolean x_wraparound )
    {
        double val = 0;
        double xval = 0;
        
        double ymax = -Long.MAX_VALUE;
        double ymin = Long.MAX_VALUE;
        double xmax = -Long.MAX_VALUE;
        double xmin = Long.MAX_VALUE;
        double max_prec = 0.0;
        double max_acc = 0.0;
        // sx2 holds the newer neighbour's x; starting as NaN makes every test false, so the first
        // sample never opens a pass.
        double sx2 = Double.NaN;
        double prec = 0.0;
        double acc = 0.0;
        
        // get stuff we need to compute the pass list
        double xx_offset = xWrapper.getYMid() - ( xWrapper.getYDiv() * 5.0 );
        // The x window starts five divisions left of the x center and is ten divisions wide; with
        // wraparound x is folded modulo that width, otherwise Long.MAX_VALUE leaves it unfolded.
        double xx_size = xWrapper.getYDiv() * 10.0;
        double valsize = x_wraparound ? xx_size : Long.MAX_VALUE;
        
        Sample[] samples = ySampler.getSamples();
        // The walk starts at the newest sample, the slot before the write index; posx, its folded
        // x, is the reference for finding where each earlier sweep passed the same point.
        int position = ( ySampler.getSampleIndex() == 0 ) ? samples.length - 1
            : ySampler.getSampleIndex() - 1;
        double posx = ( samples[ position ].x.doubleValue() - xx_offset ) % valsize;
        double sx1 = 0.0;
        int inx = position;
        int pass_count = 0;
        int pass_len = 0, i = 0;
        for ( i = 0; i < ySampler.getTotalSize(); i++ )
        {
            val = samples[ inx ].y.doubleValue();
            xval = samples[ inx ].x.doubleValue();
            sx1 = ( xval - xx_offset ) % valsize;
            
            // Y extents count only samples with a real x, x extents only those with a real y; NaN
            // values fail every comparison.
            if ( val > ymax )
            {
                if ( !Double.isNaN( xval ) )
                    ymax = val;
            }
            if ( val < ymin )
            {
                if ( !Double.isNaN( xval ) )
                    ymin = val;
            }
            
            if ( xval > xmax )
            {
                if ( !Double.isNaN( val ) )
                    xmax = xval;
            }
            if ( xval < xmin )
            {
                if ( !Double.isNaN( val ) )
                    xmin = xval;
            }
            
            prec = samples[ inx ].p_y;
            acc = samples[ inx ].a_y;
            if ( prec > max_prec )
                max_prec = prec;
            if ( acc > max_acc )
                max_acc = acc;
            
            // Walking back, a pass begins where the fold wrapped: the trace crosses back over
            // posx, sx1 plus the gap to the newer sample reaches the window width, or x rises
            // going back in time while both are past posx.
            if ( x_wraparound )
            {
                pass_len++;
                // Rewritten on every sample, so the row holds the right length even if the loop
                // breaks.
                passes[ maxPasses - pass_count - 1 ][ 1 ] = pass_len;
                double dur = Math.abs( sx1 - sx2 );
                double r = Math.abs( sx1 + dur );
                if ( sx1 <= posx && sx2 > posx )
                {
                    passes[ maxPasses - pass_count - 1 ][ 0 ] = inx;
                    // The boundary sample was already counted in the pass just closed; the loop
                    // stops once every row is used.
                    if ( ++pass_count >= maxPasses )
                        break;
                    pass_len = 0;
                }
                else if ( sx1 <= posx && ( r % valsize ) < r )
                {
                    passes[ maxPasses - pass_count - 1 ][ 0 ] = inx;
                    if ( ++pass_count >= maxPasses )
                        break;
                    pass_len = 0;
                }
                else if ( sx1 > posx && sx2 > posx && sx1 > sx2 )
                {
                    passes[ maxPasses - pass_count - 1 ][ 0 ] = inx;
                    if ( ++pass_count >= maxPasses )
                        break;
                    pass_len = 0;
                }
                sx2 = sx1;
                inx = ( inx == 0 ) ? samples.length - 1 : inx - 1;
            }
            else
            {   
                pass_len++;
                passes[ maxPasses - pass_count - 1 ][ 1 ] = pass_len;
                sx1 = samples[ inx ].x.doubleValue();
                // Without wraparound a pass ends where x turns NaN after a real value, as in slots
                // still holding initSamples' NaN points.
                if ( Double.isNaN( sx1 ) && !Double.isNaN( sx2 ) )
                {
                    passes[ maxPasses - pass_count - 1 ][ 0 ] = inx;
                    if ( ++pass_count >= maxPasses )
                        break;
                    pass_len = 0;
                }
                sx2 = sx1;
                inx = ( inx == 0 ) ? samples.length - 1 : inx - 1;
            }
            // Published after each sample, so the fields hold running extents even after an early
            // break.
            setXmax( xmax );
            setXmin( xmin );
            setYmax( ymax );
            setYmin( ymin );
            if ( xWrapper != null )
            {
                xWrapper.setYmax( xmax );
                xWrapper.setYmin( xmin );
            }
            setMaxPrecision( max_prec );
            setMaxAccuracy( max_acc );
        }
        // If rows remain, the last pass starts at the oldest sample visited, one slot after inx
        // because inx already stepped past it.
        if ( pass_count < maxPasses )
            passes[ maxPasses - pass_count - 1 ][ 0 ] = ( inx + 1 ) % samples.length;
        // Example: maxPasses 4 with one boundary gives row 2, where rows 2 and 3 hold passes and
        // row 3 the newest; when all rows or all but one are used the result is 0.
        int pass_inx = ( pass_count >= ( maxPasses - 1 ) ) ? 0 : maxPasses - pass_count - 1;
        
        return pass_inx;
    }
    
    public void setCalculatedParameters( double type_ydiv, double type_ymid, double id_ydiv,
        double id_ymid )
    {
        
        // Only set if they have not been manually entered.
        if ( !isYDivCustom() && !isYMidCustom() )
        {
            // This axis gets the first pair, mid before div; the x axis gets the second, div
            // before mid with the horizontal band. Each axis is skipped if either of its values is
            // custom.
            setYMid( type_ymid, false, false );
            setYDiv( type_ydiv, false );
        }
        
        if ( xWrapper != null )
        {
            if ( !xWrapper.isYDivCustom() && !xWrapper.isYMidCustom() )
            {
                xWrapper.setYDiv( id_ydiv, false );
                xWrapper.setYMid( id_ymid, false, true );
            }
        }
    }
    
    public double getXmax()
    {
        return xmax;
    }
    
    public double getXmin()
    {
        return xmin;
    }
    
    public double getYmax()
    {
        return ymax;
    }
    
    public double getYmin()
    {
        return ymin;
    }
    
    public double getMaxPrecision()
    {
        return max_precision;
    }
    
    public double getMaxAccuracy()
    {
        return max_accuracy;
    }
    
    /**
     * Extents from the last calculatePasses, read by setYMid and isContained.
     */
    private double xmax = 0.00001f;
    private double xmin = 0.0;
    private double ymax = 0.00001f;
    private double ymin = 0.0;
    private double max_precision = 0.0;
    private double max_accuracy = 0.0;
    
    public void setXmax( double xmax )
    {
        this.xmax = xmax;
    }
    
    public void setXmin( double xmin )
    {
        this.xmin = xmin;
    }
    
    public void setYmax( double ymax )
    {
        this.ymax = ymax;
    }
    
    public void setYmin( double ymin )
    {
        this.ymin = ymin;
    }
    
    public void setMaxPrecision( double max_precision )
    {
        this.max_precision = max_precision;
    }
    
    public void setMaxAccuracy( double max_accuracy )
    {
        this.max_accuracy = max_accuracy;
    }
    
}
