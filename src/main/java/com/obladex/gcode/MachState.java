/*
 * Typed get and set access to machine parameters keyed by an int id; some overloads take a second
 * int d beside the id.
 */
package com.obladex.gcode;

public interface MachState {
    void setParam(int i, Object v );
    double getParamDouble( int i );
    boolean getParamBoolean( int i );
    int getParamInt( int i );
    int getParamInt( int i, int d );
    double getParamDouble( int i, int d );
    boolean getParamBoolean( int i, int d );
    String getParamString( int i, int d );
    void setParam(int i, int d, Object v);
}
