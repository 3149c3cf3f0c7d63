/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): an image resource,
 * decoded with ImageIO when it is put to use.
 */
package com.nttdocomo.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

public class MediaImage extends MediaResource {
	private Image image = null;

	MediaImage( String url ) {
		super(url);
	}

	public void use() throws IOException {
		super.use();
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(this.data));
		if ( decoded == null ) {
			throw new IOException("not an image: " + this.url);
		}
		this.image = new Image(decoded);
	}

	public Image getImage() {
		return this.image;
	}
}
