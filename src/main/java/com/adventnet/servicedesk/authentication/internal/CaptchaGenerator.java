/*
 * Renders the given text into a 160 by 50 PNG, drawing each character in a random dark colour with
 * position jitter and tilt. It then adds six random lines and returns the image as a Base64 data
 * URI; any failure is logged and yields null.
 */
package com.adventnet.servicedesk.authentication.internal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Draws the captcha text as a distorted PNG image for the login page.
 */
public class CaptchaGenerator
{
	private static Logger logger = Logger.getLogger(CaptchaGenerator.class.getName());
	private static final int WIDTH = 160;
	private static final int HEIGHT = 50;

	/**
	 * Returns the image as a data URI the login page can show in an img tag, or null when no
	 * image could be drawn.
	 */
	public String getCaptchaImage(String captchaText)
	{
		// Empty text also returns null here, which keeps the step-width division below from
		// dividing by zero.
		if(captchaText == null || captchaText.isEmpty())
		{
			return null;
		}
		try
		{
			SecureRandom random = new SecureRandom();
			BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
			// Spreads the characters over 140 pixels after a 10-pixel margin: five characters give
			// a step of 28 and x positions 10, 38, 66, 94 and 122.
			int step = (WIDTH - 20) / captchaText.length();
			for(int i = 0; i < captchaText.length(); i++)
			{
				// Each character draws on its own copy of the context, so its translate and rotate
				// do not carry over to the next character.
				Graphics2D c = (Graphics2D) g.create();
				c.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
				// The baseline y is 34 plus a random -4 to 3, so it lands between 30 and 37.
				c.translate(10 + i * step, 34 + random.nextInt(8) - 4);
				c.rotate((random.nextInt(50) - 25) * Math.PI / 180);
				c.drawString(String.valueOf(captchaText.charAt(i)), 0, 0);
				c.dispose();
			}
			g.setStroke(new BasicStroke(1.5f));
			for(int i = 0; i < 6; i++)
			{
				g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
				g.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT));
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);	// No I18N
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());	// No I18N
		}
		catch(Exception | Error e)
		{
			logger.log(Level.SEVERE, "Could not draw the captcha image", e);
			return null;
		}
	}
}
