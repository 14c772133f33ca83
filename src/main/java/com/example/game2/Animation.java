/*
 * Loads sprite animations from binary resources and draws their frames piece by piece out of one
 * sprite image. Each record holds sequences of frame values, a list of frames made of placed
 * pieces, and a table of source rectangles. paint looks up each piece's rectangle, applies sprite
 * and piece mirroring, then clips and draws it. The string constructor loads one animation
 * together with its image, while loadAll reads a packed table of 135 records and loads no images;
 * unloadImage hands the image back through Game.releaseImage using imagePath and variant.
 */
package com.example.game2;

import app.gfx.GameImage;
import app.gfx.Graphics;
import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {
	public GameImage image;
	public String imagePath;
	public boolean repeatable;
	public short imageWidth;
	public short imageHeight;
	/**
	 * Four shorts per rectangle: source x, source y, width and height in the image, found at
	 * rectangle index times four.
	 */
	private short[] pieceRects;
	public short[][] sequences;
	/**
	 * One array per frame, with four shorts per piece: rectangle index, mirror bits, x offset and
	 * y offset from the anchor.
	 */
	private short[][] frameCells;
	/**
	 * Two bytes per sequence, at indexes 2i and 2i+1, each the high byte of a short read from the
	 * record.
	 */
	public byte[] frameFlags;
	public int index;
	public int variant;

	public Animation() {
		repeatable = false;
	}

	/**
	 * The path is "/ani/" plus the name plus ".bin", or "/ani" plus the name when it already
	 * starts with "/", so "hero" opens "/ani/hero.bin" and "/fx/boom" opens "/ani/fx/boom.bin".
	 */
	public Animation(String aniName, int imageVariant) throws IOException {
		StringBuffer buffer = new StringBuffer();
		if (!aniName.startsWith("/")) {
			buffer.append("/ani/");
		} else {
			buffer.append("/ani");
		}

		buffer.append(aniName).append(".bin");

		DataInputStream stream = new DataInputStream(GameView.instance.getResourceAsStream(buffer.toString()));
		// These reads must follow the file layout: sequences, image name, cells, then
		// rectangles.
		readSequences(stream);
		String imageName = stream.readUTF();
		buffer = new StringBuffer();
		buffer.append(imageName).append(".png");
		variant = imageVariant;
		// The stored name is appended to "/ani" with no separator added; the image size must be
		// cached here because paint clamps and mirrors against it.
		imagePath = "/ani" + buffer.toString();
		image = Game.loadImage(imagePath, variant);
		imageWidth = (short) image.getWidth();
		imageHeight = (short) image.getHeight();
		readCells(stream);
		readRects(stream);
		stream.close();
	}

	private void readRects(DataInputStream stream) throws IOException {
		int count = stream.readInt();
		pieceRects = new short[count * 4];
		int i = 0;
		while (i < count) {
			pieceRects[i * 4] = (short) stream.readInt();
			pieceRects[i * 4 + 1] = (short) stream.readInt();
			pieceRects[i * 4 + 2] = (short) stream.readInt();
			pieceRects[i * 4 + 3] = (short) stream.readInt();
			++i;
		}
	}

	/**
	 * loadMask needs at least three words, because bit i%64 of word i/64 selects entry i; entry
	 * 70, for example, is bit 6 of word 1. Unselected entries stay null.
	 */
	public static Animation[] loadAll(long[] loadMask) throws IOException {
		Animation[] animations = new Animation[135];
		DataInputStream stream = new DataInputStream(GameView.instance.getResourceAsStream("/b2"));
		int i = 0;
		while (i < 135) {
			int bit = i % 64;
			// The length prefix is used only for skipping, so a loaded record must be read to its
			// exact end or the next prefix is misread.
			short size = stream.readShort();
			// 只加载掩码中标记的动画，其余按长度跳过
			if ((loadMask[i / 64] & 1L << bit) != 0L) {
				animations[i] = new Animation();
				animations[i].index = i;
				Animation animation = animations[i];
				animation.readSequences(stream);
				// Unlike the string constructor, these records carry a repeatable flag between
				// cells and rectangles; the path gets no ".png" suffix and no image is loaded.
				animation.imagePath = stream.readUTF();
				animation.imagePath = "/ani" + animation.imagePath;
				animation.readCells(stream);
				animation.repeatable = stream.readBoolean();
				animation.readRects(stream);
			} else {
				stream.skipBytes(size);
			}
			++i;
		}

		stream.close();
		return animations;
	}

	private void readCells(DataInputStream stream) throws IOException {
		int count = stream.readUnsignedByte();
		frameCells = new short[count][];
		int i = 0;
		while (i < count) {
			stream.skipBytes(2);
			int cellCount = stream.readUnsignedByte();
			frameCells[i] = new short[cellCount * 4];
			int j = 0;
			while (j < cellCount * 4) {
				// Values are read unsigned but stored as shorts, so offsets above 32767 act as
				// negative offsets when paint adds them to the anchor.
				frameCells[i][j] = (short) stream.readUnsignedShort();
				++j;
			}
			++i;
		}
	}

	private void readSequences(DataInputStream stream) throws IOException {
		int count = stream.readUnsignedByte();
		sequences = new short[count][];
		frameFlags = new byte[count * 2];
		int i = 0;
		while (i < count) {
			stream.skipBytes(1);
			int frameCount = stream.readUnsignedByte();
			sequences[i] = new short[frameCount];
			int j = 0;
			while (j < frameCount) {
				int low = stream.readUnsignedByte();
				int high = stream.readUnsignedByte();
				// The sequence values are stored low byte first.
				sequences[i][j] = (short) (low + (high << 8));
				++j;
			}
			// Only the high byte of each short is kept, so 0x0300 yields 3.
			frameFlags[i * 2] = (byte) (stream.readShort() >> 8);
			frameFlags[i * 2 + 1] = (byte) (stream.readShort() >> 8);
			++i;
		}
	}

	public final void unloadImage() {
		Game.releaseImage(imagePath, variant);
		image = null;
	}

	/**
	 * Draws every piece of the given frame at anchor (x, y), with flipX and flipY mirroring the
	 * whole sprite about the anchor. The caller's clip is not restored; it is left at 0, 0, 240,
	 * 320.
	 */
	public final void paint(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame) {
		short[] cells = frameCells[frame];
		int cell = 0;
		while (cell < cells.length) {
			int rectIndex = (cells[cell] & '\uFFFF') << 2;
			int pieceFlags = (cells[cell + 1] & '\uFFFF') << 0;
			short srcX = pieceRects[rectIndex];
			short srcY = pieceRects[rectIndex + 1];
			short width = pieceRects[rectIndex + 2];
			short height = pieceRects[rectIndex + 3];
			// Rectangles reaching past the image edge are trimmed, and a piece left with no width
			// or height is skipped.
			if (srcX + width > imageWidth) {
				width = (short) (imageWidth - srcX);
			}

			if (srcY + height > imageHeight) {
				height = (short) (imageHeight - srcY);
			}

			if ((width > 0) && (height > 0)) {
				// The piece's own bit (bit 0 horizontal, bit 1 vertical) is XORed with the sprite
				// flip, so a mirrored piece in a flipped sprite draws unmirrored.
				boolean mirrorX = flipX ^ (pieceFlags & 1) != 0;
				boolean mirrorY = flipY ^ (pieceFlags & 2) != 0;
				// Flipping negates the offset, and a mirrored piece then shifts left or up by its
				// size. With x 100, offset 10, width 16, flipX true and no piece bit, drawX is 90
				// and then 74.
				int drawX = flipX ? x - cells[cell + 2] : x + cells[cell + 2];
				int drawY = flipY ? y - cells[cell + 3] : y + cells[cell + 3];
				if (mirrorX) {
					drawX = drawX - width;
				}

				if (mirrorY) {
					drawY = drawY - height;
				}

				int transform = GameView.getDirectionBits(mirrorX, mirrorY);
				// Horizontally, only pieces that touch the 240-pixel-wide area are drawn.
				// Vertically, the clip runs from GameView.spriteClipTop to GameView.spriteClipBottom.
				if ((drawX + width >= 0) && (drawX < 240)) {
					int clipY;
					int clipHeight;
					if (drawY < GameView.spriteClipTop) {
						clipHeight = drawY - GameView.spriteClipTop + height;
						clipY = GameView.spriteClipTop;
					} else {
						clipHeight = height;
						clipY = drawY;
					}

					if (clipY + clipHeight > GameView.spriteClipBottom) {
						clipHeight = GameView.spriteClipBottom - clipY;
					}

					int clipX;
					int clipWidth;
					if (drawX < 0) {
						clipWidth = width + drawX;
						clipX = 0;
					} else {
						clipWidth = width;
						clipX = drawX;
					}

					if (clipX + clipWidth > 240) {
						clipWidth = 240 - clipX;
					}

					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
					// imageX and imageY are chosen so the piece's source rectangle lands inside
					// the clip; for mirrored pieces they are counted from the image's far edge,
					// which is why the imageWidth and imageHeight terms appear.
					int imageX = mirrorX ? drawX + width - imageWidth + srcX : drawX - srcX;
					int imageY = mirrorY ? drawY + height - imageHeight + srcY : drawY - srcY;
					if (transform == 0) {
						graphics.drawImage(image, imageX, imageY, 20);
					} else {
						graphics.drawImageTransformed(image, 0, 0, imageWidth, imageHeight, transform, imageX, imageY, 0);
					}
				}
			}

			cell += 4;
		}

		graphics.setClip(0, 0, 240, 320);
		graphics.clipRect(0, 0, 240, 320);
	}

	public final void release() {
		unloadImage();
		imagePath = null;
		pieceRects = null;
		int i = 0;
		if (frameCells != null) {
			i = 0;
			while (i < frameCells.length) {
				frameCells[i] = null;
				++i;
			}

			frameCells = null;
		}

		i = 0;
		if (sequences != null) {
			i = 0;
			while (i < sequences.length) {
				sequences[i] = null;
				++i;
			}

			sequences = null;
		}

		frameFlags = null;
	}
}
