/*
 * Immutable pair made by CRDReader: a comment's text with its quotes removed, and the time of the
 * last T or V record read before it, including one skipped by the location filter.
 */
package com.deus.wim.culway;

/**
 * A comment line of a CRD file (a line starting with a double quote), with the time of the record
 * before it (0 before any).
 */
public class CRDCommentRec
{
	public final long time;
	public final String text;

	CRDCommentRec( long time, String text )
	{
		this.time = time;
		this.text = text;
	}
}
