/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): a sound resource.
 */
package com.nttdocomo.ui;

public class MediaSound extends MediaResource {
	MediaSound( String url ) {
		super(url);
	}
}
