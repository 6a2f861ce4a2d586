/*
 * Holds fixed-size sprite tables that loadData fills from one packed resource, along with
 * per-animation playback state, and draws through SpriteSheet. Cels are rectangles cut from an
 * image. Groups and animation frames are lists of parts stored back to back in flat arrays, and
 * each list is located by a start-index table whose next entry marks its end. advanceAnim moves
 * animTimer and animFrameIndex forward or backward by frame durations, and drawAnim or drawFrame
 * then composes the current frame's parts around the animation's pivot, optionally mirrored.
 * loadData must run before any draw or advance, since every table starts zeroed.
 */
import java.io.DataInputStream;

public final class AnimationData
{

	// 角色的每个部件
	public static final short	partWidths[]		= new short[66];
	public static final short	partHeights[]		= new short[66];

	// 每个角色动作的某一帧里的部件
	public static final byte	frameImageIndex[]	= new byte[330];
	public static final byte	frameMirror[]		= new byte[330];
	public static final short	frameOffsetX[]		= new short[330];
	public static final short	frameOffsetY[]		= new short[330];
	public static final byte	frameWidth[]		= new byte[330];
	public static final byte	frameHeight[]		= new byte[330];

	// 角色
	public static final short	groupWidths[]		= new short[150];
	public static final short	groupHeights[]		= new short[150];
	/**
	 * Group g owns part indices groupPartStart[g] up to groupPartStart[g+1], and entry 150 holds
	 * the total. With 3 parts in group 0 and 2 in group 1, the table begins 0, 3, 5.
	 */
	public static final short	groupPartStart[]	= new short[151];
	/**
	 * Part kind 0 means partSpriteIndex names a whole image, and kind 1 means it names a cel.
	 */
	public static final byte	partKind[]			= new byte[581];
	public static final short	partSpriteIndex[]	= new short[581];

	// -----------------------偏移！！！！！！！！！！！！！！！！！！！！！！-------------------------
	public static final short	partX[]				= new short[581];
	public static final byte	partY[]				= new byte[581];
	public static final byte	partFlip[]			= new byte[581];


	// 角色动画数据
	public static final short	animCenterX[]		= new short[84];
	public static final short	animWidth[]			= new short[84];
	public static final short	animHeight[]		= new short[84];
	/**
	 * Animation a owns global frames animPartStart[a] up to animPartStart[a+1]. frameSpriteStart
	 * and frameHitStart are indexed by global frame number and hold an end entry at 569, so the
	 * last frame of an animation reads its end from the next animation's first frame.
	 */
	public static final short	animPartStart[]		= new short[85];
	public static final short	frameSpriteStart[]	= new short[570];
	public static final short	frameHitStart[]		= new short[570];
	public static final byte	frameDuration[]		= new byte[569];

	public static final byte	hitX[]				= new byte[0];
	public static final byte	hitY[]				= new byte[0];
	public static final byte	hitWidth[]			= new byte[0];
	public static final byte	hitHeight[]			= new byte[0];
	/**
	 * Pivot subtracted from the draw position in drawFrame, so the x and y passed to drawing name
	 * where the pivot lands.
	 */
	public static final byte	animPivotX[]		= new byte[84];
	public static final byte	animPivotY[]		= new byte[84];

	/**
	 * partIsSub 0 means partIndex names a whole image, otherwise a cel. partOffsetX and
	 * partOffsetY place the part inside the animation box, and partMirror is XORed with the draw
	 * direction.
	 */
	public static final byte	partIsSub[]			= new byte[2877];
	public static final short	partIndex[]			= new short[2877];

	// ---------------------------！！！！！！！！！偏移！！！！！！！！！！！！！！！！---------------------------
	public static final short	partOffsetX[]		= new short[2877];
	public static final byte	partOffsetY[]		= new byte[2877];

	public static final byte	partMirror[]		= new byte[2877];

	/**
	 * Playback state per animation, written only by the methods of this class.
	 */
	private static int			animTimer[]			= new int[84];
	private static final int	animFrameIndex[]	= new int[84];

	// 动画循环控制
	private static final boolean	animStopped[]	= new boolean[84];

	/**
	 * Animations that wrap around instead of stopping at their last frame, or at their first frame
	 * when played backward.
	 */
	private static final boolean	animLoops[]		= new boolean[84];
	/**
	 * Amount added to the timer on every advanceAnim call that is not stopped.
	 */
	private static int				tickStep		= 1;


	static
	{
		for ( int i = 0; i < 84; i++ )
		{
			animLoops[i] = false;

		}

		// Looping animations are 0, 1, 2, 27 to 32 and 58 to 62; all others stop at their end.
		animLoops[0] = true;
		animLoops[2] = true;
		animLoops[27] = true;
		animLoops[28] = true;
		animLoops[29] = true;
		animLoops[30] = true;
		animLoops[31] = true;
		animLoops[32] = true;
		animLoops[58] = true;
		animLoops[59] = true;
		animLoops[60] = true;
		animLoops[61] = true;
		animLoops[62] = true;
		animLoops[1] = true;
	}


	// 加载动画数据
	public static final void loadData()
	{
		// Reads cels, then groups, then animations, then 66 widths and 66 heights, strictly in
		// this order with only per-list counts in between, so any change to the file layout must
		// change this sequence exactly.
		DataInputStream dis = Util.openStream( "/x.dat" );

		try
		{
			// Running totals that become the start entries of each list; each one grows by a
			// list's count after that list is read.
			short groupPartNum = 0;
			short animPartNum = 0;
			short animFrameNum = 0;
			short animHitNum = 0;

			for ( int i = 0; i < 330; i++ )
			{
				frameImageIndex[i] = dis.readByte();
				frameMirror[i] = dis.readByte();
				frameOffsetX[i] = dis.readShort();
				frameOffsetY[i] = dis.readShort();
				frameWidth[i] = dis.readByte();
				frameHeight[i] = dis.readByte();
			}

			for ( int i = 0; i < 150; i++ )
			{
				groupWidths[i] = dis.readShort();
				groupHeights[i] = dis.readShort();
				// The start is recorded before the parts are read, so it points at the first part
				// about to be filled.
				groupPartStart[i] = groupPartNum;
				short num = dis.readShort();

				for ( int a = 0; a < num; a++ )
				{
					partKind[groupPartNum + a] = dis.readByte();
					partSpriteIndex[groupPartNum + a] = dis.readShort();
					partX[groupPartNum + a] = dis.readShort();
					partY[groupPartNum + a] = dis.readByte();
					partFlip[groupPartNum + a] = dis.readByte();
				}

				groupPartNum += num;
			}

			// End entry so the last group's span is computed like any other.
			groupPartStart[150] = groupPartNum;

			for ( int i = 0; i < 84; i++ )
			{
				animCenterX[i] = dis.readShort();
				animWidth[i] = dis.readShort();
				animHeight[i] = dis.readShort();
				animPivotX[i] = dis.readByte();
				animPivotY[i] = dis.readByte();
				short numFrames = dis.readShort();
				animPartStart[i] = animPartNum;

				for ( int b = 0; b < numFrames; b++ )
				{
					frameDuration[animPartNum + b] = dis.readByte();
					// Each frame records where its hit boxes and its parts begin in the global
					// lists.
					frameHitStart[animPartNum + b] = animHitNum;
					short hitNum = dis.readShort();

					for ( int c = 0; c < hitNum; c++ )
					{
						hitX[animHitNum + c] = dis.readByte();
						hitY[animHitNum + c] = dis.readByte();
						hitWidth[animHitNum + c] = dis.readByte();
						hitHeight[animHitNum + c] = dis.readByte();
					}

					animHitNum += hitNum;
					short spriteNum = dis.readShort();
					frameSpriteStart[animPartNum + b] = animFrameNum;

					for ( int d = 0; d < spriteNum; d++ )
					{
						partIsSub[animFrameNum + d] = dis.readByte();
						partIndex[animFrameNum + d] = dis.readShort();
						partOffsetX[animFrameNum + d] = dis.readShort();
						partOffsetY[animFrameNum + d] = dis.readByte();
						partMirror[animFrameNum + d] = dis.readByte();
					}

					animFrameNum += spriteNum;
				}

				animPartNum += numFrames;
			}

			// End entries for the last animation and the last frame; index 569 assumes exactly 569
			// frames in the file.
			animPartStart[84] = animPartNum;
			frameSpriteStart[569] = animFrameNum;
			frameHitStart[569] = animHitNum;

			for ( int i = 0; i < 66; i++ )
			{
				partWidths[i] = dis.readShort();
			}

			for ( int i = 0; i < 66; i++ )
			{
				partHeights[i] = dis.readShort();
			}

			dis.close();
		}
		catch ( Exception e )
		{
		}
	}


	// 重置裁剪区后绘制整张图片
	public static final void drawBackdrop( SpriteSheet spriteSheet, int index, int x, int y )
	{
		// Clears any clip left by an earlier region draw so the whole image shows.
		spriteSheet.resetClip();
		spriteSheet.drawImage( index, x, y );
	}


	// 绘制部件
	public static final void drawPart( SpriteSheet spriteSheet, int index, int celIndex, int x, int y )
	{
		// Cuts cel celIndex's rectangle from the image the caller passes as index, not the cel's
		// own image, and never mirrors.
		spriteSheet.drawRegion( index, x, y, frameWidth[celIndex], frameHeight[celIndex], frameOffsetX[celIndex], frameOffsetY[celIndex] );
	}


	// 清除动画停止标志
	public static final void playAnim( int animIndex )
	{
		animStopped[animIndex] = false;
	}


	// 设置动画停止标志
	public static final void stopAnim( int animIndex )
	{
		animStopped[animIndex] = true;
	}


	// 动画停止状态
	public static final boolean isStopped( int animIndex )
	{
		return animStopped[animIndex];
	}


	// 获取动画计时
	public static final int getTimer( int animIndex )
	{
		return animTimer[animIndex];
	}


	// 获取当前动画帧
	public static final int getFrameIndex( int animIndex )
	{
		return animFrameIndex[animIndex];
	}


	// 重置 动画帧
	public static final void resetFrame( int animIndex )
	{
		animFrameIndex[animIndex] = 0;
	}


	/**
	 * Draws the frame held in animFrameIndex, so advanceAnim must be called separately to move it.
	 */
	public static final void drawAnim( SpriteSheet spriteSheet, int animIndex, int x, int y, int direction )
	{
		drawFrame( spriteSheet, animIndex, animFrameIndex[animIndex], x, y, direction );
	}


	// 进展动画
	public static final void advanceAnim( int animIndex, boolean jumpFrames )
	{
		// A stopped animation neither ticks its timer nor changes frame.
		if ( animStopped[animIndex] )
		{
			return;
		}

		int frameIndex = animFrameIndex[animIndex];
		int timer = animTimer[animIndex];
		short partStart = animPartStart[animIndex];
		// Frame count of this animation and the current frame's duration, looked up by global
		// frame number.
		int length = animPartStart[animIndex + 1] - partStart;
		byte duration = frameDuration[partStart + frameIndex];
		timer += tickStep;

		// jumpFrames plays backward. A looping animation wraps from frame 0 to length - 1, as in
		// (0 - 1 + 4) % 4 = 3 for four frames, and a non-looping one stops on frame 0.
		if ( jumpFrames )
		{
			// The leftover timer carries into the next frame: with duration 3, tickStep 1 and
			// timer 2, the timer reaches 3, drops to 0 and the frame moves. At most one frame step
			// happens per call.
			if ( timer >= duration )
			{
				timer -= duration;

				if ( animLoops[animIndex] )
				{
					frameIndex = ( frameIndex - 1 + length ) % length;
				}
				else if ( frameIndex <= 0 )
				{
					stopAnim( animIndex );
				}
				else
				{
					frameIndex--;
				}
			}
		}
		else
		{
			if ( timer >= duration )
			{
				timer -= duration;

				if ( animLoops[animIndex] )
				{
					frameIndex = ( frameIndex + 1 ) % length;
				}
				else if ( frameIndex >= length - 1 )
				{
					stopAnim( animIndex );
				}
				else
				{
					frameIndex++;
				}
			}
		}

		animFrameIndex[animIndex] = frameIndex;
		animTimer[animIndex] = timer;
	}


	// 设置动画
	public static final void setAnim( int animIndex, boolean stopped, int frameIndex, int timer, boolean jumpFrames )
	{
		// The new state is advanced once right away, so the timer passed in is one tick further on
		// return unless stopped is true.
		animStopped[animIndex] = stopped;
		animFrameIndex[animIndex] = frameIndex;
		animTimer[animIndex] = timer;
		advanceAnim( animIndex, jumpFrames );
	}


	public static final void drawCel( SpriteSheet spriteSheet, int celIndex, int x, int y )
	{
		// Mirror value 0 draws directly; any other value is handed to drawMirrored as its
		// direction.
		if ( frameMirror[celIndex] == 0 )
		{
			spriteSheet.drawRegion( frameImageIndex[celIndex], x, y, frameWidth[celIndex], frameHeight[celIndex], frameOffsetX[celIndex], frameOffsetY[celIndex] );
		}
		else
		{
			spriteSheet.drawMirrored( frameImageIndex[celIndex], x, y, frameWidth[celIndex], frameHeight[celIndex], frameOffsetX[celIndex], frameOffsetY[celIndex], frameMirror[celIndex] );
		}
	}


	// 绘制动画
	public static final void drawFrame( SpriteSheet spriteSheet, int animIndex, int frameIndex, int x, int y, int direction )
	{
		short animWidth = AnimationData.animWidth[animIndex];
		short animHeight = AnimationData.animHeight[animIndex];
		int offsetX = 0;
		int offsetY = 0;
		int centerX = animPivotX[animIndex];
		int centerY = animPivotY[animIndex];

		// Mirroring an axis reflects the pivot too, so the figure flips about its pivot rather
		// than about its box corner.
		switch ( direction )
		{
		case 1:
			centerX = animWidth - centerX;
			break;

		case 2:
			centerY = animHeight - centerY;
			break;
		}

		short partStart = animPartStart[animIndex];
		// End of this frame's parts, read from the next global frame's start entry.
		short spriteStart = frameSpriteStart[partStart + frameIndex + 1];

		for ( int i = frameSpriteStart[partStart + frameIndex]; i < spriteStart; i++ )
		{
			short imageIndex = partIndex[i];
			short width;
			short height;
			short imageOffsetX;
			short imageOffsetY;

			// A whole image is drawn unshifted at its full size, while a cel supplies its own
			// size, shift and image index.
			if ( partIsSub[i] == 0 )
			{
				width = partWidths[imageIndex];
				height = partHeights[imageIndex];
				imageOffsetX = 0;
				imageOffsetY = 0;
			}
			else
			{
				width = frameWidth[imageIndex];
				height = frameHeight[imageIndex];
				imageOffsetX = frameOffsetX[imageIndex];
				imageOffsetY = frameOffsetY[imageIndex];
				imageIndex = frameImageIndex[imageIndex];
			}

			switch ( direction )
			{
			case 0:
				offsetX = partOffsetX[i];
				offsetY = partOffsetY[i];
				break;

			// Reflects the part inside the animation box: with animWidth 40, a part at x 5 of
			// width 10 moves to 40 - 5 - 10 = 25.
			case 1:
				offsetX = animWidth - partOffsetX[i] - width;
				offsetY = partOffsetY[i];
				break;

			case 2:
				offsetX = partOffsetX[i];
				offsetY = animHeight - partOffsetY[i] - height;
				break;
			}

			// The XOR makes a part already mirrored in the data come out unmirrored when the whole
			// frame is mirrored the same way, since 1 ^ 1 = 0.
			spriteSheet.drawMirrored( imageIndex, ( x + offsetX ) - centerX, ( y + offsetY ) - centerY, width, height, imageOffsetX, imageOffsetY, direction ^ partMirror[i] );
		}
	}


	// 绘制动画
	public static final void drawAnimMode( SpriteSheet spriteSheet, int animIndex, int frameIndex, int x, int y, int direction )
	{
		drawFrame( spriteSheet, animIndex, frameIndex, x, y, direction );
	}


	// 绘制组件
	public static final void drawGroup( SpriteSheet spriteSheet, int groupIndex, int x, int y, int direction )
	{
		// Groups use the same part scheme as frames but have no pivot, so x and y are the group's
		// top-left corner and mirroring reflects within groupWidths or groupHeights.
		short startSprite = groupPartStart[groupIndex];
		short endSprite = groupPartStart[groupIndex + 1];
		short width = 0;
		short height = 0;
		short imageOffsetX = 0;
		short imageOffsetY = 0;

		for ( int i = startSprite; i < endSprite; i++ )
		{
			int x2 = x;
			int y2 = y;
			short imageIndex = partSpriteIndex[i];

			switch ( partKind[i] )
			{
			case 0:
				width = partWidths[imageIndex];
				height = partHeights[imageIndex];
				imageOffsetX = 0;
				imageOffsetY = 0;
				break;

			case 1:
				width = frameWidth[imageIndex];
				height = frameHeight[imageIndex];
				imageOffsetX = frameOffsetX[imageIndex];
				imageOffsetY = frameOffsetY[imageIndex];
				imageIndex = frameImageIndex[imageIndex];
				break;
			}

			switch ( direction )
			{
			case 0:
				x2 += partX[i];
				y2 += partY[i];
				break;

			case 1:
				x2 += ( groupWidths[groupIndex] - partX[i] ) - width;
				y2 += partY[i];
				break;

			case 2:
				x2 += partX[i];
				y2 += ( groupHeights[groupIndex] - partY[i] ) - height;
				break;
			}

			spriteSheet.drawMirrored( imageIndex, x2, y2, width, height, imageOffsetX, imageOffsetY, partFlip[i] ^ direction );
		}
	}
}
