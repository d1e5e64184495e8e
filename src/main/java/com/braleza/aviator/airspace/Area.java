/*
 * Holds an area's name, update time in seconds, and URL.
 */
package com.braleza.aviator.airspace;

public class Area {
	String name;
	long time;
	String url;
}
