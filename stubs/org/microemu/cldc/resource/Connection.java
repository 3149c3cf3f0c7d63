/*
 * Stand-in for the phone's resource: URL scheme (the DoJa runtime is a device these machines
 * lack), plugged into microemu's Connector: resource:///name reads /name from the class path.
 */
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, InputConnection {
	private String path;

	public javax.microedition.io.Connection openConnection( String name, int mode, boolean timeouts ) throws IOException {
		this.path = "/" + name.substring("resource:".length()).replaceFirst("^/+", "");
		return this;
	}

	public InputStream openInputStream() throws IOException {
		InputStream in = Connection.class.getResourceAsStream(this.path);
		if ( in == null ) {
			throw new ConnectionNotFoundException("no resource " + this.path);
		}
		return in;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.openInputStream());
	}

	public void close() {
	}
}
