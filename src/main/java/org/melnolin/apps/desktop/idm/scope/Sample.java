/*
 * One plotted point: x, y, a timestamp, and y precision and accuracy; fields are public and
 * ScopeSampler overwrites them in place.
 */
package org.melnolin.apps.desktop.idm.scope;

public class Sample
{
    public Sample( Number x, Number y, long t )
    {
        this( x, y, t, 0, 0 );
    }
    
    public Sample( Number x, Number y, long t, float p_y, float a_y )
    {
        this.x = x;
        this.y = y;
        this.t = t;
        this.p_y = p_y;
        this.a_y = a_y;
    }
    
    public Number x;
    public Number y;
    public long t;
    public double p_y;
    public double a_y;
}
