package org.melnolin.apps.desktop.idm.scope;

/**
 * Lists the trace drawing styles, a line and four circle sizes, each with a display label.
 */
public enum ScopeRenderMode
{
    LINE, CIRCLE, CIRCLE_BIG, CIRCLE_BIGGER, CIRCLE_HUGE;
    
    public String toString()
    {
        if ( this == LINE )
            return "Line";
        if ( this == CIRCLE )
            return "Circle";
        if ( this == CIRCLE_BIG )
            return "Big Circle (x2)";
        if ( this == CIRCLE_BIGGER )
            return "Bigger Circle (x4)";
        if ( this == CIRCLE_HUGE )
            return "Huge Circle (x10)";
        return "Line";
    }
    
    /**
     * Cycles in declared order and wraps from CIRCLE_HUGE back to LINE; any other input, null
     * included, yields LINE.
     */
    public static ScopeRenderMode getNext( ScopeRenderMode mode )
    {
        if ( mode == LINE)
        {
            return CIRCLE;
        }
        else if ( mode == CIRCLE)
        {
            return CIRCLE_BIG;
        }
        else if ( mode == CIRCLE_BIG)
        {
            return CIRCLE_BIGGER;
        }
        else if(mode == CIRCLE_BIGGER)
        {   
            return CIRCLE_HUGE;
        }
        else
        {
            return LINE;
        }
    }
}
