package com.starmicronics.utility.POSPrinter;

import jpos.POSPrinterConst;

/**
 * Converts MapMode units (dots, twips, thousandths of an inch, hundredths of a millimetre) to
 * the printer's dots, 180 to the inch, and back.
 */
public class MapModeConversion {
	private static final double DOTS_PER_INCH = 180.0;
	private int m_mapMode;

	public MapModeConversion(){
		m_mapMode = POSPrinterConst.PTR_MM_DOTS;
	}
	public int getMapMode(){
		return m_mapMode;
	}
	public void setMapMode( int mapMode ){
		m_mapMode = mapMode;
	}
	/**
	 * @return the MapMode units in one inch
	 */
	private double unitsPerInch(){
		switch( m_mapMode ){
		case POSPrinterConst.PTR_MM_TWIPS:
			return 1440.0;
		case POSPrinterConst.PTR_MM_ENGLISH:
			return 1000.0;
		case POSPrinterConst.PTR_MM_METRIC:
			return 2540.0;
		default:
			return DOTS_PER_INCH;
		}
	}
	public int mapModeToDotWidth( int value ){
		// the same density both ways
		return mapModeToDotHeight( value );
	}
	public int mapModeToDotHeight( int value ){
		return (int)Math.round( value * DOTS_PER_INCH / unitsPerInch() );
	}
	public int dotToMapMode( int dots ){
		return (int)Math.round( dots * unitsPerInch() / DOTS_PER_INCH );
	}
}
