package com.starmicronics.utility.POSPrinter;

import jpos.POSPrinterConst;
import jpos.config.JposEntry;

/**
 * The receipt station's font and character set. Font A is 12 x 24 dots, font B 9 x 17 dots;
 * the font is the narrowest one that still fits RecLineChars on the printable width.
 */
public class PrinterFont {
	private static final int FONT_A_WIDTH = 12;
	private static final int FONT_B_WIDTH = 9;
	private int m_lineWidthDot;
	private int m_recLinesToPaperCut;
	private int m_recLineChars;
	private int m_dotLineSpacing;
	private int m_characterSet;

	/**
	 * Reads the printable width in dots ("lineWidthDot", 512 by default) and the lines from the
	 * print head to the cutter ("recLinesToPaperCut", 4 by default) from the jpos.xml entry.
	 */
	public PrinterFont( JposEntry entry ){
		m_lineWidthDot = 512;
		m_recLinesToPaperCut = 4;
		if( true == entry.hasPropertyWithName( "lineWidthDot" ) ){
			m_lineWidthDot = Integer.parseInt( entry.getPropertyValue( "lineWidthDot" ).toString() );
		}
		if( true == entry.hasPropertyWithName( "recLinesToPaperCut" ) ){
			m_recLinesToPaperCut = Integer.parseInt( entry.getPropertyValue( "recLinesToPaperCut" ).toString() );
		}
		m_recLineChars = m_lineWidthDot / FONT_A_WIDTH;
		m_dotLineSpacing = 30;
		m_characterSet = POSPrinterConst.PTR_CS_ASCII;
	}
	public int getLineWidthDot(){
		return m_lineWidthDot;
	}
	public int getRecLinesToPaperCut(){
		return m_recLinesToPaperCut;
	}
	public int getRecLineChars(){
		return m_recLineChars;
	}
	/**
	 * @return false when no font fits lineChars characters on a line
	 */
	public boolean setRecLineChars( int lineChars ){
		if( 1 > lineChars || m_lineWidthDot / FONT_B_WIDTH < lineChars ){
			return false;
		}
		m_recLineChars = lineChars;
		return true;
	}
	public String getRecLineCharsList(){
		return ( m_lineWidthDot / FONT_A_WIDTH ) + "," + ( m_lineWidthDot / FONT_B_WIDTH );
	}
	/**
	 * @return the font bit of ESC !: 0 font A, 1 font B
	 */
	public byte getFontSelect(){
		return (byte)( ( m_lineWidthDot / FONT_A_WIDTH < m_recLineChars ) ? 1 : 0 );
	}
	public int getRecLineHeight(){
		return ( 0 == getFontSelect() ) ? 24 : 17;
	}
	/**
	 * @return the dots added right of each character so that RecLineChars fill the line
	 */
	public byte getRightSideCharacterSpacing(){
		int spacing = m_lineWidthDot / m_recLineChars - ( ( 0 == getFontSelect() ) ? FONT_A_WIDTH : FONT_B_WIDTH );
		return (byte)Math.min( spacing, 255 );
	}
	public int getDotLineSpacing(){
		return m_dotLineSpacing;
	}
	public void setDotLineSpacing( int dotLineSpacing ){
		m_dotLineSpacing = dotLineSpacing;
	}
	public int getCharacterSet(){
		return m_characterSet;
	}
	public void setCharacterSet( int characterSet ){
		m_characterSet = characterSet;
	}
	/**
	 * @return the n of ESC t n that selects the character set's table
	 */
	public byte getCharacterSetByteCommand(){
		switch( m_characterSet ){
		case 850:
			return 2;
		case 860:
			return 3;
		case 863:
			return 4;
		case 865:
			return 5;
		case 932:
			return 1;
		case POSPrinterConst.PTR_CS_ANSI:
		case 1252:
			return 16;
		case 866:
			return 17;
		case 852:
			return 18;
		case 858:
			return 19;
		default:
			return 0;
		}
	}
}
