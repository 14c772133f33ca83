/*
 * A static toolkit for the game. It provides: table-based fixed-point sine and cosine; random,
 * clamp, wrap and search helpers; text measuring and line splitting, where '|' or a newline ends a
 * line; and palette recolouring of PNG resources. Recolouring edits the palette bytes, rewrites
 * the chunk CRC and then decodes the image. Music playback keeps one shared track in musicIndex,
 * currentMusic and musicLooping: playMusic calls releaseMusic before switching to a different
 * index, and applyVolume pushes the view's volume into whatever is loaded. Bit unpacking, sorting
 * and remapping of short arrays, plus shared game counters and purchase text tables filled by the
 * static initializer, complete the class.
 */
package com.example.game2;

import app.gfx.Font;
import app.gfx.GameImage;
import app.gfx.Graphics;
import app.media.MusicLoader;
import app.media.MusicPlayer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Implements Runnable only so that run can set runState; that field and run are the class's only
 * instance members, and every other member is static.
 */
public final class TextUtil implements Runnable {
   // sine of 0..90 degrees in 5-degree steps, scaled by 256
   public static final int[] sineTable = new int[]{0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256};
   /**
    * Seeded once from the clock at class load and shared by randomInRange and randomUpTo.
    */
   private static Random random = new Random(System.currentTimeMillis());
   private int runState = 0;
   /**
    * Gates playback: while false, playMusic only records the requested index and loop flag.
    */
   public static boolean enabled = false;
   /**
    * -1 means no track is selected; playMusic and releaseMusic both treat -1 as "nothing to play
    * or release".
    */
   public static int musicIndex = -1;
   public static MusicPlayer currentMusic;
   public static boolean musicLooping = true;
   /**
    * Free mode: gold pays where the SMS purchase would otherwise be asked for.
    */
   public static boolean freeMode = false;
   public static final String[] versionCodes = new String[]{"01", "01", "06", "01", "01", "01", "01", "01", "01", "01", "01", "03", "01", "01", "01", "01"};
   public static final byte[] byteBuffer = new byte[16];
   public static final int[] tileIds = new int[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 16, 22, 20, 0, 0};
   public static final int[] spriteIds = new int[]{13, 6, 10, 10, 14, 15, 1, 17, 18, 19, 1, 1, 22, 3, 3, 25};
   public static final int[] stageCounts = new int[]{1, 3, 4, 0, 0, 0, 0, 0, 0, 0, 5, 5, 0, 2, 2, 0};
   public static final String[] promptTexts;
   public static final String[] rewardTexts;
   public static final String[] resultTexts;
   public static String pendingText;
   public static String channelId;
   public static String lastText;
   public static int maxHealth;
   public static int maxRage;
   public static int maxEnergy;
   public static int tickCount;
   public static boolean pausedFlag;
   /**
    * Base-36 digit characters, 0 to 9 followed by a to z.
    */
   static final char[] digitChars;
   /**
    * Ten names, one for each tint code 0 to 9 that loadImage accepts.
    */
   public static final String[] tintNames;
   private static final String[] codes;
   private static final String[] appIds;
   public static int coinCount;
   public static int gemCount;
   public static int shopCount;
   public static int unlockCount;
   public static boolean buyFlag;
   public static String purchaseText;
   public static boolean trialFlag;
   /**
    * Set by applyFilter when it finds the palette chunk, and kept between calls. The filter loops
    * and the CRC step read it as the palette's byte count, which is three bytes per entry.
    */
   public static int paletteLength;

   /**
    * Angles are in 5-degree units, so 72 units make a full turn. Results are scaled by 256. The
    * first quarter comes straight from sineTable; the other quarters mirror or negate it. For
    * example, angle 40 falls in the third quarter, so the result is -sineTable[4], which is -87.
    */
   public static int sine(int angle) {
      angle %= 72;
      return angle <= 18?sineTable[angle]:(angle <= 36?sineTable[36 - angle]:(angle <= 54?-sineTable[angle - 36]:-sineTable[72 - angle]));
   }

   /**
    * Returns a value in the closed range between the two arguments, given in either order. For
    * example, randomInRange(5, 2) yields one of 2, 3, 4 or 5, because the modulus is 5 - 2 + 1 = 4
    * values.
    */
   public static int randomInRange(int high, int low) {
      if(low >= high) {
         int swap = low;
         low = high;
         high = swap;
      }

      return Math.abs(random.nextInt()) % (high - low + 1) + low;
   }

   /**
    * The bounds may be given in either order: the larger becomes the upper limit and bound2 is
    * reused as the lower one. For example, clamp(300, 0, 255) returns 255 and clamp(-4, 255, 0)
    * returns 0.
    */
   public static int clamp(int value, int bound1, int bound2) {
      int upper;
      if(bound1 > bound2) {
         upper = bound1;
      } else {
         upper = bound2;
         bound2 = bound1;
      }

      if(value > upper) {
         value = upper;
      } else if(value < bound2) {
         value = bound2;
      }

      return value;
   }

   /**
    * Linear scan that returns the first matching position, or -1 when the value is absent or the
    * array is empty.
    */
   public static int indexOf(int value, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         if(value == values[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Sums small-font character widths up to the first '|' (char 124), so only the first line of a
    * '|'-separated string is measured. An empty string measures 0.
    */
   public static int measureText(String text) {
      Font font = GameView.smallFont;
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch;
         if((ch = text.charAt(i)) == 124) {
            break;
         }

         width += font.measureChar(ch);
      }

      return width;
   }

   /**
    * Joins three bytes big-endian into an unsigned 24-bit value; the & 255 masks stop sign
    * extension of negative bytes.
    */
   private static long readU24(byte b0, byte b1, byte b2) {
      return (long)(((b0 & 255) << 16) + ((b1 & 255) << 8) + (b2 & 255));
   }

   /**
    * Joins four bytes big-endian, as PNG stores chunk lengths and types. The sum is formed as an
    * int before widening to long.
    */
   private static long readU32(byte b0, byte b1, byte b2, byte b3) {
      return (long)(((b0 & 255) << 24) + ((b1 & 255) << 16) + ((b2 & 255) << 8) + (b3 & 255));
   }

   /**
    * Tint 0 loads the image unchanged. Tint 1 averages each palette entry to grey. Tints 2 to 4
    * blend one, two or three thirds of the way toward white, and 5 to 7 do the same toward black.
    * Tint 8 inverts the palette, and 9 applies a fixed weighted channel mix. Any other code
    * returns null.
    */
   public static GameImage loadImage(int tint, String path) {
      switch(tint) {
      case 0:
         return Game.loadImage(path);
      case 1:
         return applyFilter(path, 4, 0, 0, 0);
      case 2:
         return applyFilter(path, 1, 1, 3, 16777215);
      case 3:
         return applyFilter(path, 1, 2, 3, 16777215);
      case 4:
         return applyFilter(path, 1, 3, 3, 16777215);
      case 5:
         return applyFilter(path, 1, 1, 3, 0);
      case 6:
         return applyFilter(path, 1, 2, 3, 0);
      case 7:
         return applyFilter(path, 1, 3, 3, 0);
      case 8:
         return applyFilter(path, 3, 0, 0, 0);
      case 9:
         return applyFilter(path, 12, 0, 0, 0);
      default:
         return null;
      }
   }

   /**
    * Reads the whole PNG resource, finds its palette chunk and rewrites each three-byte RGB entry
    * in place according to mode. It then recomputes that chunk's CRC so the decoder accepts the
    * changed bytes. amount and color mean different things in each mode; scale is used only by
    * mode 1.
    */
   private static GameImage applyFilter(String path, int mode, int amount, int scale, int color) {
      byte[] data = readResource(path);
      // 33 skips the 8-byte PNG signature and the 25-byte header chunk, so scanning starts at the
      // first chunk after the header.
      int pos = 33;

      // locate the PLTE chunk (0x504C5445) and remember its length
      int result;
      while(true) {
         if(pos < data.length) {
            if(readU32(data[pos + 4], data[pos + 5], data[pos + 6], data[pos + 7]) != 1347179589L) {
               // Advances past a chunk that is not the palette: 4 bytes of length, 4 of type, the
               // data and 4 of CRC, hence length + 12.
               pos += (int)(readU32(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]) + 12L);
               continue;
            }

            paletteLength = (int)readU32(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
            // result points at the first palette byte, just past the length and type fields.
            result = pos + 8;
            break;
         }

         // With no palette chunk, result stays 0 and paletteLength keeps the value left by the
         // previous call.
         result = 0;
         break;
      }

      int i;
      int lValue;
      int aValue;
      int vValue;
      int base;
      switch(mode) {
      // Tints by brightness. The grey level (the channel sum / 3) scales each channel from the
      // matching byte of amount up to 255. For example, with amount 0 a grey of 90 maps to 0 + 255
      // * 90 / 255 = 90.
      case 0:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = (data[result + i] & 255) + (data[result + i + 1] & 255) + (data[result + i + 2] & 255);
            aValue = (amount >> 16 & 255) + ((255 - (amount >> 16 & 255)) * (lValue / 3) / 255);
            vValue = (amount >> 8 & 255) + ((255 - (amount >> 8 & 255)) * (lValue / 3) / 255);
            base = (amount & 255) + ((255 - (amount & 255)) * (lValue / 3) / 255);
            data[result + i] = (byte)aValue;
            data[result + i + 1] = (byte)vValue;
            data[result + i + 2] = (byte)base;
         }
         break;
      // Moves each channel amount/scale of the way toward color. For example, a channel at 100
      // with white (255), amount 1 and scale 3 becomes 100 + 155 * 1 / 3 = 151.
      case 1:
         aValue = color >> 16 & 255;
         vValue = color >> 8 & 255;
         base = color & 255;

         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] & 255;
            int operatorValue = data[result + i + 1] & 255;
            int temp = data[result + i + 2] & 255;
            data[result + i] = (byte)(lValue + (aValue - lValue) * amount / scale);
            data[result + i + 1] = (byte)(operatorValue + (vValue - operatorValue) * amount / scale);
            data[result + i + 2] = (byte)(temp + (base - temp) * amount / scale);
         }
         break;
      // Contrast around 128, with factor (amount + 256)^2 / 65536. amount 0 gives factor 1 and
      // leaves the palette unchanged; positive amounts push channels away from 128, and the result
      // is clamped to 0..255.
      case 2:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] & 255;
            aValue = data[result + i + 1] & 255;
            vValue = data[result + i + 2] & 255;
            data[result + i] = (byte)clamp(((lValue - 128) * ((amount + 256) * (amount + 256)) >> 16) + 128, 0, 255);
            data[result + i + 1] = (byte)clamp(((aValue - 128) * ((amount + 256) * (amount + 256)) >> 16) + 128, 0, 255);
            data[result + i + 2] = (byte)clamp(((vValue - 128) * ((amount + 256) * (amount + 256)) >> 16) + 128, 0, 255);
         }
         break;
      // XOR with 255 inverts each channel; only the low 8 bits of the sign-extended byte survive
      // the cast back.
      case 3:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] ^ 255;
            aValue = data[result + i + 1] ^ 255;
            vValue = data[result + i + 2] ^ 255;
            data[result + i] = (byte)lValue;
            data[result + i + 1] = (byte)aValue;
            data[result + i + 2] = (byte)vValue;
         }
         break;
      case 4:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = ((data[result + i] & 255) + (data[result + i + 1] & 255) + (data[result + i + 2] & 255)) / 3;
            data[result + i] = (byte)lValue;
            data[result + i + 1] = (byte)lValue;
            data[result + i + 2] = (byte)lValue;
         }
         break;
      // Threshold: an entry whose channel sum is at most amount becomes black, and every other
      // entry becomes white (byte -1 is 255).
      case 5:
         for(i = 0; i < paletteLength; i += 3) {
            if((data[result + i] & 255) + (data[result + i + 1] & 255) + (data[result + i + 2] & 255) <= amount) {
               data[result + i] = 0;
               data[result + i + 1] = 0;
               data[result + i + 2] = 0;
            } else {
               data[result + i] = -1;
               data[result + i + 1] = -1;
               data[result + i + 2] = -1;
            }
         }
         break;
      // Greys only the entries whose channel sum exceeds amount; darker entries keep their colour.
      case 6:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] & 255;
            aValue = data[result + i + 1] & 255;
            vValue = data[result + i + 2] & 255;
            if(lValue + aValue + vValue > amount) {
               base = (lValue + aValue + vValue) / 3;
               data[result + i] = (byte)base;
               data[result + i + 1] = (byte)base;
               data[result + i + 2] = (byte)base;
            }
         }
         break;
      // Adds the red, green and blue bytes packed in amount to the matching channels, clamping
      // each at 255.
      case 7:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] & 255;
            aValue = data[result + i + 1] & 255;
            vValue = data[result + i + 2] & 255;
            data[result + i] = (byte)clamp(lValue + (amount >> 16 & 255), 0, 255);
            data[result + i + 1] = (byte)clamp(aValue + (amount >> 8 & 255), 0, 255);
            data[result + i + 2] = (byte)clamp(vValue + (amount & 255), 0, 255);
         }
         break;
      // Mode 8 recolours, and the next two modes alter, every entry whose packed 24-bit RGB
      // differs from amount, so the amount colour is the one entry left untouched.
      case 8:
         for(i = 0; i < paletteLength; i += 3) {
            if(readU24(data[result + i], data[result + i + 1], data[result + i + 2]) != (long)amount) {
               data[result + i] = (byte)(color >> 16 & 255);
               data[result + i + 1] = (byte)(color >> 8 & 255);
               data[result + i + 2] = (byte)(color & 255);
            }
         }
         break;
      case 9:
         for(i = 0; i < paletteLength; i += 3) {
            if(readU24(data[result + i], data[result + i + 1], data[result + i + 2]) != (long)amount) {
               lValue = ((data[result + i] & 255) + (data[result + i + 1] & 255) + (data[result + i + 2] & 255)) / 3;
               data[result + i] = (byte)lValue;
               data[result + i + 1] = (byte)lValue;
               data[result + i + 2] = (byte)lValue;
            }
         }
         break;
      // Clears the low amount bits of each channel. For example, amount 4 turns 0xB7 into 0xB0.
      case 10:
         for(i = 0; i < paletteLength; i += 3) {
            if(readU24(data[result + i], data[result + i + 1], data[result + i + 2]) != (long)amount) {
               lValue = data[result + i] & 255;
               aValue = data[result + i + 1] & 255;
               vValue = data[result + i + 2] & 255;
               data[result + i] = (byte)(lValue >> amount << amount);
               data[result + i + 1] = (byte)(aValue >> amount << amount);
               data[result + i + 2] = (byte)(vValue >> amount << amount);
            }
         }
         break;
      // Subtracts the red, green and blue bytes packed in amount from the matching channels,
      // clamping each at 0.
      case 11:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] & 255;
            aValue = data[result + i + 1] & 255;
            vValue = data[result + i + 2] & 255;
            data[result + i] = (byte)clamp(lValue - (amount >> 16 & 255), 0, 255);
            data[result + i + 1] = (byte)clamp(aValue - (amount >> 8 & 255), 0, 255);
            data[result + i + 2] = (byte)clamp(vValue - (amount & 255), 0, 255);
         }
         break;
      // Each output channel is a fixed weighted sum of the three inputs, scaled down by 65536 and
      // clamped.
      case 12:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] & 255;
            aValue = data[result + i + 1] & 255;
            vValue = data[result + i + 2] & 255;
            data[result + i] = (byte)clamp((lValue * 25756 + aValue * 50397 + vValue * 12386) >> 16, 0, 255);
            data[result + i + 1] = (byte)clamp((lValue * 22872 + aValue * 44958 + vValue * 11010) >> 16, 0, 255);
            data[result + i + 2] = (byte)clamp((lValue * 17826 + aValue * 34996 + vValue * 8585) >> 16, 0, 255);
         }
         break;
      // Squares each channel over 256, which darkens mid-tones. For example, 128 becomes 64, while
      // 255 only drops to 254.
      case 13:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] & 255;
            aValue = data[result + i + 1] & 255;
            vValue = data[result + i + 2] & 255;
            data[result + i] = (byte)(lValue * lValue / 256);
            data[result + i + 1] = (byte)(aValue * aValue / 256);
            data[result + i + 2] = (byte)(vValue * vValue / 256);
         }
         break;
      // Red and green become the grey level and blue becomes 255 before control falls into mode
      // 15.
      case 14:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = ((data[result + i] & 255) + (data[result + i + 1] & 255) + (data[result + i + 2] & 255)) / 3;
            data[result + i] = (byte)clamp(lValue * 255 / 255 + 0, 0, 255);
            data[result + i + 1] = (byte)clamp(lValue * 255 / 255 + 0, 0, 255);
            data[result + i + 2] = (byte)clamp(lValue * 0 / 255 + 255, 0, 255);
         }
         // falls through
      case 15:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] & 255;
            aValue = data[result + i + 1] & 255;
            vValue = data[result + i + 2] & 255;
            data[result + i] = (byte)clamp(aValue * vValue / 256, 0, 255);
            data[result + i + 1] = (byte)clamp(vValue * lValue / 256, 0, 255);
            data[result + i + 2] = (byte)clamp(lValue * aValue / 256, 0, 255);
         }
         break;
      // Each channel becomes the signed square of the difference between the other two, divided by
      // 128 and clamped. Negative differences therefore give 0.
      case 16:
         for(i = 0; i < paletteLength; i += 3) {
            lValue = data[result + i] & 255;
            aValue = data[result + i + 1] & 255;
            vValue = data[result + i + 2] & 255;
            data[result + i] = (byte)clamp(Math.abs(aValue - vValue) * (aValue - vValue) / 128, 0, 255);
            data[result + i + 1] = (byte)clamp((lValue - vValue) * Math.abs(lValue - vValue) / 128, 0, 255);
            data[result + i + 2] = (byte)clamp((lValue - aValue) * Math.abs(lValue - aValue) / 128, 0, 255);
         }
         break;
      default:
         break;
      }

      // recompute the CRC-32 over the chunk type and the modified palette
      int crcStart = result - 4;
      int crcLength = paletteLength + 4;
      long crc = 4294967295L;
      long[] crcTable = new long[256];

      // Builds the standard reflected CRC-32 table for polynomial 0xEDB88320. It is rebuilt on
      // every call.
      for(int n = 0; n < 256; ++n) {
         int value = n;

         for(int bit = 0; bit < 8; ++bit) {
            if((value & 1) == 1) {
               value = value >>> 1 ^ 0xedb88320;
            } else {
               value >>>= 1;
            }
         }

         crcTable[n] = value & 4294967295L;
      }

      for(i = crcStart; i < crcStart + crcLength; ++i) {
         crc = crc >> 8 ^ crcTable[(int)((data[i] ^ crc) & 255L)];
      }

      // The final XOR completes CRC-32. The four CRC bytes follow the palette data and are written
      // big-endian, high byte first.
      long crcValue = crc ^ 4294967295L;
      base = result + paletteLength;

      for(i = 0; i < 4; ++i) {
         data[base + i] = (byte)(int)(crcValue >> 24 - 8 * i & 255L);
      }

      // Decodes the patched bytes. The array is private to this call, so the resource itself is
      // not changed.
      return GameImage.decode(data, data.length);
   }

   /**
    * Maps a help or store id to a fixed string; ids with no case return the empty string. Several
    * strings use '|' as a line break for splitText.
    */
   public static String getHelpText(byte helpId) {
      String text = "";
      switch(helpId) {
      case 0:
         text = "〖操作说明〗|方向键上：菜单指令向上/角色向上移动|方向键下：菜单指令向下/角色向下移动|方向键左：菜单指令向左/角色向左移动|方向键右：菜单指令向右/角色向右移动|方向键中：确定/对话/开启宝箱|方向键上（或2键）：菜单指令向上/角色向上移动|方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|点击屏幕左上角：剧情提示|点击屏幕右上角：开启/关闭召唤灵兽|7键：剧情提示|9键：召唤灵兽|右软键：返回/游戏中调出角色属性菜单";
         break;
      case 1:
         text = "-客服电话-|10000000000|-客服邮箱-|service@publisher.example|-供应商信息-|示例游戏工作室为古剑苍穹纵横乱世游戏的软件著作权人。示例游戏工作室在中国大陆从事本游戏的商业运营。示例游戏工作室同时负责处理本游戏运营的相关客户服务及技术支持。";
         break;
      default:
         break;
      case 3:
         text = "Nokia";
         break;
      case 4:
         // Cases 4 and 5 read JAD/manifest properties, which can be null when the property is
         // absent.
         text = GameMIDlet.instance.getAppProperty("MIDlet-Version");
         break;
      case 5:
         text = GameMIDlet.instance.getAppProperty("Channel-ID");
         break;
      case 6:
         text = "（此处购买将开启所有剧情）。需支付信息费2元，需发送1条短信，2元/条（不含通信费）|【特权说明】超级QQ用户独享免费正版验证特权！";
         break;
      case 7:
         text = "需花费8800银。";
         break;
      case 8:
         text = "（此处购买将开启所有剧情）。需支付信息费2元，需发送1条短信，2元/条（不含通信费）|【特权说明】超级QQ用户独享免费正版验证特权！";
         break;
      case 9:
         text = "（此处购买将开启所有剧情）。需支付信息费4元，需发送2条短信，2元/条（您已经发送过一条,不含通信费）|【特权说明】超级QQ用户独享免费正版验证特权！";
         break;
      case 22:
         text = (new StringBuffer("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=")).append("MA2008030400001").append("&chargeMethod=S&feeType=F&brand=").append("").append("&series=").append("").toString();
         break;
      case 23:
         text = (new StringBuffer("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=")).append("MA2008092700013").append("&chargeMethod=S&feeType=F&brand=").append("").append("&series=").append("").toString();
         break;
      case 24:
         text = "点击“确定”，短信点播看游戏秘技，";
         break;
      case 25:
         text = "http://yicha.cn";
         break;
      case 26:
         text = "http://yx.d.cn/wml/pdcs.jw?act=index&id=50";
         break;
      case 27:
         text = "http://155.cn/com.php?id=17";
         break;
      case 20:
         text = "http://g.3g.qq.com/g/s?aid=g_cp_adver&series=" + "";
         break;
      // Chooses among three channel ids, falling back to the last branch otherwise. channelId
      // starts as "888", which matches none of them.
      case 21:
         if(channelId != null && channelId.equals("190")) {
            text = "http://g.uc.cn/ucgame/wap/provider?id=xz&ch=xzkj";
         } else if(channelId != null && channelId.equals("144")) {
            text = "http://wap.sjxyx.com/changshang/xianzhang.asp";
         } else if(channelId != null && channelId.equals("130")) {
            text = "http://155.cn/com.php?id=17";
         } else {
            text = "http://wap.baidu.cn";
         }
      }

      return text;
   }

   /**
    * When disabled or index is -1, only records index and loop for a later call; otherwise
    * does nothing if that track is already in state 3, else loads it if needed and restarts it,
    * looping if loop is set.
    */
   public static void playMusic(int index, boolean loop) {
      if(enabled && index != -1) {
         if(musicIndex != index || currentMusic == null || currentMusic.getState() != 3) {
            try {
               if(musicIndex != index) {
                  // A different index disposes the old track, which nulls currentMusic and forces
                  // the reload below; the same index reuses it.
                  releaseMusic();
               }

               musicIndex = index;
               musicLooping = loop;
               if(currentMusic == null) {
                  // Tracks are read sequentially from the resource. Earlier entries are skipped by
                  // their lengths, so the data must follow the offset table back to back.
                  int target = musicIndex;
                  int entry = 0;

                  DataInputStream input;
                  try {
                     // Layout: an int count, count int offsets, then the tracks back to back.
                     input = new DataInputStream(GameView.instance.getResourceAsStream("/b3"));
                     int count = input.readInt();
                     int[] offsets = new int[count];

                     for(int k = 0; k < count; ++k) {
                        offsets[k] = input.readInt();
                     }

                     while(entry < count) {
                        // An entry's length is the gap to the next offset, so reading entry needs
                        // offsets[entry + 1] to exist.
                        int length = offsets[entry + 1] - offsets[entry];
                        if(entry < target) {
                           input.skipBytes(length);
                           ++entry;
                           continue;
                        }

                        byte[] bytes = new byte[length];
                        input.readFully(bytes);
                        ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
                        // The track is loaded from an in-memory copy of its bytes and then
                        // initialised and prefetched before any play call.
                        currentMusic = MusicLoader.load(byteInput);
                        byteInput.close();
                        currentMusic.init();
                        currentMusic.prefetch();
                        input.close();
                        break;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               // If loading failed, currentMusic is still null and this throws into the outer
               // catch, which only logs.
               if(currentMusic.getState() == 3) {
                  // A track already in state 3 is paused before its loop count changes and play
                  // restarts it.
                  currentMusic.pause();
               }

               if(loop) {
                  // A loop count of -1 repeats without end; 1 plays once.
                  currentMusic.setLoopCount(-1);
               } else {
                  currentMusic.setLoopCount(1);
               }

               currentMusic.play();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      } else {
         musicIndex = index;
         musicLooping = loop;
      }

   }

   /**
    * Draws the text four times in shadowColor, each offset one pixel diagonally, then draws it
    * once in textColor on top. The result is a one-pixel outline.
    */
   public static void drawShadowText(Graphics graphics, String text, int x, int y, int shadowColor, int textColor, int anchor) {
      graphics.setColor(shadowColor);
      GameView.drawString(graphics, text, x - 1, y - 1, anchor);
      GameView.drawString(graphics, text, x + 1, y - 1, anchor);
      GameView.drawString(graphics, text, x - 1, y + 1, anchor);
      GameView.drawString(graphics, text, x + 1, y + 1, anchor);
      graphics.setColor(textColor);
      GameView.drawString(graphics, text, x, y, anchor);
   }

   /**
    * Pushes GameView.volumeLevel into the current track, if one is loaded.
    */
   public static void applyVolume() {
      if(currentMusic != null) {
         currentMusic.setVolume(GameView.volumeLevel);
      }
   }

   /**
    * Empty hook: calling it has no effect.
    */
   public static void onIdle() {
   }

   /**
    * Copies the first length elements from index 0 to index 0. Both arguments must be arrays of
    * the same element type.
    */
   public static void copyArray(Object source, Object target, int length) {
      System.arraycopy(source, 0, target, 0, length);
   }

   /**
    * Nulls every slot so the referenced objects can be collected; a null array is ignored.
    */
   public static void clearArray(Object[] values) {
      int i;
      if(values != null) {
         for(i = 0; i < values.length; ++i) {
            values[i] = null;
         }
      }

   }

   /**
    * The edges are inclusive, so rectangles that only touch count as overlapping. For example,
    * (0,0,10,10) and (10,5,20,15) return true.
    */
   public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
   }

   /**
    * State 3 is paused first so the next check can stop it in state 2; exceptions are swallowed,
    * and one thrown before the null assignment leaves currentMusic set.
    */
   public static void releaseMusic() {
      if(musicIndex != -1 && currentMusic != null) {
         try {
            if(currentMusic.getState() == 3) {
               currentMusic.pause();
            }

            if(currentMusic.getState() == 2) {
               currentMusic.stop();
            }

            currentMusic.dispose();
            currentMusic = null;
         } catch (Exception e) {
         }
      }

   }

   /**
    * Linear scan; it returns false for an empty array.
    */
   public static boolean containsShort(short value, short[] values) {
      boolean found = false;

      for(int i = 0; i < values.length; ++i) {
         if(value == values[i]) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * A 20-step ramp from black toward yellow, with equal red and green and no blue. Entry 10 is
    * 0x7F7F00, and the last entry stops at 242 per channel rather than 255.
    */
   public static int[] createPalette() {
      int[] palette = new int[20];

      for(int i = 0; i < palette.length; ++i) {
         palette[i] = 0 + (255 * i / palette.length << 16) + (255 * i / palette.length << 8) + 0 * i / palette.length;
      }

      return palette;
   }

   /**
    * Runs in two passes. The first counts lines: '|', newline, or the running width reaching a
    * positive maxWidth each start a new one. The second cuts the substrings. The separator
    * characters are dropped. For example, "ab|c" with maxWidth 0 gives ["ab", "c"]. Null input
    * returns null, and an empty string returns [""].
    */
   public static String[] splitText(String text, int maxWidth) {
      if(text != null) {
         int lineCount = 1;
         int width = 0;

         for(int i = 0; i < text.length(); ++i) {
            if(text.charAt(i) == 124 || text.charAt(i) == 10 || maxWidth != 0 && width >= maxWidth) {
               ++lineCount;
               width = 0;
            }

            width += GameView.smallFont.measureChar(text.charAt(i));
         }

         String[] lines = new String[lineCount];
         lines[0] = "";
         int lineIndex = 0;
         int start = 0;
         int pos = 0;

         while(pos < text.length()) {
            // The width test comes before each character is added, so a wrapped line can run past
            // maxWidth by one character.
            for(int lineWidth = 0; pos < text.length() && text.charAt(pos) != 124 && text.charAt(pos) != 10 && (maxWidth == 0 || maxWidth != 0 && lineWidth < maxWidth); ++pos) {
               lineWidth += GameView.smallFont.measureChar(text.charAt(pos));
            }

            lines[lineIndex] = text.substring(start, pos);
            ++lineIndex;
            // Steps over the separator only; a width-triggered break leaves the next character to
            // begin the following line.
            if(pos < text.length() && (text.charAt(pos) == 124 || text.charAt(pos) == 10)) {
               pos += 1;
            }

            start = pos;
         }

         // The counting pass can allow more lines than the cutting pass fills, so trailing nulls
         // are trimmed. lines[0] is never null, so the loop ends.
         while(lines[lines.length - 1] == null) {
            String[] shorter = new String[lines.length - 1];
            copyArray(lines, shorter, shorter.length);
            lines = shorter;
         }

         return lines;
      } else {
         return null;
      }
   }

   // every group of 9 bytes holds 8 values; the 9th byte supplies one extra bit for each of them
   public static short[] unpackBits(byte[] packed, int count) {
      // Each byte becomes an 8-character binary string. Negative bytes give 32 characters from
      // toBinaryString and are cut to their last 8.
      String[] binary = new String[packed.length];
      short[] values = new short[count];
      int outIndex = 0;

      for(int index = 0; index < packed.length; ++index) {
         String bitsText = Integer.toBinaryString(packed[index]);
         if(packed[index] < 0) {
            bitsText = bitsText.substring(bitsText.length() - 8, bitsText.length());
         }

         if(packed[index] == 0) {
            bitsText = "00000000";
         } else if(bitsText.length() < 8) {
            while(bitsText.length() < 8) {
               bitsText = "0" + bitsText;
            }
         }

         binary[index] = bitsText;
         // At the ninth byte of a group, or at the array's last byte, that byte is treated as the
         // extra-bit byte for the bytes before it in its group.
         if((index + 1) % 9 == 0 || packed.length + -1 == index) {
            int k;
            // Reached only for a final partial group: packed.length % 9 bytes, whose last byte
            // holds the extra bits, decode to one value fewer than that count.
            if(packed.length + -1 == index && (packed.length + -1 != index || (index + 1) % 9 != 0)) {
               for(k = (packed.length % 9) - 1; k > 0; --k) {
                  // An all-ones byte always decodes to -1, whatever its extra bit.
                  if(binary[index - k].equals("11111111")) {
                     values[outIndex] = -1;
                  } else {
                     // Builds a 16-bit string: 0, the byte's top bit, the extra bit and six zeros,
                     // then the low 7 bits. The first value of a group takes the extra byte's
                     // lowest bit. For example, byte 0x05 with extra bit 1 gives 8192 + 5 = 8197.
                     binary[index - k] = "0" + binary[index - k].charAt(0) + bitsText.charAt(k - 1) + "000000" + binary[index - k].substring(1);
                     values[outIndex] = (short)Integer.parseInt(binary[index - k], 2);
                  }

                  ++outIndex;
               }
            } else {
               for(k = 8; k > 0; --k) {
                  if(binary[index - k].equals("11111111")) {
                     values[outIndex] = -1;
                  } else {
                     binary[index - k] = "0" + binary[index - k].charAt(0) + bitsText.charAt(k - 1) + "000000" + binary[index - k].substring(1);
                     values[outIndex] = (short)Integer.parseInt(binary[index - k], 2);
                  }

                  ++outIndex;
               }
            }
         }
      }

      // count must be at least the number of decoded values, since values is sized by count.
      return values;
   }

   /**
    * Null yields an empty array rather than null.
    */
   public static short[] copyShortArray(short[] values) {
      short[] copy;
      if(values == null) {
         copy = new short[0];
      } else {
         copy = new short[values.length];
         copyArray(values, copy, values.length);
      }

      return copy;
   }

   /**
    * Sorts a copy ascending with a pairwise exchange sort, leaving the input untouched. With
    * unique set, repeats are then dropped. For example, [3, 1, 3] gives [1, 3, 3], or [1, 3] when
    * unique. Null gives an empty array.
    */
   public static short[] sortedUnique(short[] values, boolean unique) {
      short[] sorted;
      if(values != null) {
         sorted = new short[values.length];
         System.arraycopy(values, 0, sorted, 0, values.length);

         for(int i = 0; i < sorted.length; ++i) {
            for(int j = i + 1; j < sorted.length; ++j) {
               if(sorted[i] > sorted[j]) {
                  short swap = sorted[i];
                  sorted[i] = sorted[j];
                  sorted[j] = swap;
               }
            }
         }

         if(unique) {
            short[] distinct = new short[values.length];
            int index = 0;
            int count = 0;

            while(true) {
               if(index >= sorted.length) {
                  sorted = new short[count];
                  System.arraycopy(distinct, 0, sorted, 0, count);
                  break;
               }

               boolean isNew = true;

               for(int k = 0; k < count; ++k) {
                  if(sorted[index] == distinct[k]) {
                     isNew = false;
                     break;
                  }
               }

               if(isNew) {
                  int next = count + 1;
                  distinct[count] = sorted[index];
                  count = next;
               }

               ++index;
            }
         }
      } else {
         sorted = new short[0];
      }

      return sorted;
   }

   /**
    * Builds a size-long table that is -1 everywhere except at the listed positions, which receive
    * the values unpacked from packed in the same order. Every index must be below size. Both
    * assignment loops agree, and for a repeated index the later entry wins.
    */
   public static short[] applyRemap(short[] indices, byte[] packed, int size) {
      short[] mapped = new short[size];

      for(int i = 0; i < mapped.length; ++i) {
         mapped[i] = -1;
      }

      short[] unpacked = unpackBits(packed, indices.length);

      for(int i = 0; i < unpacked.length; ++i) {
         mapped[indices[i]] = unpacked[i];
      }

      for(int i = 0; i < mapped.length; ++i) {
         for(int j = 0; j < indices.length; ++j) {
            if(i == indices[j]) {
               mapped[i] = unpacked[j];
            }
         }
      }

      return mapped;
   }

   /**
    * Shifts by 18 units, a quarter turn, so cosine(0) is sine(18), which is 256.
    */
   public static int cosine(int angle) {
      return sine(angle + 18);
   }

   /**
    * When max is negative, the range becomes max to 0 and min is ignored. Values outside the range
    * shift by the range length once. For example, wrapValue(12, 0, 9) gives 2, but 25 would only
    * reach 15.
    */
   public static int wrapValue(int value, int min, int max) {
      if(max < 0) {
         min = max;
         max = 0;
      }

      if(value > max) {
         value -= max - min + 1;
      } else if(value < min) {
         value += max - min + 1;
      }

      return value;
   }

   /**
    * Only calls vibrate on the MIDlet instance.
    */
   public static void closeApp() {
      GameMIDlet.instance.vibrate();
   }

   /**
    * Both of these checks are fixed to return false.
    */
   public static boolean isTrial() {
      return false;
   }

   public static boolean isDemo() {
      return false;
   }

   /**
    * Reads the resource one byte at a time into a growing buffer. On an IOException the trace is
    * printed and null is returned.
    */
   private static byte[] readResource(String path) {
      byte[] bytes = null;

      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         InputStream input = GameView.instance.getResourceAsStream(path);

         while(true) {
            int read = input.read();
            if(read < 0) {
               bytes = output.toByteArray();
               input.close();
               output.close();
               break;
            }

            output.write(read);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return bytes;
   }

   /**
    * Returns a value from 0 to max inclusive; for example, max 3 gives 0, 1, 2 or 3.
    */
   public static int randomUpTo(int max) {
      return Math.abs(random.nextInt()) % (max + 1);
   }

   @Override
   public final void run() {
      this.runState = 1;
   }

   /**
    * Formats the current time as month/day hours:minutes. Calendar.MONTH (field 2) counts from 0,
    * hence the + 1. The day, hour and minute are zero-padded to two digits but the month is not,
    * so March 5 at 9:07 gives "3/05 09:07".
    */
   public static String currentTimeText() {
      Date now = new Date();
      StringBuffer buffer = new StringBuffer();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(now);
      buffer.append(calendar.get(2) + 1);
      buffer.append("/");
      if(calendar.get(5) <= 9) {
         buffer.append("0");
      }

      buffer.append(calendar.get(5));
      buffer.append(" ");
      if(calendar.get(11) <= 9) {
         buffer.append("0");
      }

      buffer.append(calendar.get(11));
      buffer.append(":");
      if(calendar.get(12) <= 9) {
         buffer.append("0");
      }

      buffer.append(calendar.get(12));
      return buffer.toString();
   }

   static {
      // The three purchase text tables each hold 16 entries, the same length as versionCodes,
      // tileIds, spriteIds and stageCounts.
      promptTexts = new String[]{"开启多倍经验，", "金不足?", "原地复活全体成员，", "想让小龙女加入队伍吗？", "打开等级上限:", "解除怒气限制:", "想要开通剧情奖励吗？", "召唤灵兽，无视一切障碍，", "学习解锁:", "购买打折卡:", "开启即时存档:", "想要开通剧情奖励吗？", "想要开通剧情奖励吗？", "瞬间秒杀全部敌人，", "打开仙晶石锦囊，获得50个仙晶石，", "显示所有藏宝点，并赠送1000金，"};
      // Game.goldReward is read once at class load, so later changes do not reach these
      // texts.
      rewardTexts = new String[]{"获得多倍经验，赠送1000金。", "获得" + Game.goldReward + "金", "马上复活继续战斗，赠送1000金。", "小龙女可加入战斗，", "可打开等级上限，", "怒气上限3倍|获得速度3倍|瞬间回满全员怒气。", "开通所有剧情奖励，", "召唤灵兽，无视一切障碍，并赠送1000金。", "可习得解锁，", "可享受五折优惠，", "可即时存档，", "父亲的血海深仇，被最爱的人诬陷的痛苦，需要坚强的信念才能闯下去。后续将继续与小萝莉为伍，开启后续全部精彩神秘的剧情。", "想要开通剧情奖励吗？", "瞬间秒杀全部敌人，并赠送1000金。", "获得仙晶石50个，赠送1000金。", "是否购买开锁？"};
      resultTexts = new String[]{"已开启多倍经验，无需再次开启。", "您获得了金" + Game.goldReward + "|请您注意即时存档", "购买成功，全部复活并赠送了1000游戏币。", "成功冲破千年束缚随时可以加入战斗", "等级限制已经解除", "怒气限制已经解除", "所有剧情奖励已经开通", "购买成功，唤醒灵兽，", "学会了解锁", "今后购物将享受五折优惠", "即时存档功能已经开启", "想要开通剧情奖励吗？", "想要开通剧情奖励吗？", "购买成功，瞬间秒杀全部敌人", "成功获得50个仙晶石和1000游戏币|购买成功，|请即时存档！", "藏宝点已经全部显示！"};
      pendingText = null;

      // Starting channel id; getHelpText case 21 compares it against specific ids.
      channelId = "888";
      lastText = null;
      maxHealth = 102;
      maxRage = 10;
      maxEnergy = 100;
      tickCount = 0;
      pausedFlag = false;
      digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
      tintNames = new String[]{"普通", "灰色", "1/3渐白", "2/3渐白", "全白", "1/3渐黑", "2/3渐黑", "全黑", "反色", "做旧"};
      codes = new String[]{"9605", "J 240"};
      appIds = new String[]{"100000001", "100000002"};
      coinCount = 0;
      gemCount = 0;
      shopCount = 0;
      unlockCount = 0;
      buyFlag = false;
      purchaseText = null;
      trialFlag = false;
      paletteLength = 0;
   }
}
