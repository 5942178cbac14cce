/*
 * Produces byte commands for a dot-addressed printer on top of CommandESCPOS, adding font setup,
 * bitmap raster output, dot-based feeds, underline and reverse video. multipleHeightSetting and
 * multipleWidthSetting only store scaling flags. Those flags take effect once
 * multipleHeightAndWidthCommand merges them into the font select byte, so the settings must come
 * first. bitmapCommand packs an image into bands eight dots tall, one byte per column.
 * feedUnitsCommand converts map-mode distances to dots through the shared MapModeConversion. Bar
 * codes are always refused.
 */
package com.starmicronics.utility.POSPrinter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

public class CommandESCPOSDot extends CommandESCPOS {
	private MapModeConversion m_mapMode;
	/**
	 * Either 0 or 16, the flag OR-ed into the font select byte for two-times height; m_doubleWidth
	 * holds 0 or 32 for two-times width.
	 */
	private byte m_doubleHeight;
	private byte m_doubleWidth;

	public CommandESCPOSDot( PrinterFont printerFont, MapModeConversion mapMode, JposEntry entry ){
		super( printerFont, entry );
		m_doubleHeight = 0;
		m_doubleWidth = 0;
		m_mapMode = mapMode;
	}
	public List initializeCommand(){
		List arrayList = new ArrayList(); 
		byte [] fontByte = { 
			 (byte)0x1b , (byte)0x21 , m_printerFont.getFontSelect() };
		arrayList.add( fontByte );
		arrayList.add( justifyLeftCommand() );
		try{
			arrayList.add( reverseVideoCommandReversed( false ) );
		}catch(JposException e){ }
		byte [] characterSetByteCommand = {
			 (byte)0x1b , (byte)0x74 , m_printerFont.getCharacterSetByteCommand()  };
		arrayList.add( characterSetByteCommand );
		byte [] rightSideCharacterSpacing = {
			 (byte)0x1b , (byte)0x20 , m_printerFont.getRightSideCharacterSpacing() };
		arrayList.add( rightSideCharacterSpacing );
		byte [] lineSpacing = { 
			 (byte)0x1b , (byte)0x33 , (byte)( m_printerFont.getDotLineSpacing() * 2 ) };
		arrayList.add( lineSpacing );
		return arrayList;
	}
	public List barCodeCommand( String data, int symbology, int height, int width, int alignment, int textPosition ) throws JposException {
		// Bar codes are rejected on every call, whatever the arguments.
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported." );
	}
	public List bitmapCommand( Image image, int width, int alignment, int rotation ) throws JposException {
		int imageWidth;
		int imageHeight;
		int x_y;
		int bitmapSize;
		BufferedImage bimage = null;
		byte [] bitmap = null;
		List byteCommand = new ArrayList();
		try{
			// PTR_BM_ASIS: print the bitmap as is, otherwise scale it to the given width
			if( POSPrinterConst.PTR_BM_ASIS != width ){
				// A height of -1 keeps the aspect ratio; wrapping the scaled image in an ImageIcon
				// waits for it to load so that its size can be read.
				ImageIcon i = new ImageIcon( image.getScaledInstance( width , -1, 
					Image.SCALE_DEFAULT ) );
				image = i.getImage();
			}
			imageWidth = image.getWidth( null );
			imageHeight = image.getHeight( null );
		}catch(Exception e){
			// Any failure while scaling or measuring, such as a null image, becomes extended error
			// 207.
			throw new JposException( JposConst.JPOS_E_EXTENDED, 207 );
		}
		// A non-positive width also covers an image whose size is not yet known, which AWT reports
		// as -1.
		if( 0 >= imageWidth ){
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request failed because the bitmap width is 0." );
		}
		if( m_printerFont.getLineWidthDot() < imageWidth ){
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request failed because the bitmap is too wide." );
		}
		// Drawing onto a white-filled RGB buffer turns transparent pixels white, so they print as
		// blank.
		bimage = new BufferedImage( image.getWidth( null ), image.getHeight( null ), BufferedImage.TYPE_INT_RGB );
		Graphics g = bimage.createGraphics();
		g.setColor( Color.white );
		g.fillRect( 0, 0, image.getWidth( null ), image.getHeight( null ) );
		g.drawImage( image , 0, 0 , null);
		g.dispose();
		if( POSPrinterConst.PTR_RP_ROTATE180 == rotation ){
			byte [] prefix = { (byte)0x1b, (byte)0x7b, (byte)1 };
			byteCommand.add( prefix );
		}else{
			byte [] prefix = { (byte)0x1b, (byte)0x7b, (byte)0 };
			byteCommand.add( prefix );
		}
		addArrayListElementsLast( initializeCommand(), byteCommand );
		try{
			x_y = 0;
			// bitmapSize only bounds the buffer. Each band actually writes 3 or 4 alignment bytes,
			// a 5-byte image header, imageWidth data bytes and a 3-byte trailer, so the tail of
			// the array stays zero. Heights that are not multiples of 24 reserve one extra band to
			// cover a partial last band; a height of 20 reserves three bands, and the loop fills
			// three.
			if( 0 < ( m_printerFont.getLineWidthDot() - alignment - imageWidth - 1 ) ){
				if( imageHeight % 24 != 0 ){
					bitmapSize = 1 + ( ( 5 + ( 4 + imageWidth * 3 ) + 5 + 7 + 3 ) * ( ( imageHeight / 8 ) + 1 ) );
				}else{
					bitmapSize = 1 + ( ( 5 + ( 4 + imageWidth * 3 ) + 5 + 7 + 3 ) * ( imageHeight / 8 ) );
				}
			}else{
				if( imageHeight % 24 != 0 ){
					bitmapSize = 1 + ( ( 5 + ( 4 + imageWidth * 3 ) + 7 + 3 ) * ( ( imageHeight / 8 ) + 1 ) );
				}else{
					bitmapSize = 1 + ( ( 5 + ( 4 + imageWidth * 3 ) + 7 + 3 ) * ( imageHeight / 8 ) );
				}
			}
			bitmap = new byte[ bitmapSize + 1 ]; 
			for( int y = 0; y < imageHeight; y += 8 ){
				// PTR_BM_LEFT, PTR_BM_CENTER and PTR_BM_RIGHT are negative, so they take this
				// branch and become a justification command with 0, 1 or 2; a non-negative value
				// is an absolute dot position.
				if( 0 > alignment ){
					bitmap[ x_y++ ] = 0x1b;
					bitmap[ x_y++ ] = 0x61;
					if( POSPrinterConst.PTR_BM_LEFT == alignment ){
						bitmap[ x_y++ ] = 0x00;
					}else if( POSPrinterConst.PTR_BM_CENTER == alignment ){
						bitmap[ x_y++ ] = 0x01;
					}else if( POSPrinterConst.PTR_BM_RIGHT == alignment ){
						bitmap[ x_y++ ] = 0x02;
					}
				} else {
					// The position must leave room for the whole image on the line; otherwise the
					// request is illegal and no commands are returned.
					if( 0 > m_printerFont.getLineWidthDot() - alignment - imageWidth ){
						throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid." );
					}
					bitmap[ x_y++ ] = 0x1b;
					bitmap[ x_y++ ] = 0x24;
					// The position is written low byte first; 300 dots gives 44, then 1.
					bitmap[ x_y++ ] = (byte)( alignment % 256 );
					bitmap[ x_y++ ] = (byte)( alignment / 256 );
				}
				bitmap[ x_y++ ] = 0x1b;
				bitmap[ x_y++ ] = 0x2a;
				bitmap[ x_y++ ] = 0x00;
				// The header carries the width low byte first; a 384-dot image gives 128, then 1.
				bitmap[ x_y++ ] = (byte)( imageWidth       % 256 );
				bitmap[ x_y++ ] = (byte)( imageWidth       / 256 );
				if( POSPrinterConst.PTR_RP_NORMAL == rotation ){ 
					for( int x = 0; x < imageWidth; x++ ){
						// Each column byte holds eight vertical dots, with row y in bit 0x80 down
						// to row y + 7 in bit 0x01. The switch falls through from the number of
						// rows left, so a short last band reads only rows that exist. With height
						// 20 at y = 16, it starts at case 4 and fills bits 0x80 to 0x10, leaving
						// the rest clear.
						switch( imageHeight - y ){
						default:
							if( true == convertColor2Mono( bimage.getRGB( x, y + 7 ) ) ){
								bitmap[ x_y ] |= 0x01;
							}
						case 7:
							if( true == convertColor2Mono( bimage.getRGB( x, y + 6 ) ) ){
								bitmap[ x_y ] |= 0x02;
							}
						case 6:
							if( true == convertColor2Mono( bimage.getRGB( x, y + 5 ) ) ){
								bitmap[ x_y ] |= 0x04;
							}
						case 5:
							if( true == convertColor2Mono( bimage.getRGB( x, y + 4 ) ) ){
								bitmap[ x_y ] |= 0x08;
							}
						case 4:
							if( true == convertColor2Mono( bimage.getRGB( x, y + 3 ) ) ){
								bitmap[ x_y ] |= 0x10;
							}
						case 3:
							if( true == convertColor2Mono( bimage.getRGB( x, y + 2 ) ) ){
								bitmap[ x_y ] |= 0x20;
							}
						case 2:
							if( true == convertColor2Mono( bimage.getRGB( x, y + 1 ) ) ){
								bitmap[ x_y ] |= 0x40;
							}
						case 1:
							break;
						}
						if( true == convertColor2Mono( bimage.getRGB( x, y ) ) ){
							bitmap[ x_y ] |= 0x80;
						}
						x_y++;
					}
				}else if( POSPrinterConst.PTR_RP_ROTATE180 == rotation ){ 
					// rotated 180 degrees: read the rows bottom up
					for( int x = 0; x < imageWidth; x++ ){
						// The same packing is read from the bottom up with the bit order reversed,
						// so row imageHeight - y - 1 lands in bit 0x01; with height 20 at y = 16,
						// rows 3 down to 0 fill bits 0x01 to 0x08.
						switch( imageHeight - y ){
						default:
							if( true == convertColor2Mono( bimage.getRGB( x, imageHeight - y - 8 ) ) ){
								bitmap[ x_y ] |= 0x80;
							}
						case 7:
							if( true == convertColor2Mono( bimage.getRGB( x, imageHeight - y - 7 ) ) ){
								bitmap[ x_y ] |= 0x40;
							}
						case 6:
							if( true == convertColor2Mono( bimage.getRGB( x, imageHeight - y - 6 ) ) ){
								bitmap[ x_y ] |= 0x20;
							}
						case 5:
							if( true == convertColor2Mono( bimage.getRGB( x, imageHeight - y - 5 ) ) ){
								bitmap[ x_y ] |= 0x10;
							}
						case 4:
							if( true == convertColor2Mono( bimage.getRGB( x, imageHeight - y - 4 ) ) ){
								bitmap[ x_y ] |= 0x08;
							}
						case 3:
							if( true == convertColor2Mono( bimage.getRGB( x, imageHeight - y - 3 ) ) ){
								bitmap[ x_y ] |= 0x04;
							}
						case 2:
							if( true == convertColor2Mono( bimage.getRGB( x, imageHeight - y - 2 ) ) ){
								bitmap[ x_y ] |= 0x02;
							}
						case 1:
							break;
						}
						if( true == convertColor2Mono( bimage.getRGB( x, imageHeight - y - 1 ) ) ){
							bitmap[ x_y ] |= 0x01;
						}
						x_y++;
					}
				}
				bitmap[ x_y++ ] = (byte)0x1b;
				bitmap[ x_y++ ] = (byte)0x4a;
				bitmap[ x_y++ ] = (byte)0x10;
			}
		}catch(JposException e){
			// Validation errors pass through unchanged; any other exception becomes extended error
			// 207.
			throw e;
		}catch(Exception e){
			throw new JposException( JposConst.JPOS_E_EXTENDED, 207 );
		}
		byteCommand.add( bitmap );
		return byteCommand;
	}
	protected void multipleHeightSetting( int height, boolean fError )throws JposException{
		// Values below 1 or above 2 are illegal; with fError false they are clamped, so 0 stores 0
		// and 3 stores 16. Width follows the same rule with 32.
		if( 1 > height ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and print with the normal height." );
			}
			m_doubleHeight = 0;
		}else if( 2 < height ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and print with the height scaled 2 times the normal size." );
			}
			m_doubleHeight = 16;
		}else if( 1 == height ){
			m_doubleHeight = 0;
		}else{
			m_doubleHeight = 16;
		}
	}
	protected void multipleWidthSetting( int width, boolean fError )throws JposException {
		if( 1 > width ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and set character size to normal." );
			}
			m_doubleWidth = 0;
		}else if( 2 < width ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and set character size to 2 width." );
			}
			m_doubleWidth = 32;
		}else if( 1 == width ){
			m_doubleWidth = 0;
		}else{
			m_doubleWidth = 32;
		}
	}
	protected byte [] multipleHeightAndWidthCommand() throws JposException {
		byte [] b = {
			 (byte)0x1b , (byte)0x21 , ( (byte) ( m_printerFont.getFontSelect() | m_doubleHeight | m_doubleWidth ) ) };
		return b;
	}
	protected byte [] feedUnitsCommand( int distanceLines , boolean fError )throws JposException {
		byte [] b = new byte[11];
		b[ 0 ] = (byte)0x1d;
		b[ 1 ] = (byte)0x50;
		b[ 2 ] = (byte)0x00;
		b[ 3 ] = (byte)0x00;
		b[ 4 ] = (byte)0x1b;
		b[ 5 ] = (byte)0x4a; 
		b[ 6 ] = (byte)0x00;
		b[ 7 ] = (byte)0x1d;
		b[ 8 ] = (byte)0x50;
		b[ 9 ] = (byte)0x00;
		b[ 10 ] = (byte)0x00;
		// Distances arrive in the current map mode, are converted to dots and are then clamped to
		// 0 to 1020.
		int units = m_mapMode.mapModeToDotHeight( distanceLines );
		if( 0 > units ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and no paper feeding." );
			}
			units = 0;
		}else if( 1020 < units ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 1020 dots." );
			}
			units = 1020;
		}
		// The count byte b[6] holds at most 255, so longer feeds halve or quarter the count while
		// b[3] drops from 0xb4 to 0x5a or 0x2d. For example, 300 dots become 150 with 0x5a, and
		// 1020 become 255 with 0x2d. The closing command in b[7] to b[10] repeats the leading one
		// with both parameters zero.
		if( 256 > units ){
			b[ 3 ] = (byte)0xb4;
        }else if( 511 > units ){
			b[ 3 ] = (byte)0x5a;
			units = units / 2;
        }else{
			b[ 3 ] = (byte)0x2d;
            units = units / 4;
        }
		b[ 6 ] = (byte)units;
		return b;
	}
	protected byte [] feedReverseCommand( int reverseLines, boolean fError ) throws JposException {
		// Reverse feeding is not offered here; without fError, the result is the single zero byte
		// that paperCutCommand also returns for no cut.
		if( true == fError ){
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request failed because this request is not supported this print station." );
		}
		byte [] b = { (byte)0x00 };
		return b;
	}
	/**
	 * fError is ignored; the last byte is 1 to turn reverse video on and 0 to turn it off.
	 */
	protected byte [] reverseVideoCommand( boolean fError ) throws JposException {
		byte [] b = { (byte)0x1d, (byte)0x42, (byte)1 };
		return b;
	}
	protected byte [] reverseVideoCommandReversed( boolean fError ) throws JposException {
		byte [] b = { (byte)0x1d, (byte)0x42, (byte)0 };
		return b;
	}
	protected byte [] underlineCommand( int thickness, boolean fError )throws JposException {
		// Two commands share the thickness, in bytes 2 and 5, and default to 2. Thickness -1 keeps
		// the default, and values above 1 keep it too or throw when fError is set. Other values
		// are written into both.
		byte [] b = { (byte)0x1b, (byte)0x2d, (byte)2, (byte)0x1c, (byte)0x2d, (byte)2 };
		if( -1 != thickness ){
			if( 1 < thickness ){
				if( true == fError ){
					throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and modify 2-dot thick underline." );
				}
			}else{
				b[ 2 ] = (byte)thickness ;
				b[ 5 ] = (byte)thickness;
			}
		}
		return b;
	}
}
