package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One PNG image, loaded from the resources and released when no longer shown.
 */
public final class ImageResource
{
	public Image image;

	// returns null if the image cannot be read
	public static ImageResource load(String path)
	{
		ImageResource resource = new ImageResource();
		try
		{
			resource.image = Image.createImage(path);
		}
		catch (IOException e)
		{
			return null;
		}
		return resource;
	}

	public void release()
	{
		image = null;
	}
}
