/*
 * Keeps a fixed-size ring buffer of Sample objects for one scope channel and turns incoming
 * Variable updates into numeric points. sample_inx is the next slot to overwrite, start_inx the
 * oldest kept sample and size the number of valid ones; slots are reused rather than replaced.
 * getSamples hands out the live array and clears is_updated, which new data or a unit change sets
 * again. getStatsReport summarises the samples covered by a pass list from
 * ParameterWrapper.calculatePasses.
 */
package org.melnolin.apps.desktop.idm.scope;

import org.melnolin.sn.protocol.message.Variable;

public class ScopeSampler
{
    
    private Sample[] samples;
    /**
     * Buffer length; reinit keeps the current value when given zero or less.
     */
    private int sample_size = 1000;
    
    public ScopeSampler( int size )
    {
        reinit( size );
    }
    
    public ScopeSampler( int size, String name )
    {
        reinit( size );
        setName( name );
    }
    
    public int start_inx = 0;
    public int sample_inx = 0;
    
    protected boolean is_updated = false;
    private float x_step = 1.0f;
    /**
     * Number of filled slots, never above the buffer length.
     */
    private int size = 100;
    private String name = " ";
    
    public void reinit( int sampleSize )
    {
        // Reallocates and clears the buffer under the instance lock, discarding every sample.
        synchronized ( this )
        {
            if ( sampleSize > 0 )
                sample_size = sampleSize;
            samples = new Sample[ sample_size ];
            clear();
        }
    }
    
    public int getSampleSize()
    {
        return sample_size;
    }
    
    /**
     * Add's sample to be displayed.
     * 
     * @param var variable holding the y value
     * @param x x-axis value of the sample
     */
    
    public void addSample( Variable var, Number x )
    {
        if ( var == null )
            return;
        Object value = var.getValue();
        // Lists are plotted by raw index; in hex mode the string is parsed base 16, falling back
        // to the raw value when it does not parse; a value that is not a Number is dropped.
        if ( var.getListValues() != null )
        {
            value = var.getListRawInx();
        }
        if ( var.getHexMode() > 0 )
        {
            try
            {
              int v;
              v = Integer.parseInt( ( String ) value, 16 ); 
              value = v;
            }
            catch(NumberFormatException ex)
            {
              value = var.getValue();
            }
        }
        if ( ( value instanceof Number ) )
        {
            Sample s = samples[ sample_inx ];
            s.y = (Number) value;
            s.x = x;
            s.t = var.getTimestamp();
            s.a_y = var.getAccuracy();
            s.p_y = var.getPrecision();
            is_updated = true;
            sample_inx = ( sample_inx + 1 ) % samples.length;
            // Once full, each write also advances start_inx. Example: length 3, after four adds
            // sample_inx and start_inx are both 1 and size stays 3.
            if ( size >= samples.length )
                start_inx = ( start_inx + 1 ) % samples.length;
            else
                size++;
        }
    }
    
    public void addSample( Variable var )
    {
        // Plots against time: the variable's timestamp becomes x.
        if ( var != null )
            addSample( var, var.getTimestamp() );
    }
    
    
    /**
     * clear's display.
     */
    
    public void clear()
    {
        is_updated = false;
        sample_inx = 0;
        start_inx = 0;
        size = 0;
        // Slots are refilled with NaN points, which calculatePasses treats as gaps.
        initSamples();
        is_updated = true;
    }
    
    /**
     * returns samples displayed.
     * 
     * @return sample buffer
     */
    
    public Sample[] getSamples()
    {
        // Returns the live buffer, not a copy.
        is_updated = false;
        return samples;
    }
    
    public Sample getLatestSample()
    {
        // The newest sample sits just before the write index, wrapping to the last slot when that
        // index is 0.
        if ( size > 0 )
            return samples[ sample_inx == 0 ? samples.length - 1 : sample_inx - 1 ];
        else
            return null;
    }
    
    public Number getLatestValue()
    {
      Sample s = getLatestSample();
      return s != null ? s.y : Double.NaN;
    }
    private ScopeSampler xSampler = null;
    
    public ScopeSampler getXSampler()
    {
        return xSampler;
    }
    
    public void setXSampler( ScopeSampler sampler )
    {
        this.xSampler = sampler;
    }
    
    public int getSampleIndex()
    {
        return sample_inx;
    }
    
    public int getTotalSize()
    {
        return size;
    }
    
    public boolean isUpdated()
    {
        return is_updated;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName( String name )
    {
        if ( name != null )
            this.name = name;
    }
    
    private String unit = null;
    
    public String getUnit()
    {
        return unit;
    }
    
    public void setUnit( String unit )
    {
        this.unit = unit;
        is_updated = true;
    }
    
    private synchronized void initSamples()
    {
        int i;
        for ( i = 0; i < samples.length; i++ )
        {
            samples[ i ] = new Sample( Float.NaN, Float.NaN, 0 );
        }
    }
    
    public String getStatsReport( int[][] passes, int passInx )
    {
        // min and max start at the limits of the long range
        double min = Long.MAX_VALUE;
        double max = -Long.MAX_VALUE;
        double sum = 0.0;
        double sumSq = 0.0;
        int N = 0;
        Number val;
        double y;
        double avg;
        double rms;
        double acrms;
        double pp;
        // Scans the summed lengths of all pass rows, forward from row passInx's start and wrapping
        // around the buffer, skipping NaN and infinite values. Example: values 1 and 3 give avg 2,
        // rms 2.23607, ac-rms 1, pp 2.
        int startInx = passes[ passInx ][ 0 ];
        int length = 0;
        for ( int[] pass : passes )
        {
            length += pass[ 1 ];
        }
        
        for ( int i = 0; i < length; i++ )
        {
            val = samples[ ( startInx + i ) % samples.length ].y;
            if ( !Float.isNaN( val.floatValue() ) &&
                !Float.isInfinite( val.floatValue() ) )
            {
                y = val.doubleValue();
                if ( y < min )
                    min = y;
                if ( y > max )
                    max = y;
                sum += y;
                sumSq += y * y;
                N++;
            }
        }
        avg = ( N > 0 ) ? ( sum / N ) : 0.0;
        rms = ( N > 0 ) ? Math.sqrt( sumSq / N ) : 0.0;
        pp = max - min;
        
        acrms = calculateACRMS( startInx, length, avg, N );
        return String.format( "%s avg: %.5f rms: %.5f ac-rms: %.5f pp: %.5f",
            getName(),
            avg, rms, acrms, pp );
    }
    
    /**
     * Root mean square of deviations from avg, the population standard deviation over the same N
     * values; 0 when none were valid.
     */
    private double calculateACRMS( int startInx, int length, double avg, int N )
    {
        if ( N == 0 )
            return 0.0;
        
        double sum = 0.0;
        Number val;
        double y;
        
        for ( int i = 0; i < length; i++ )
        {
            val = samples[ ( startInx + i ) % samples.length ].y;
            if ( !Float.isNaN( val.floatValue() ) &&
                !Float.isInfinite( val.floatValue() ) )
            {
                y = val.doubleValue();
                sum += Math.pow( ( y - avg ), 2 );
            }
        }
        return Math.sqrt( sum / N );
    }
}
