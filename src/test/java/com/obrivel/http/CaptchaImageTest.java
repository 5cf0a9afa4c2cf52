/*
 * Renders a captcha for a four-character code into memory, reads it back with ImageIO and checks
 * that the image is the requested 90 by 32 pixels.
 */
package com.obrivel.http;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CaptchaImageTest {

	@Test
	public void writesAJpegOfTheRequestedSize() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CaptchaImage("AB12", 90, 32, 5, 20).write(out);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(90, image.getWidth());
		assertEquals(32, image.getHeight());
	}
}
