/*
 * Boots the game: reads a packed resource file into static byte tables, shows a splash canvas,
 * builds the shared GameData and then decodes the images the game needs. loadResources must fill
 * imageData and headerData before loadImage or patchAndLoadImage runs. The loading flag keeps
 * MenuCanvas from acting on keys until setup ends.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

	public GameMidlet()
	{
		started = false;
		instance = this;
	}

	public void startApp()
	{
		if(started)
		{
			return;
		}
		// Once a first run has loaded resources, imageData is non-null, so setup does not repeat
		// even if started was never reached.
		if(imageData != null)
		{
			return;
		}
		// 0xfffffff has 28 low bits set, so image slots 0 to 27 are all read.
		loadResources(0, 0xfffffff);
		loading = true;
		long startTime = System.currentTimeMillis();
		GameData.display = Display.getDisplay(this);
		MenuCanvas menuCanvas = new MenuCanvas();
		menuCanvas.refreshMenuLabels();
		MenuCanvas.overlayImage = loadImage(0);
		Display.getDisplay(this).setCurrent(menuCanvas);
		gameData = new GameData();
		gameData.screenHeight = 240;
		gameData.loadAssets();
		// Slot 0 serves as the splash while assets load; slot 1 then stays up until the first key
		// press after loading is cleared.
		MenuCanvas.overlayImage = loadImage(1);
		levelText = GameData.textLines[0];
		helpText = GameData.textLines[1];
		companyText = GameData.textLines[2];
		MenuCanvas.infoText = GameData.textLines[3];
		System.gc();
		// keep the splash screen up for at least two seconds
		while(System.currentTimeMillis() - startTime < 2000L) 
		{
		}
		menuCanvas.repaint();
		GameData.initText();
		GameData.frameImage = patchAndLoadImage(4, 23);
		GameData.spriteImage = patchAndLoadImage(5, 24);
		loading = false;
		System.gc();
		started = true;
	}

	public final void showLoadScreen(byte step)
	{
		GameData.state = 4;
		MenuCanvas menuCanvas = new MenuCanvas();
		menuCanvas.refreshMenuLabels();

		Display.getDisplay(this).setCurrent(menuCanvas);
		menuCanvas.showText(GameData.getStatusText(), null);
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
	}

	public static final Image loadImage(int index)
	{
		// Slots below 7 lose their bytes after decoding, except slots 2 and 3, which every new
		// MenuCanvas decodes again; a dropped slot cannot be decoded a second time.
		Image image = Image.createImage(imageData[index], 0, imageData[index].length);
		if(index < 7 && index != 3 && index != 2)
		{
			imageData[index] = null;
		}
		return image;
	}

	public static final Image patchAndLoadImage(int slot, int patchIndex)
	{
		// write the "PLTE" chunk tag and the palette bytes back into the stored PNG
		int offset = headerData[patchIndex][0] * 256 + headerData[patchIndex][1];
		// With header bytes 0x01 0x20 the offset is 288: the tag fills bytes 284 to 287, and
		// header bytes from index 2 on are copied from 288 onward.
		imageData[slot][offset - 4] = 80;
		imageData[slot][offset - 3] = 76;
		imageData[slot][offset - 2] = 84;
		imageData[slot][offset - 1] = 69;
		for(int i = 2; i < headerData[patchIndex].length; i++)
		{
			imageData[slot][offset - 2 + i] = headerData[patchIndex][i];
		}

		return loadImage(slot);
	}

	public static final void loadResources(int first, int mask)
	{
		try
		{
			dummyImage = Image.createImage(1, 1);
			// The stream holds three ignored bytes, the entry and header counts, then a two-byte
			// big-endian size per entry; each entry's data follows one skipped byte. Header
			// entries go to headerData, and the rest go to imageData at entry minus headerCount.
			DataInputStream inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/ojp"));
			inputStream.read();
			inputStream.read();
			inputStream.read();
			int entryCount = inputStream.read();
			int headerCount = inputStream.read();
			if(imageData == null)
			{
				imageData = new byte[entryCount - headerCount][];
			}
			int allocBit = 1;
			headerData = new byte[headerCount][];
			short sizes[] = new short[entryCount];
			// each bit of mask selects one image entry starting at first
			for(int entry = 0; entry < entryCount; entry++)
			{
				sizes[entry] = (short)(inputStream.read() * 256 + inputStream.read());
				if(entry < headerCount)
				{
					headerData[entry] = new byte[sizes[entry]];
				}
				// Only entries from first onward past the headers use mask bits, so bit 0 of mask
				// selects image slot first.
				if(entry >= first + headerCount)
				{
					if((allocBit & mask) > 0)
					{
						imageData[entry - headerCount] = new byte[sizes[entry]];
					}
					allocBit <<= 1;
				}
			}

			int readBit = 1;
			// Each read clears its bit from mask, so the loop stops as soon as every selected
			// entry has been read.
			for(int entry = 0; entry < entryCount && mask > 0; entry++)
			{
				inputStream.read();
				if(entry >= first + headerCount)
				{
					if((readBit & mask) > 0)
					{
						inputStream.readFully(imageData[entry - headerCount]);
						mask &= ~readBit;
					} else
					{
						inputStream.skipBytes(sizes[entry]);
					}
					readBit <<= 1;
				} else
				if(entry < headerCount)
				{
					inputStream.readFully(headerData[entry]);
				} else
				{
					inputStream.skipBytes(sizes[entry]);
				}
			}

			inputStream.close();
			inputStream = null;
			sizes = null;
			System.gc();
		}
		catch(Exception exception)
		{
			return;
		}
	}

	public GameData gameData;
	public static GameMidlet instance = null;
	public static String levelText;
	public static String helpText;
	public static String companyText;
	public static Image dummyImage = null;
	public static Image images[] = new Image[12];
	public static boolean loading = true;
	public static byte imageData[][];
	public static byte headerData[][];
	public boolean started;
}
