/*
 * Runs a JavaPOS health check from the command line and reports the result. The arguments are the
 * jpos.xml populator file, the control type (POSPrinter, CashDrawer or MICR), the logical device
 * name and an optional level. main opens, claims and enables the device, runs checkHealth, closes
 * the device in a finally block and gathers the outcome in one StringBuffer. At the external
 * level, or on bad usage, that text is shown in an AWT frame that uses this class as its window
 * listener; at the interactive level, a failure raises a dialog and the text is never shown.
 */
package com.starmicronics.starjavapos;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jpos.BaseJposControl;
import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;
import jpos.MICR;
import jpos.POSPrinter;

public class CheckHealthExecuter extends WindowAdapter {
	public CheckHealthExecuter(){
	}
	public static void main(String [] argv){
		int nCheckHealthLevel = JposConst.JPOS_CH_EXTERNAL;
		StringBuffer sb = new StringBuffer();
		if( argv.length < 3 ||
			( true != argv[ 1 ].equals( "POSPrinter" ) && 
			  true != argv[ 1 ].equals( "CashDrawer" ) && 
			  true != argv[ 1 ].equals( "MICR" ) ) ){
			// Echoes whichever arguments were given; with fewer than four, the first missing index
			// throws and the empty catch stops the echo there.
			try{
				sb.append( argv[ 0 ] + "\r\n" );
				sb.append( argv[ 1 ] + "\r\n" );
				sb.append( argv[ 2 ] + "\r\n" );
				sb.append( argv[ 3 ] + "\r\n" );
			}catch(Throwable e){
			}
			sb.append( "bad usage, try: java com.starmicronics.starjavapos.CheckHealthExecuter '/some/where/jpos.xml' 'POSPrinter' 'device name' 'level(2 or 3)'\r\n" );
			sb.append( "            or: java com.starmicronics.starjavapos.CheckHealthExecuter '/some/where/jpos.xml' 'CashDrawer' 'device name' 'level(2 or 3)'\r\n" );
			sb.append( "            or: java com.starmicronics.starjavapos.CheckHealthExecuter '/some/where/jpos.xml' 'MICR' 'device name' 'level(2 or 3)'\r\n" );
		}else{
			// The JavaPOS configuration loader takes its file path from this system property, so
			// it is set before the control is opened.
			System.setProperty( "jpos.config.populatorFile", argv[ 0 ] );
			BaseJposControl jp = ( true == argv[ 1 ].equals( "POSPrinter" ) ? 
				new POSPrinter() : 
				( true == argv[ 1 ].equals( "CashDrawer" ) ? 
				  new CashDrawer() : 
				  new MICR() ) );
			try{
				// Only the string "3" selects the interactive level; any other value, or a missing
				// fourth argument caught below, keeps the external level.
				if( argv[ 3 ].equals( "3" ) ){
					nCheckHealthLevel = JposConst.JPOS_CH_INTERACTIVE;
				}else{
					nCheckHealthLevel = JposConst.JPOS_CH_EXTERNAL;
				}
			}catch(Throwable e){ nCheckHealthLevel = JposConst.JPOS_CH_EXTERNAL; }
			if( JposConst.JPOS_CH_INTERACTIVE == nCheckHealthLevel ){
				try{
					jp.open( argv[ 2 ] );
					jp.claim( 0 );
					jp.setDeviceEnabled( true );
					jp.checkHealth( JposConst.JPOS_CH_INTERACTIVE );
					sb.append( "Success!\n\n" );
					sb.append( "checkHealthText = " + jp.getCheckHealthText() + "\r\n" );
				}catch(JposException e){
					sb.append( "Failure!\n\n" );
					try{
						// The health text is read even on failure; if the control cannot supply
						// it, only the exception text is appended.
						sb.append( "checkHealthText = " + jp.getCheckHealthText() + "\r\n" + "\r\n" );
					}catch(JposException e1){
					}
					sb.append( e.toString() + "\r\n" );
					try {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					Object[] options = { "" };
					JOptionPane.showOptionDialog( null, "JavaPOS Check Health Failed.", "JavaPOS Error", 
								      JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
		      							      null,options,options[0]);
				}finally{
					try{
						// close runs even when open failed, and its own exception is ignored so
						// the result already recorded is kept.
						jp.close();
					}catch(JposException e){
					}
				}
			}else{
				try{
					jp.open( argv[ 2 ] );
					jp.claim( 0 );
					jp.setDeviceEnabled( true );
					jp.checkHealth( JposConst.JPOS_CH_EXTERNAL );
					sb.append( "Success!\n\n" );
					sb.append( "checkHealthText = " + jp.getCheckHealthText() + "\r\n" );
				}catch(JposException e){
					sb.append( "Failure!\n\n" );
					try{
						sb.append( "checkHealthText = " + jp.getCheckHealthText() + "\r\n" + "\r\n" );
					}catch(JposException e1){
					}
					sb.append( e.toString() + "\r\n" );
				}finally{
					try{
						jp.close();
					}catch(JposException e){
					}
				}
			}
		}
		// At the interactive level main stops here and the buffered text is discarded.
		if( JposConst.JPOS_CH_INTERACTIVE == nCheckHealthLevel ){
			return;
		}
		Frame f = new Frame( "com.j2retailsystems.ioconnection.CheckHealthExecuter" );
		f.addWindowListener( new CheckHealthExecuter() );
		TextArea ta = new TextArea( sb.toString(), 80, 20, TextArea.SCROLLBARS_BOTH );
		f.add( ta );
		f.setSize( 450, 250 );
		f.setVisible( true );
	}
	public void windowClosing( WindowEvent e ) { e.getWindow().dispose(); }
}
