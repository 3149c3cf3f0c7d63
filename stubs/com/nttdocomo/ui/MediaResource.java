/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): the bytes of a media
 * resource, read through Connector when it is put to use. A missing resource throws from use().
 */
package com.nttdocomo.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

abstract class MediaResource {
	final String url;
	byte[] data = null;

	MediaResource( String url ) {
		this.url = url;
	}

	public void use() throws IOException {
		InputStream in = Connector.openInputStream(this.url);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ( (n = in.read(chunk)) > 0 ) {
				out.write(chunk, 0, n);
			}
			this.data = out.toByteArray();
		} finally {
			in.close();
		}
	}
}
