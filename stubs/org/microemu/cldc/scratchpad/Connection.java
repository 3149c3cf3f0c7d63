/*
 * Stand-in for the phone's scratchpad: URL scheme (the DoJa runtime is a device these machines
 * lack), plugged into microemu's Connector: scratchpad:///0 reads and writes one file, named by
 * the system property scratchpad (default scratchpad.bin in the working folder).
 */
package org.microemu.cldc.scratchpad;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, StreamConnection {
	private final String file = System.getProperty("scratchpad", "scratchpad.bin");

	/**
	 * All names share one file, read from its start; DoJa seeks to ;pos=.
	 */
	public javax.microedition.io.Connection openConnection( String name, int mode, boolean timeouts ) throws IOException {
		return this;
	}

	public InputStream openInputStream() throws IOException {
		return new FileInputStream(this.file);
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(this.file);
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(this.openOutputStream());
	}

	public void close() {
	}
}
