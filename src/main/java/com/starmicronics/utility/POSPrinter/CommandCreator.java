/*
 * Turns UnifiedPOS printNormal data into a list of byte[] printer commands, leaving the actual
 * bytes to subclasses through the abstract methods at the end. printDataCommand walks the data
 * once, match by match, and emits the encoded text between escape sequences followed by each
 * sequence's command. Character size is set in two steps: the width and height setters change
 * state in the subclass, and multipleHeightAndWidthCommand then builds one command from both. The
 * rotation value is only stored here, for subclasses to read.
 */
package com.starmicronics.utility.POSPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * Builds printer commands; turns printNormal data with UnifiedPOS escape sequences into them.
 */
abstract public class CommandCreator {
	/** ESC | [!] [number] [lower case letters] upper case letter */
	private static final Pattern ESCAPE_SEQUENCE = Pattern.compile( "\u001b\\|(!?)(\\d*)([a-z]*)([A-Z])" );
	/**
	 * Stays PTR_RP_NORMAL until setRotatePrint changes it; printDataCommand never reads it.
	 */
	private int m_rotatePrint;

	public CommandCreator(){
		m_rotatePrint = POSPrinterConst.PTR_RP_NORMAL;
	}
	/**
	 * @return PTR_RP_NORMAL or PTR_RP_ROTATE180
	 */
	public int getRotatePrint(){
		return m_rotatePrint;
	}
	public void setRotatePrint( int rotatePrint ){
		m_rotatePrint = rotatePrint;
	}
	/**
	 * Appends the elements of from to the end of to.
	 */
	public void addArrayListElementsLast( List from, List to ){
		// Adds by index in from's order, so each element lands after everything already in to.
		for( int i = 0; i < from.size(); i++ ){
			to.add( from.get( i ) );
		}
	}
	/**
	 * Turns printNormal data into the byte[] commands that print it: the text encoded by
	 * getCharacterCodeBytes and each escape sequence into its command. Escape sequences without a
	 * command are dropped, and out-of-range values are clamped. Centered or right aligned text goes
	 * back to left after its line feed.
	 */
	public List printDataCommand( String data ) throws JposException {
		List arrayList = new ArrayList();
		Matcher m = ESCAPE_SEQUENCE.matcher( data );
		// Index in data where the text after the last matched escape sequence begins.
		int textStart = 0;
		// Set after a center or right alignment so that the first line feed that follows puts
		// alignment back to left.
		boolean fLeftAfterLine = false;
		// Runs once per escape sequence plus once for the text after the last one, which is where
		// the method returns.
		while( true ){
			boolean found = m.find();
			// The text since the previous sequence; once no match is left, the rest of data.
			String text = data.substring( textStart, true == found ? m.start() : data.length() );
			// One past the first line feed, or 0 when the text has none. For "Title\nleft" it is
			// 6: "Title\n" is sent, then left alignment, then "left".
			int lineEnd = text.indexOf( '\n' ) + 1;
			// Only the first line feed resets alignment; later lines in the same text stay left
			// because the reset has already been sent.
			if( true == fLeftAfterLine && 0 < lineEnd ){
				arrayList.add( getCharacterCodeBytes( text.substring( 0, lineEnd ) ) );
				arrayList.add( justifyLeftCommand() );
				text = text.substring( lineEnd );
				fLeftAfterLine = false;
			}
			// Skips empty text, such as between two adjacent escape sequences, so no empty command
			// is added.
			if( 0 < text.length() ){
				arrayList.add( getCharacterCodeBytes( text ) );
			}
			if( false == found ){
				return arrayList;
			}
			// Set before the command is handled so that continue below still resumes after this
			// sequence.
			textStart = m.end();
			boolean fReversed = 0 < m.group( 1 ).length();
			int number = ( 0 < m.group( 2 ).length() ) ? Integer.parseInt( m.group( 2 ) ) : -1;
			String command = m.group( 3 ) + m.group( 4 );
			if( true == command.equals( "bC" ) ){
				arrayList.add( true == fReversed ? boldCommandReversed() : boldCommand() );
			}else if( true == command.equals( "uC" ) ){
				// The reversed form turns underline off with thickness 0; without digits the
				// thickness passed on is -1.
				arrayList.add( underlineCommand( true == fReversed ? 0 : number, false ) );
			}else if( true == command.equals( "rvC" ) ){
				arrayList.add( true == fReversed ? reverseVideoCommandReversed( false ) : reverseVideoCommand( false ) );
			}else if( true == fReversed ){
				// A "!" before any other command has no reversed form, so the sequence is dropped.
				continue;
			}else if( true == command.equals( "C" ) && 1 <= number && 4 >= number ){
				// 1: normal, 2: double wide, 3: double high, 4: double wide and high
				multipleWidthSetting( ( 0 == number % 2 ) ? 2 : 1, false );
				// Traced: 1 gives 1 x 1, 2 gives width 2, 3 gives height 2, 4 gives 2 x 2. Values
				// outside 1 to 4 fall through and are dropped.
				multipleHeightSetting( ( 3 <= number ) ? 2 : 1, false );
				arrayList.add( multipleHeightAndWidthCommand() );
			}else if( true == command.equals( "hC" ) ){
				// Only the width changes; the command carries the height set earlier.
				multipleWidthSetting( number, false );
				arrayList.add( multipleHeightAndWidthCommand() );
			}else if( true == command.equals( "vC" ) ){
				multipleHeightSetting( number, false );
				arrayList.add( multipleHeightAndWidthCommand() );
			}else if( true == command.equals( "cA" ) ){
				arrayList.add( justifyCenterCommand() );
				// The reset waits for the line to end, because alignment applies to the whole line
				// being printed.
				fLeftAfterLine = true;
			}else if( true == command.equals( "rA" ) ){
				arrayList.add( justifyRightCommand() );
				fLeftAfterLine = true;
			}else if( true == command.equals( "N" ) ){
				// Resets bold, underline, reverse video and size, but not alignment.
				arrayList.add( boldCommandReversed() );
				arrayList.add( underlineCommand( 0, false ) );
				arrayList.add( reverseVideoCommandReversed( false ) );
				multipleWidthSetting( 1, false );
				multipleHeightSetting( 1, false );
				arrayList.add( multipleHeightAndWidthCommand() );
			}else if( true == command.equals( "lF" ) ){
				// Without digits one line is fed.
				arrayList.add( feedLinesCommand( ( -1 == number ) ? 1 : number, false ) );
				// The feed ends the centered or right aligned line, so left alignment is restored
				// here as it is after a line feed in the text.
				if( true == fLeftAfterLine ){
					arrayList.add( justifyLeftCommand() );
					fLeftAfterLine = false;
				}
			}else if( true == command.equals( "uF" ) ){
				// Passes -1 through when no unit count is given.
				arrayList.add( feedUnitsCommand( number, false ) );
			}else if( true == command.equals( "rF" ) ){
				arrayList.add( feedReverseCommand( ( -1 == number ) ? 1 : number, false ) );
			}else if( true == command.equals( "P" ) || true == command.equals( "fP" ) ){
				// Without digits this is a full cut; only "fP" asks for a feed before the cut.
				arrayList.add( paperCutCommand( ( -1 == number ) ? POSPrinterConst.PTR_CP_FULLCUT : number, command.equals( "fP" ), false ) );
			}
		}
	}
	/**
	 * cutLines is a cut percentage or PTR_CP_FULLCUT; this is the one public command builder
	 * besides printDataCommand.
	 */
	public abstract byte [] paperCutCommand( int cutLines, boolean fFeed, boolean fError ) throws JposException;
	protected abstract byte [] boldCommand();
	protected abstract byte [] boldCommandReversed();
	protected abstract byte [] justifyLeftCommand();
	protected abstract byte [] justifyCenterCommand();
	protected abstract byte [] justifyRightCommand();
	protected abstract byte [] feedLinesCommand( int feedLine, boolean fError ) throws JposException;
	protected abstract byte [] feedUnitsCommand( int distanceLines, boolean fError ) throws JposException;
	protected abstract byte [] feedReverseCommand( int reverseLines, boolean fError ) throws JposException;
	protected abstract byte [] getCharacterCodeBytes( String s );
	protected abstract void multipleHeightSetting( int height, boolean fError ) throws JposException;
	protected abstract void multipleWidthSetting( int width, boolean fError ) throws JposException;
	protected abstract byte [] multipleHeightAndWidthCommand() throws JposException;
	protected abstract byte [] reverseVideoCommand( boolean fError ) throws JposException;
	protected abstract byte [] reverseVideoCommandReversed( boolean fError ) throws JposException;
	protected abstract byte [] underlineCommand( int thickness, boolean fError ) throws JposException;
}
