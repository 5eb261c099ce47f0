import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// static class that loads resources, text translations, and images
public final class ResourceLoader
{
	// private constructor
	private ResourceLoader()
	{
		
	}

	// one instance used to open streams by name
	private static ResourceLoader instance = null;

	
	//------------------------------------------------------------------------
	//
	// resource file items
	//
	//------------------------------------------------------------------------

	// resource offsets, text offsets, and last offset read (avoids unnecessary skips)
	private static int []offsets = null;
	private static int []textOffsets = null;
	private static int lastOffset = -2;
	private static DataInputStream stream;
	private static String currentName;

	//
	// byte loading

	// initializes the resource loader
	public static void init()
	{
		// set instance to be used to load files
		if ( ResourceLoader.instance == null )
			ResourceLoader.instance = new ResourceLoader();
		
		try
		{
			// open resource ID 0
			currentName = "r0";
			// Resource file "r0" starts with 33 ints: 32 resource offsets followed by the size of
			// the last resource in the file.
			InputStream in = instance.getClass().getResourceAsStream( currentName );
			stream	= new DataInputStream( in );
			offsets	= new int[33];
			for ( int i = 0; i < offsets.length; i++ ){
				offsets[i] = stream.readInt();
			}
			// The stream now sits just past the offset table, 33 * 4 = 132 bytes in, and
			// lastOffset tracks that position.
			lastOffset = offsets.length * 4;
		
			//
			// text loading
			ResourceLoader.textIndex = -2;
			// One int offset per text string; ids run from 0 to 135.
			textOffsets = new int[136];

			// select language
			selectLanguage( GameState.getIntValue(2) );
		}
		catch( Exception e )
		{
		}
	}
	
	// loads a byte array from the resource pack
	public static byte [] loadBytes( int res )
	{
		byte []data = null;

		// if valid resource
		if ( res != -1 && data == null )
		{
			try
			{
				DataInputStream inStream;
				
				// if first load or needs seek, open
				if ( lastOffset == -2 || 
					 offsets[res & 0x7FFF] < lastOffset ||
					 !currentName.equals( "r" + ( ( res & 0x7FFFFFFF ) >> 16 ) ) ||
					 (res & 0x80000000) != 0 )
				{
					// close old stream
					if ( stream != null )
					{
						stream.close();
						stream = null;
					}
					
					// create a keyed name
					currentName = "r" + ( ( res & 0x7FFFFFFF ) >> 16 );
					
					// open the stream
					inStream = openStream( res );
				}
				
				// else, seek ahead from last offet
				else
				{
					inStream = stream;
					inStream.skipBytes( offsets[res & 0x7FFF] - lastOffset );
				}

				// read data at current location
				data = new byte[ resourceSize( res ) ];
				inStream.readFully( data );

				// if this is a keyed iamge, don't save
				if ( ( res & 0x80000000 ) == 0 )
				{
					// The stream is kept open just past this resource so the next higher resource
					// in the same file can be reached by skipping.
					lastOffset = offsets[res & 0x7FFF] + data.length;
					stream = inStream;
				}
				else
				{
					// Keyed resources live in their own files, so nothing is kept open after them.
					lastOffset = -2;
					inStream.close();
					inStream = null;				
					
				}
			}
			catch( Exception e )
			{
			}
		}

		return data;
	}	
	
	// opens a stream positioned at a resource
	public static DataInputStream openStream( int res )
	{
		DataInputStream inStream = null;

		// if valid resource
		if ( res != -1 )
		{
			try
			{
				if ( inStream == null )
				{
					InputStream in;
					
					// if using a keyed ID, get that res
					if ( ( res & 0x80000000 ) != 0 )
					{
						in = instance.getClass().getResourceAsStream( "" + ( res & 0x7FFF ) );
					}
					else
						in = instance.getClass().getResourceAsStream( "r" + ( ( res & 0x7FFFFFFF ) >> 16 ) );

					inStream = new DataInputStream( in );
					
					// seek to point
					if ( ( res & 0x80000000 ) == 0 )
						inStream.skipBytes( offsets[res & 0x7FFF] );
				}
			}
			catch( Exception e )
			{
			}
		}
		
		// reset offset
		lastOffset = -2;

		return inStream;
	}
	
	// loads an image from the resource pack
	public static Image loadImage( int res )
	{
		Image img = null;

		// if image
		if ( res != -1 && img == null )
		{
			byte []data = loadBytes( res );

			// create image
			try
			{
				img	= Image.createImage( data, 0, data.length );
			}
			catch( Exception e )
			{
			}
		}

		return img;
	}

	// returns the size of a resource
	public static int resourceSize( int res )
	{
		int size = 0;

		// if valid resource
		if ( res != -1  )
		{
			int pos = res & 0x7FFF;
			
			// look for next real resource, if not at end of table
			if ( ( res & 0x80000000 ) == 0 )
			{
				int next = pos + 1;

				// Negative offsets mark entries that are not in this file and are skipped when
				// finding where this resource ends.
				while ( offsets[next] < 0 )
					next++;

				// if this offset is greater than current, return difference, otherwise last resource size
				if ( next < 32 && offsets[next] > offsets[pos] )
					size = offsets[next] - offsets[pos];
				else
					size = offsets[32 + ((res & 0x7FFFFFFF) >> 16)];
			}
			else
				size = - offsets[pos];
		}

		return size;
	}

	// closes loaded streams
	public static void closeStreams()
	{
		try
		{
			// close resource stream
			if ( stream != null )
			{
				lastOffset = -2;
				stream.close();
				stream = null;
			}

			// close language stream
			if ( textStream != null )
			{
				textIndex = -2;
				textStream.close();
				textStream = null;
			}
		}
		catch( Exception e )
		{
		}
	}

	//------------------------------------------------------------------------
	//
	// translation file items
	//
	//------------------------------------------------------------------------
	
	// text index, text stream, language names and language index
	private static int textIndex = -2;	
	private static DataInputStream textStream;
	private static Image []images = null;
	private static String []languages = null;
	private static int languageIndex = 0;

	// loads a list of all enabled languages in the keyed store
	public static String []loadLanguages()
	{
		// load pack file names
		if ( languages == null )
		{
			Vector names = new Vector();
			
			try
			{
				// count languages
				int count = 0;

				// create loader
				while ( true )	
				{
					// open the resource stream
					InputStream in = instance.getClass().getResourceAsStream( "l" + count );
					if ( in == null )
						break;
					// close old stream
					if ( textStream != null )
						textStream.close();
					textStream = new DataInputStream( in );
					
					// read table
					textStream.skipBytes( 7 );
					String name = textStream.readUTF();
					names.addElement( name );
					
					textStream.close();
					textStream = null;
	
					count++;
				}
			}
			catch ( IOException error )
			{
			}
			
			// set up the names of the languages
			languages = new String[names.size()];
			for ( int i = 0; i < languages.length; i++ )
				languages[i] = (String)names.elementAt( i );
			
			// reset the index
			textIndex = -2;
		}
		
		return languages;
	}
	
	// find language code
	public static int findLocale()
	{
		int locale = -1;

		try
		{
			// get locale
			int count = 0;
			String cur = System.getProperty( "microedition.locale" );
			
			// create loader
			if ( cur != null )
			{
				while ( true )	
				{
					// open the resource stream
					InputStream in = instance.getClass().getResourceAsStream( "l" + count );
					if ( in == null )
						break;
					// close old stream
					if ( textStream != null )
						textStream.close();
					textStream = new DataInputStream( in );
					
					// read table
					String name = textStream.readUTF();

					// close old stream
					textStream.close();
					textStream = null;
	
					// if language found
					if ( name.substring(0, 2).equals( cur.substring( 0, 2 ) ) )
					{
						locale = count;
						break;
					}
					
					count++;
				}
			}
			
			// reset the index
			textIndex = -2;
		}
		catch( Exception e )
		{			
		}

		return locale;
	}
	
	// selects a language
	public static void selectLanguage( int index )
	{
		try
		{
			// open the resource stream
			InputStream in = instance.getClass().getResourceAsStream( "l" + index );
			if ( in == null )
				return;
				
			// close old stream
			if ( textStream != null )
				textStream.close();
				
			// create the stream and skip identifier
			textStream = new DataInputStream( in );
			textStream.skipBytes( 7 );
			
			// skip name
			textStream.readUTF();
			
			// read table
			for ( int i = 0; i < textOffsets.length; i++ )
				textOffsets[i] = textStream.readInt();
			
			// reset the text index
			textIndex = -2;
			languageIndex = index;
		}
		catch( Exception e )
		{
		}
	}

	// finds a string and replaces it
	private static String replaceFirst( String source, String key, String data )
	{
		int pos = source.indexOf( key );
		return ( pos >= 0 )?
			source.substring(0, pos) + data + source.substring(pos + key.length()) :
			source;
	}
	
	// returns a text string
	public static synchronized String getText( int res )
	{
		return getFormattedText( res, null );
	}

	// performs a simple string replacement of %U with data
	public static synchronized String getFormattedText( int res, String []data )
	{
		String value = null;

		// if valid text
		if ( res != -1 && value == null )
		{
			try
			{
				// if first load or needs seek, open
				if ( textIndex == -2 || res < textIndex )
				{
					// close old stream
					if ( textStream != null )
					{
						textStream.close();
						textStream = null;
					}
					
					// open the language file
					InputStream in = instance.getClass().getResourceAsStream( "l" + languageIndex );
					
					// open the stream
					textStream = new DataInputStream( in );

					// skip to point
					textStream.skipBytes( textOffsets[res] );
				}
				
				// else, seek ahead from last offet
				else
					textStream.skipBytes( textOffsets[res] - textOffsets[textIndex] );

				// read data at current location
				value = textStream.readUTF();
				
				// record last fetch
				if ( res < 135 )
					textIndex = res + 1;
				else
					textIndex = -2;

				// perform parsing if data
				if ( data != null )
				{
					// A single value fills "%U"; several fill "%0U", "%1U" and so on, each
					// replacing only its first occurrence.
					if ( data.length == 1 )
						value = replaceFirst( value, "%U", data[0] );
					else
					{
						// replace parts
						for ( int i = 0; i < data.length; i++ )
							value = replaceFirst( value, "%" + i + "U", data[i] );
					}
				}
			}
			catch( Exception e )
			{				
			}
		}

		return value;
	}	
}
