package net.calrora.client.utils.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Scales an image into a w x h RGB canvas, either fitting it whole or centre-cropping to fill,
 * with optional rounded corners (then on an ARGB canvas, transparent outside the corners). The
 * result can be encoded to bytes.
 */
public class ScaledImage {
	private BufferedImage image;
	private int width;
	private int height;
	
	/**
	 * ImageIO.read returns null for an unreadable format, and scaling then throws.
	 */
	public ScaledImage(File file, int w, int h, int radius, boolean crop) throws Exception {
		this(ImageIO.read(file), w, h, radius, crop);
	}
	
	public ScaledImage(InputStream stream, int w, int h, int radius, boolean crop) throws Exception {
		this(ImageIO.read(stream), w, h, radius, crop);
	}
	
	/**
	 * width and height start as the requested size. In fit mode one of them is overwritten with
	 * the drawn content size, so the getters report that size rather than the canvas size.
	 */
	public ScaledImage(BufferedImage image, int w, int h, int radius, boolean crop) throws Exception {
		width = w;
		height = h;
		
		if(crop) crop(image, w, h, radius);
		else resize(image, w, h, radius);
	}
	
	private void resize(BufferedImage src, int w, int h, int radius) {
		// With radius 0 the canvas has no alpha and starts black, and letterbox bars stay black.
		// With radius > 0 it starts transparent, and the bars show the white fill.
		image = new BufferedImage(width, height, radius > 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		
		int sWidth = src.getWidth();
		int sHeight = src.getHeight();
		
		// The shorter side is scaled to the target. For 400x200 into 100x100, sr = 2 and the
		// scaled size is 200x100.
		double sr = (double)sWidth / sHeight;
		
		if(sr > 1)
		{
			sWidth = (int) (width * sr);
			sHeight = height;
		}
		else {
			sWidth = width;
			sHeight = (int) (height / sr);
		}
		
		Image img = src.getScaledInstance(sWidth, sHeight, Image.SCALE_SMOOTH);
		
		int x = 0;
		int y = 0;
		
		// That 200x100 is then drawn into 100x50 at y = (100 - 50) / 2 = 25. A 200x400 source gets
		// width 50 at x = 25. A square source fills the canvas.
		if(sr > (double) w / h)
		{
			height = (int) (width/sr);
			y = (h - height) / 2;
		}
		else if(sr < (double) w / h)
		{
			width = (int) (height * sr);
			x = (w - width) / 2;
		}		
		
		Graphics2D g = image.createGraphics();
		 g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		if(radius > 0)
		{
			// Src paints an opaque white rounded shape, then SrcIn makes the following draw
			// combine with it, so the corners outside the shape stay transparent.
			g.setComposite(AlphaComposite.Src);
	        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
	        g.setColor(Color.WHITE);
	        g.fill(new RoundRectangle2D.Float(0, 0, w, h, radius, radius));
	        g.setComposite(AlphaComposite.SrcIn);
		}

        g.drawImage(img, x, y, x + width, y + height, 0, 0, sWidth, sHeight, null);
        
        g.dispose();
	}
	
	private void crop(BufferedImage src, int w, int h, int radius) {
			image = new BufferedImage(w, h, radius > 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		
			int sWidth = src.getWidth();
			int sHeight = src.getHeight();
			
			double sr = (double)sWidth / sHeight;
			double ratio = (double)w/h;
			
			if(sr > ratio)
			{
				sWidth = (int) (height * sr);
				sHeight = height;
			}
			else {
				sWidth = width;
				sHeight = (int) (width / sr);
			}
			
			Image img = src.getScaledInstance(sWidth, sHeight, Image.SCALE_SMOOTH);
			
			int x = 0;
			int y = 0;
			
			// For a 400x200 source into 100x100 with scaled size 200x100: x = 50 and
			// sWidth = 100. The centre 100x100 is cut out.
			if(sr > ratio)
			{
				x = (int) ((sWidth - sHeight*ratio) / 2);
				sWidth = (int) (sHeight*ratio);
			}
			else {
				y = (int) ((sHeight - sWidth/ratio) / 2);
				sHeight = (int) (sWidth/ratio);
			}
			
			Graphics2D g = image.createGraphics();
			 g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			if(radius > 0)
			{
				g.setComposite(AlphaComposite.Src);
		        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
		        g.setColor(Color.WHITE);
		        g.fill(new RoundRectangle2D.Float(0, 0, w, h, radius, radius));
		        g.setComposite(AlphaComposite.SrcIn);
			}
			
	        // The chosen source rectangle is stretched over the whole w x h canvas.
	        g.drawImage(img, 0, 0, w, h, x, y, x + sWidth, y + sHeight, null);
	        
	        g.dispose();
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	/**
	 * Defaults to JPEG, which suits the alpha-free canvas, and to PNG for rounded corners, whose
	 * canvas has alpha that JPEG cannot hold.
	 */
	public byte[] getBytes() throws Exception {
		return getBytes(image.getColorModel().hasAlpha() ? "png" : "jpg");
	}
	public byte[] getBytes(String format) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		MemoryCacheImageOutputStream mos = new MemoryCacheImageOutputStream(bos);
		// If no writer exists for the format, ImageIO.write returns false and the array stays
		// empty.
		ImageIO.write(image, format, mos);
		// Closing flushes the cached bytes into bos; reading the array before this could return
		// partial data.
		mos.close();
		return bos.toByteArray();
	}
}
