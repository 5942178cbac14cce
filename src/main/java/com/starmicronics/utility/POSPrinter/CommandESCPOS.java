/*
 * Builds ESC/POS-style byte commands for a receipt printer, as a base for concrete command
 * creators. The constructor reads cut capabilities, the NV bit image flag and a double-byte code
 * set from a JposEntry. Those settings then steer paperCutCommand, which checks cut capability,
 * and getCharacterCodeBytes, which picks the Java encoding for text. Most methods return new byte
 * arrays or lists of them. headerCommand also resets height and width scaling through
 * multipleHeightSetting and multipleWidthSetting.
 */
package com.starmicronics.utility.POSPrinter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

abstract public class CommandESCPOS extends CommandCreator {
	private boolean m_capRecFullCut;
	private boolean m_capRecPartialCut;
	/**
	 * Zero when the DBCS property matches none of the five names below; text is then encoded by
	 * the font's single-byte character set.
	 */
	private int m_DBCS;
	protected PrinterFont m_printerFont;
	
	private static final int SJIS = 1;
	private static final int EUC_KR = 2;
	private static final int GB2312 = 3;
	private static final int GB18030 = 4;
	private static final int BIG5 = 5;
	private boolean m_capNvBitImage;

	public CommandESCPOS( PrinterFont printerFont, JposEntry entry ){
		m_capRecFullCut = false;
		m_capRecPartialCut = false;
		m_DBCS = 0;
		m_capNvBitImage = false;
		m_printerFont = printerFont;
		// useNVBitImage is optional and is read only when its type is Boolean; otherwise the
		// capability stays false.
		if( true == entry.hasPropertyWithName( "useNVBitImage" ) && 
			Boolean.class == entry.getPropertyType( "useNVBitImage" ) ){
			m_capNvBitImage = (Boolean) entry.getPropertyValue( "useNVBitImage" );
		}
		if( true == ( (String)entry.getPropertyValue( "DBCS" ) ).equals("SJIS") ){
			m_DBCS = SJIS;
		} else if( true == ( (String)entry.getPropertyValue( "DBCS" ) ).equals("EUC_KR") ) {
			m_DBCS = EUC_KR;
		} else if( true == ( (String)entry.getPropertyValue( "DBCS" ) ).equals("GB2312") ) {
			m_DBCS = GB2312;
		} else if( true == ( (String)entry.getPropertyValue( "DBCS" ) ).equals("GB18030") ) {
			m_DBCS = GB18030;
		} else if( true ==  ( (String)entry.getPropertyValue( "DBCS" ) ).equals("BIG5") ) {
			m_DBCS = BIG5;
		}
		m_capRecPartialCut = (Boolean)entry.getPropertyValue( "partialCut" );
		m_capRecFullCut = (Boolean)entry.getPropertyValue( "fullCut" );
	}
	public List headerCommand(){
		List arrayList = new ArrayList();
		// The last byte is 0 for normal printing and 1 when getRotatePrint reports
		// PTR_RP_ROTATE180.
		byte [] b = { (byte)0x1b, (byte)0x7b, (byte)0 };
		// rotated 180 degrees
		if( POSPrinterConst.PTR_RP_ROTATE180 == getRotatePrint() ){
			b[ 2 ] = (byte)1;
		}
		arrayList.add( b );
		if( SJIS == m_DBCS ){
			byte [] shiftJISOn = { (byte)0x1c, (byte)0x43, (byte)1 };
			arrayList.add( shiftJISOn );
		}
		try{
			// These calls only update scaling state and add nothing to the list; passing false
			// keeps them from throwing for illegal values, and any exception is ignored.
			multipleHeightSetting( 1, false );
			multipleWidthSetting( 1, false );
		}catch(JposException e){ }
		return arrayList;
	}
	protected boolean convertColor2Mono( int rgbValue ){
		// Weighted luminance: the channel weights 30, 59 and 11 sum to 100, and the total is
		// compared with 128 scaled by 100. True means dark, so the dot is printed. Pure red
		// 0xFF0000 gives 7650, below 12800, so true; mid grey 0x808080 gives exactly 12800, so
		// false.
		if( ( ( ( rgbValue >> 16 ) & 0xff ) * 30 + ( ( rgbValue >> 8 ) & 0xff ) * 59 + ( rgbValue & 0xff ) * 11 ) < 128 * 100 ){
			return true;
		}
		return false;
	}
	protected byte [] boldCommand(){
		byte [] b = { (byte)0x1b, (byte)0x45, (byte)1 };
		return b;
	}
	protected byte [] boldCommandReversed(){
		byte [] b = { (byte)0x1b, (byte)0x45, (byte)0 };
		return b;
	}
	protected byte [] justifyLeftCommand(){
		byte [] b = { (byte)0x1b, (byte)0x61, (byte)0 };
		return b;
	}
	protected byte [] justifyCenterCommand(){
		byte [] b = { (byte)0x1b, (byte)0x61, (byte)1 };
		return b;
	}
	protected byte [] justifyRightCommand(){
		byte [] b = { (byte)0x1b, (byte)0x61, (byte)2 };
		return b;
	}
	public byte [] paperCutCommand( int cutLines, boolean fFeed, boolean fError )throws JposException{
		byte [] partialCut = { (byte)0x1d , (byte)0x56 ,(byte) 1 };
		byte [] fullCut = { (byte)0x1d , (byte)0x56 , (byte)0 };
		byte [] partialCut_feedLineCut = { (byte)0x1d , (byte)0x56 , (byte)66 , (byte)0 };
		byte [] fullCut_feedLineCut = { (byte)0x1d , (byte)0x56 , (byte)65 , (byte)0 };
		// cutLines is a percentage. Values above PTR_CP_FULLCUT or below zero are illegal,
		// PTR_CP_FULLCUT is a full cut, zero is no cut and anything in between is a partial cut.
		// fFeed picks the four-byte form that also feeds, and fError decides whether a refused
		// request throws or falls back.
		if( POSPrinterConst.PTR_CP_FULLCUT < cutLines ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and executes a full cut." );
			} else if( true == fFeed ){
				return fullCut_feedLineCut;
			} else {
				return fullCut;
			}
		} else if( 0 > cutLines ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal" );
			} else if( true == fFeed ){
				byte [] feedLines = {(byte)0x1b, (byte)0x64, (byte)m_printerFont.getRecLinesToPaperCut()};
				return feedLines;
			}
			byte [] noCut = {(byte)0x00};
			return noCut;
		} else if( POSPrinterConst.PTR_CP_FULLCUT == cutLines ){
			// Only a missing full-cut capability with fError set makes this fail; otherwise the
			// full cut is issued.
			if( false == m_capRecFullCut && true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and execute a partial cut." );
			} else if( true == fFeed ){
				return fullCut_feedLineCut;
			}
			return fullCut;
		} else if( 0 == cutLines ){
			if( true == fFeed ){
				byte [] feedLines = {(byte)0x1b, (byte)0x64, (byte)m_printerFont.getRecLinesToPaperCut()};
				return feedLines;
			}
			byte [] noCut = {(byte)0x00};
			return noCut;
		}
		if( false == m_capRecPartialCut && true == fError ){
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and execute a feed." );
		} else if( true == fFeed ){
			return partialCut_feedLineCut;
		}
		return partialCut;
	}
	protected byte [] feedLinesCommand( int feedLine, boolean fError ) throws JposException {
		byte [] b = { (byte)0x1b, (byte)0x64, (byte)0 };
		// The count is clamped to the byte range 0 to 255 unless fError asks for an exception; for
		// example, 300 lines give 255 and -4 give 0.
		if( 0 >= feedLine ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 0 line." );
			}
		} else if( 255 < feedLine ){
			if( true == fError ){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 255 lines." );
			}
			b[ 2 ] = (byte)255;
		}else{
			b[ 2 ] = (byte)feedLine;
		}
		return b;
	}
	public byte [] selectReceiptStationCommand(){
		byte [] b = { (byte)0x1b, (byte)0x63, (byte)0x30, (byte)2 };
		return b;
	}
	public byte [] selectSlipStationCommand(){
		byte [] b = { (byte)0x1b, (byte)0x63, (byte)0x30, (byte)4 };
		return b;
	}
	protected byte [] getCharacterCodeBytes( String s ){
		byte [ ] result = null;
		try{
			// Without a double-byte set, the character set number picks the encoding; for example,
			// 858 becomes the Java name Cp858, and unknown numbers fall back to ISO-8859-1.
			if( 0 == m_DBCS ){
				switch( m_printerFont.getCharacterSet() ){
				case 437:
				case 850:
				case 852:
				case 858:
				case 860:
				case 863:
				case 865:
				case 866:
				case 1252:
					result = s.getBytes( "Cp" + Integer.toString( m_printerFont.getCharacterSet() ) );
					break;
				case 932: /* SHIFT_JIS */
					result = s.getBytes( "SJIS" );
					break;
				case POSPrinterConst.PTR_CS_ASCII:
					result = s.getBytes( "iso-8859-1" );
					break;
				case POSPrinterConst.PTR_CS_ANSI:
					result = s.getBytes( "Cp1252" );
					break;
				default:
					result = s.getBytes( "iso-8859-1" );
					break;
				}
			} else {
				switch( m_DBCS ){
				case SJIS:
					result = s.getBytes( "SJIS" );
					break;
				case EUC_KR:
					result = s.getBytes( "EUC_KR" );
					break;
				case GB2312:
					result = s.getBytes( "GB2312" );
					break;
				case GB18030:
					result = s.getBytes( "GB18030" );
					break;
				case BIG5:
					result = s.getBytes( "Big5" );
					break;
				default:
					result = s.getBytes( "iso-8859-1" );
					break;
				}
			}
		}catch(UnsupportedEncodingException e){
			// If the JVM lacks the chosen charset, the platform default encoding is used instead.
			result = s.getBytes();
		}
		return result;
	}
	protected boolean getCapNvBitImage(){
		return m_capNvBitImage;
	}
}
