/*
 * Holds a start position, an end position and an index as public mutable fields.
 */
package com.ca.gpo.iag.i18ntool;

class IndirectRegionMap
{
    public int StartPos;
    public int EndPos;						
    public int Index;

    public IndirectRegionMap(int start, int end, int index)
    {
        StartPos = start;
        EndPos = end;
        Index = index;
    }
}
