/*
 * Sorts are stored by name, so renaming or removing a constant changes what saved sort keys map
 * to.
 */
package com.pelvarel.utils;

/**
 * How a list of episodes or shows is sorted. The name is what StitcherDatabase stores under
 * "sort_key_&lt;sid&gt;.&lt;slid&gt;".
 */
public enum ListMode
{
	DEFAULT, NEWEST, OLDEST, TITLE, TITLE_REVERSE, LONGEST, SHORTEST, POSITION, UPDATED, ADDED, UNHEARD, SEASON
}
