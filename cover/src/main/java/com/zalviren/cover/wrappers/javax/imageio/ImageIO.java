/*
 * Runs the defender delete check before delegating to ImageIO.write and returning its boolean
 * result. The check gets the format name and output file but not the image.
 */
package com.zalviren.cover.wrappers.javax.imageio;

public class ImageIO {
	
	public static boolean write(java.awt.image.RenderedImage im, java.lang.String formatName, java.io.File output) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("javax.imageio.ImageIO.write:(Ljava/awt/image/RenderedImage;Ljava/lang/String;Ljava/io/File;)Z", (javax.imageio.ImageIO) null, new Object[]{formatName, output});
		return javax.imageio.ImageIO.write(im, formatName, output);
	}
}
