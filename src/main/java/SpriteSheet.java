/*
 * Wraps a Graphics target and a lazily filled cache of images decoded from one packed resource of
 * concatenated image files, falling back to one resource per image. loadOffsets reads only the
 * offset table. ensureData reads the table again together with the data block, which loadImage and
 * loadPalettedImage decode from and then drop unless keepData is set. Drawing works by setting a
 * clip rectangle and drawing a shifted image, and mirrored drawing repeats this one pixel row or
 * column at a time. loadPalettedImage recolours a palette in the raw bytes and recomputes its
 * checksum before decoding.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

	// image data
	public Image	images[];

	/**
	 * Target for all drawing. It is not set here, so the owner must assign it before any draw
	 * call.
	 */
	public Graphics	graphics;

	private boolean	keepData;
	private byte	imageData[];
	/**
	 * Image i occupies bytes offsets[i] up to offsets[i + 1] of the data block, and the last entry
	 * is the block's total length.
	 */
	private int		offsets[];
	/**
	 * Palette state from the latest findPalette call: plteOffset is the marker's index in
	 * imageData or -1, plteLength is the data length read before it, and plteChunk copies the
	 * marker, the data and the four bytes after it.
	 */
	private int		plteOffset	= -1;
	private int		plteLength;
	private byte	plteChunk[];
	private int		crcTable[];


	public SpriteSheet( short numImages )
	{
		images = new Image[numImages];
		loadOffsets();
	}


	// 读取图片偏移
	private void loadOffsets()
	{
		DataInputStream dis;
		int num;

		try
		{
			if ( ( dis = Util.openStream( "/image.dat" ) ) != null )
			{
				// The stored count is one less than the number of offsets, since an extra entry
				// closes the last image.
				num = dis.readInt() + 1;
				offsets = new int[num];

				for ( int i = 0; i < num; i++ )
				{
					offsets[i] = dis.readInt();
				}

				dis.close();
			}
		}
		catch ( Exception e )
		{
		}
	}


	public final void loadImage( int index )
	{
		// A non-empty entry in the packed data is decoded from memory; otherwise the image comes
		// from its own resource, named /7.png for index 7.
		if ( offsets != null && index < offsets.length - 1 && offsets[index + 1] - offsets[index] > 0 )
		{
			ensureData();
			images[index] = Image.createImage( imageData, offsets[index], offsets[index + 1] - offsets[index] );

			// Dropping the block frees memory, but the next packed load reads the whole file
			// again.
			if ( !keepData )
			{
				imageData = null;
			}
		}
		else
		{
			try
			{
				images[index] = Image.createImage( new StringBuffer().append( "/" ).append( index ).append( ".png" ).toString() );
			}
			catch ( Exception e )
			{
			}
		}
	}


	/**
	 * Loads on first use; later calls return the cached image.
	 */
	private Image getImage( int index )
	{
		if ( images[index] == null )
		{
			loadImage( index );
		}

		return images[index];
	}


	public final int getWidth( int index )
	{
		return getImage( index ).getWidth();
	}


	public final int getHeight( int index )
	{
		return getImage( index ).getHeight();
	}


	public final void drawImage( int index, int x, int y )
	{
		graphics.drawImage( getImage( index ), x, y, 0 );
	}


	public final void drawRegion( int index, int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY )
	{
		// clipX and clipY place the clip on screen; offsetX and offsetY shift the image relative to
		// it. Clip at x 10 with offsetX -32 shows image columns from 32 on.
		setClip( clipX, clipY, clipWidth, clipHeight );
		drawImage( index, clipX + offsetX, clipY + offsetY );
	}


	public final void outlineRect( int x, int y, int width, int height )
	{
		graphics.drawRect( x, y, width, height );
	}


	public final void fillRect( int x, int y, int width, int height )
	{
		graphics.fillRect( x, y, width, height );
	}


	public final void setClip( int x, int y, int width, int height )
	{
		graphics.setClip( x, y, width, height );
	}


	public final void resetClip()
	{
		// Resets to a fixed 1000 by 1000 rectangle at the origin rather than to the actual target
		// size.
		graphics.setClip( 0, 0, 1000, 1000 );
	}


	public final void setColorRgb( int red, int green, int blue )
	{
		graphics.setColor( red, green, blue );
	}


	public final void setColor( int rgb )
	{
		graphics.setColor( rgb );
	}


	public final void drawLine( int x1, int y1, int x2, int y2 )
	{
		graphics.drawLine( x1, y1, x2, y2 );
	}


	public final void translate( int x, int y )
	{
		graphics.translate( x, y );
	}


	// 绘制工具函数
	public final void drawMirrored( int index, int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY, int direction )
	{
		setClip( clipX, clipY, clipWidth, clipHeight );

		// Direction 0 draws as is, 1 mirrors left to right and 2 mirrors top to bottom; any other
		// value only sets the clip. The clip stays set to the last strip drawn.
		switch ( direction )
		{
		case 0:
			drawImage( index, clipX + offsetX, clipY + offsetY );
			return;

		case 1:
			for ( int i = 0; i < clipWidth; i++ )
			{
				// Mirrors by drawing one-pixel columns. With clipWidth 4 and offsetX 0, screen column
				// 0 shows image column 3. This costs one draw per column.
				drawRegion( index, clipX + i, clipY, 1, clipHeight, i - clipWidth + 1 + offsetX, offsetY );
			}
			return;

		case 2:
			// Rows mirror the same way: with clipHeight 4 and offsetY 0, screen row 0 shows image
			// row 3.
			for ( int i = 0; i < clipHeight; i++ )
			{
				drawRegion( index, clipX, clipY + i, clipWidth, 1, offsetX, i - clipHeight + 1 + offsetY );
			}

			return;
		}
	}


	public final void drawPreservingClip( int index, int x, int y, int direction )
	{
		// Saves the caller's clip because drawMirrored leaves its own clip in place.
		int clipx = graphics.getClipX();
		int clipy = graphics.getClipY();
		int clipw = graphics.getClipWidth();
		int cliph = graphics.getClipHeight();
		drawMirrored( index, x, y, getWidth( index ), getHeight( index ), 0, 0, direction );
		setClip( clipx, clipy, clipw, cliph );
	}


	private void ensureData()
	{
		if ( imageData == null )
		{
			try
			{
				DataInputStream dis = Util.openStream( "/image.dat" );
				int num = dis.readInt() + 1;
				offsets = new int[num];

				for ( int i = 0; i < num; i++ )
				{
					offsets[i] = dis.readInt();
				}

				// The data block follows the offset table directly, and the last offset equals the
				// block length.
				imageData = new byte[offsets[num - 1]];
				dis.readFully( imageData );
				dis.close();
			}
			catch ( Exception e )
			{
			}
		}
	}


	// 替换调色板颜色后创建图片
	public final void loadPalettedImage( int offsetIndex, int index, int fromColors[], int toColors[] )
	{
		// Palette state passes through fields, so findPalette must run before
		// replacePaletteColors, and the image is decoded between the edit and the restore.
		ensureData();

		int offset = offsets[offsetIndex];
		int length;

		// An empty entry leaves images[index] untouched.
		if ( ( length = offsets[offsetIndex + 1] - offsets[offsetIndex] ) == 0 )
		{
			return;
		}

		findPalette( offset, length );

		replacePaletteColors( fromColors, toColors );

		try
		{
			images[index] = Image.createImage( imageData, offset, length );
		}
		catch ( Exception e )
		{
		}

		if ( !keepData )
		{
			imageData = null;
		}
		else
		{
			// When the block is kept, the original palette bytes and checksum are copied back so
			// the next decode of this entry sees the unedited colours.
			System.arraycopy( plteChunk, 0, imageData, plteOffset, plteLength + 8 );
		}

		plteChunk = null;
	}


	private void replacePaletteColors( int fromColors[], int toColors[] )
	{
		if ( plteOffset != -1 )
		{
			// Colours are packed as 0xRRGGBB, so 0xFF8000 is compared against bytes 255, 128 and
			// 0. Only the first matching palette entry changes for each colour, and toColors must
			// be at least as long as fromColors.
			int num = fromColors.length;

			for ( int i = 0; i < num; i++ )
			{
				// Palette entries start four bytes past plteOffset, after the marker, and take
				// three bytes each.
				for ( int b = plteOffset + 4; b < plteLength + plteOffset + 4; b += 3 )
				{
					if ( ( imageData[b] & 0xff ) == ( fromColors[i] >> 16 & 0xff ) && ( imageData[b + 1] & 0xff ) == ( fromColors[i] >> 8 & 0xff ) && ( imageData[b + 2] & 0xff ) == ( fromColors[i] & 0xff ) )
					{
						imageData[b] = (byte) ( toColors[i] >> 16 & 0xff );
						imageData[b + 1] = (byte) ( toColors[i] >> 8 & 0xff );
						imageData[b + 2] = (byte) ( toColors[i] & 0xff );

						break;
					}
				}
			}

			// The checksum covers the marker and the palette data, plteLength + 4 bytes.
			updateCrc( imageData, plteOffset, plteLength + 4 );
			return;
		}
	}


	private void findPalette( int offset, int length )
	{
		byte pngPalette[] = { 80, 76, 84, 69 };
		plteOffset = indexOfBytes( imageData, offset, length, pngPalette );

		if ( plteOffset != -1 )
		{
			// The four bytes just before the marker give the palette data length.
			plteLength = Util.bytesToInt( imageData[plteOffset - 4], imageData[plteOffset - 3], imageData[plteOffset - 2], imageData[plteOffset - 1] );
			plteChunk = new byte[plteLength + 8];
			System.arraycopy( imageData, plteOffset, plteChunk, 0, plteLength + 8 );
		}
	}


	// 重新计算 PLTE 块的 CRC，写在块数据之后
	private void updateCrc( byte data[], int offset, int length )
	{
		// The lookup table is built once, on first use, and then kept.
		if ( crcTable == null )
		{
			crcTable = new int[256];

			for ( int i = 0; i < 256; i++ )
			{
				int c = i;

				for ( int k = 8; --k >= 0; )
				{
					if ( ( c & 1 ) != 0 )
					{
						c = 0xedb88320 ^ c >>> 1;
					}
					else
					{
						c >>>= 1;
					}
				}

				crcTable[i] = c;
			}
		}

		// Starts from all ones and is inverted before being written.
		int c = -1;

		while ( --length >= 0 )
		{
			c = crcTable[( c ^ data[offset++] ) & 0xff] ^ c >>> 8;
		}

		// The loop leaves offset at the end of the covered bytes and length at -1, so offset +
		// length + 1 is that end: checksumming 4 bytes from 100 writes the result at 104.
		System.arraycopy( Util.intToBytes( ~c ), 0, data, offset + length + 1, 4 );
	}


	private int indexOfBytes( byte data[], int offset, int length, byte target[] )
	{
		// Turns length into the bound on start positions; each candidate start is compared on four
		// bytes, so target is taken to be four bytes long.
		length = length + offset - target.length;

		for ( int i = offset; i < length; i++ )
		{
			if ( data[i] == target[0] && data[i + 1] == target[1] && data[i + 2] == target[2] && data[i + 3] == target[3] )
			{
				return i;
			}
		}

		return -1;
	}
}
