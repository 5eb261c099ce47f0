import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// class that implments the screen for the high score screen
public class HighScoreScreen implements Screen
{
	// state machine constants
	private static final int STATE_MENU_OPEN		= 0;
	private static final int STATE_CLOSED			= 1;
	private static final int STATE_VIEW				= 2;
	private static final int STATE_VIEW_RANK		= 4;
	private static final int STATE_SELECT_TRACK		= 5;
	private static final int STATE_ENTER_NAME		= 6;
	private static final int STATE_BACK				= -1;
	private static final int STATE_HOME				= -2;
    
	private Display instance = null;
  
	// screen data
	private String  [][]names = null;
	private int		[][][]scores = null;			// [track][level][score]
	private String  playerName;
	private int		[]currentScore;
	private int		rowIndex;
	private int		rank;
	
    
    private GameMIDlet midlet;
 
	private MenuCanvas menu;
	private int state;
	private int lastState;
	private int nextState;
	private boolean inputPending;
	private Command[] commands;
	private int pendingMenu = 0;
	
	private static GameDisplay commandHandler;
	private static boolean showRank = false;
	private static boolean hasSaved = false;	
	
	//list of each high score table title and level titles
	private static int	[][] levels;
	
	// shared commands
	private static Command okCommand = null;
	private static Command cancelCommand = null;
	private static Command rankCommand = null;

	// initializes the screen
	public void attach( GameMIDlet midlet, MenuCanvas menu, GameDisplay commandHandler )
	{
		this.commandHandler = commandHandler;

		this.midlet = midlet;
		this.menu = menu;
		instance = Display.getDisplay(midlet);
		levels = this.midlet.getLevelData();

		// create the names
		names = new String[levels.length][9];
		
		// create the target score
		int tmpLen = levels[0].length-1;
    	// A score table with only a title id still gets one score column, so currentScore and
    	// scores never have a zero-length last dimension.
    	if ( tmpLen == 0 )
    		tmpLen = 1;
		currentScore = new int[tmpLen];
		
		// create the scores array
		scores = new int[levels.length][9][tmpLen];
		
		try
		{		
			// if no scores
			DataInputStream is = GameState.openRecord("HoF");
			// A missing "HoF" record means first run; the table is then filled with blank names
			// and zero scores and written once so later loads find it.
			boolean resetScores = ( is == null );
			if ( is != null )
			{
				is.close();
				is = null;
				// The probe stream is closed before loadScores reopens the same record, so only
				// one stream is open on the store at a time.
				GameState.flushRecords();
                
				loadScores();
                
			}
			
			// if no scores, create initial key
			if ( resetScores )
			{
				GameState.flushRecords();
				playerName = " ";
			
				for ( int i = 0; i < scores.length; i++ )
				{		
					for ( int j = 0; j < scores[i].length; j++ )
					{		
						names[i][j] = " ";
						for ( int k = 0; k < scores[i][j].length; k++ )
							scores[i][j][k] = 0;
					}
				}
				saveScores();
			}
		}
		catch( Exception e )
		{
            
		}
	}
	
	/**
	 * Writes the player name, then for each track eight rows of a name followed by one int per
	 * score column; loadScores must read in exactly this order.
	 */
	private void saveScores()
	{
		try
		{
			DataOutputStream os = GameState.createRecordWriter("HoF");
			os.writeUTF( playerName );
			
			for ( int i = 0; i < levels.length; i++ )
			{		
				// Only rows 0 to 7 are stored; row 8 is the overflow slot that insertScore pushes
				// the ninth entry into, and it is dropped on save.
				for ( int j = 0; j < 8; j++ )
				{		
					os.writeUTF( names[i][j] );
					for ( int k = 0; k < scores[i][j].length; k++ )
						os.writeInt( scores[i][j][k] );
				}
			}						
			
			os.close();
			os = null;		
			GameState.flushRecords();
		}
		catch( Exception e )
		{
		}			
	}
	
	// returns the placement and saves a high score
	public int performAction( int track, int []score, String text )
	{
		// enable showing of rank
		showRank = true;
		// Rank starts one below the table and insertScore decrements it once per row beaten, so
		// beating rows 7 down to 3 gives rank 4.
		rank	 = 9;
		
		// copy score needed
		for ( int i = 0; i < score.length; i++ )
        {	
			// currentScore was sized from the first score table, so the submitted array must not
			// be longer than that table's columns.
			currentScore[i] = score[i];
        }
		
		rowIndex = track;
		
		// if new high score, insert it with a blank name
		if ( currentScore[0] > scores[ rowIndex][7][0] )
		{
			insertScore( currentScore, " " );
			state = STATE_VIEW_RANK;
		}		
		else
			state = STATE_VIEW_RANK;
	
		// return initial placement
		return rank;
	}

	// releases data for screen
	public void shutdown()
	{
		// NOP
	}
	
	// paints screen matching params
	public void paint(Graphics g, boolean needsFlush)
	{
		DialogManager.paint( g );
	}
	
	// event processing
	public void keyPressed( int key, int action )
	{
		// Select or fire is swallowed here and only marks input as pending on the track list; the
		// pending choice is acted on in update, not here.
		if ( ( key == Canvas.KEY_NUM5 || action == Canvas.FIRE ) && lastState != STATE_ENTER_NAME )
		{
			if ( lastState == STATE_SELECT_TRACK )
				inputPending = true;
		}
		else
			menu.keyPressed( key, action );
	}
	
	// event processing
	public void keyReleased( int key, int action )
	{
	}
	
	// event processing
	public void update( int delta, int time )
	{		
		// Each frame first rebuilds the dialog for a changed state, so state changes made
		// elsewhere show up on the next frame.
		if ( state != STATE_MENU_OPEN )
		{
			updateCommands();
			state = STATE_MENU_OPEN;
		}
		
		// if input, handle
		if ( inputPending )
		{
			// Pending input is consumed before the frame reaches the menu, so one press
			// either confirms a choice or is passed on, never both.
			handlePending();
			inputPending = false;
		}
		else
			menu.update( delta, time );
	}
	
	// event processing
	public void keyRepeated( int key, int action )
	{
	}
	
	// event processing
	public void handleCommand( Command cmd )
	{
		// Commands are routed by type, not by instance, so any BACK or CANCEL command behaves the
		// same here.
		switch ( cmd.getCommandType() )
		{
			case Command.BACK:
			case Command.CANCEL:
			
				// if doing text getting, forward
				if ( lastState == STATE_ENTER_NAME )
					menu.handleCommand( cmd );
				else
					state = nextState;
				break;

			case Command.OK:
			
				inputPending = true;
				break;
		}
	}
	
	// updates the screen based on state
	private void updateCommands()
	{
		// Commands shown by the previous dialog are handed back to the command handler before new
		// ones are built.
		if ( commands != null )
		{
			for ( int i = 0; i < commands.length; i++ )
			    commandHandler.addCommand( commands[i] );
			commands = null;
		}
		
		// get number of menus
		if ( state == STATE_SELECT_TRACK )
		{
			if ( levels.length != 1 )
			{
				// create the dialog		
				int tracks = levels.length;		
				// With a single track the list is skipped and the view opens straight away through
				// the recursive call below.
				DialogManager.openList( tracks, null, 128, 0, 0, 0, -1, -1, null );

				// add the tracks to ash dialog box
				for ( int i = 0; i < tracks; i++ )
					DialogManager.setItem( i, null, ResourceLoader.getText( levels[i][0] ), 0 );

				// Backing out of the track list returns to the home menu.
				nextState = STATE_HOME;
				okCommand = new Command(ResourceLoader.getText(69), Command.OK, 1);
				cancelCommand = new Command(ResourceLoader.getText(71), Command.BACK, 1);				
				commands = new Command[]{ okCommand, cancelCommand	};
				menu.showDialog(0, tracks, commands);
			}
			else
			{
				rowIndex = 0;
				state = STATE_VIEW;
				updateCommands();
			}
		}
		
		// if entering name, ask for name
		else if ( state == STATE_ENTER_NAME )
		{
			// enter name
			DialogManager.openDialog( null, 130, 0, 0, 0, -1, -1, null );
			GameState.setString( 0, playerName );

			okCommand = new Command(ResourceLoader.getText(70), Command.OK, 1);
			commands = new Command[]{ okCommand };
			menu.showDialog(3, 0, commands);
		}
        
		
		// view hall-of-fame
		else if ( state == STATE_VIEW )
		{
			nextState = STATE_HOME;
			DialogManager.openDialog( null, levels[rowIndex][0], 0, 0, 0, -1, -1, "" );
			DialogManager.setText( buildScoreText() );
		
			// look up commands
			rankCommand = new Command(ResourceLoader.getText(127), Command.OK, 1);
			cancelCommand = new Command(ResourceLoader.getText(71), Command.BACK, 1);
            commands = new Command[]{  cancelCommand };
			menu.showDialog(1, 1, commands);
		}

		//
		// view hall-of-fmae
		else if ( state == STATE_VIEW_RANK )
		{
			nextState = STATE_HOME;
			DialogManager.openDialog( null, levels[rowIndex][0], 0, 0, 0, -1, -1, "" );
			DialogManager.setText( buildScoreText() );
		
			// look up commands
			rankCommand = new Command(ResourceLoader.getText(127), Command.BACK, 1);
			// Both commands here are BACK, so leaving the rank view goes through commandAction to
			// nextState rather than through handlePending.
			okCommand = new Command(ResourceLoader.getText(71), Command.BACK, 1);
			commands = new Command[]{ okCommand	};
			menu.showDialog(1, 1, commands);            
		}
		
		// choose back state
		if ( state == STATE_VIEW )
		{
			// Backing out of a table returns to the track list only when there is more than one
			// track to choose from.
			if ( levels.length != 1 )
				nextState = STATE_SELECT_TRACK;
			else
				nextState = STATE_HOME;
		}
	
		// if home
		if ( state == STATE_HOME )
			pendingMenu = 2;
		
		// if abck
		if ( state == STATE_BACK )
			pendingMenu = 1;
		
		// updat elast draw
		lastState = state;
	}
	
	// handle pending state
	private void handlePending()
	{
		// selection is read once and used only as the track index when the track list was
		// showing.
		int selection = GameState.selection;
		switch ( lastState )
		{
			
			// if vieweing, return
			case STATE_VIEW:
			case STATE_VIEW_RANK:			
				state = STATE_CLOSED;
				break;
				
			// selecting level to check HoF
			case STATE_SELECT_TRACK:
				rowIndex = selection;
				state = STATE_VIEW;
				break;
				
			// if entering name, add it
			case STATE_ENTER_NAME:
				state = STATE_VIEW_RANK;
				// The name typed is kept as playerName and written with the scores, so it prefills
				// the next name entry.
				playerName = GameState.getString( 0 );
				insertScore( currentScore, playerName );
				break;		
		}
	}
	
	// loads high scores
	private void loadScores()
	{
		try
		{
			DataInputStream is = GameState.openRecord( "HoF" );
			playerName = is.readUTF();
			
			for ( int i = 0; i < levels.length; i++ )
			{		
				// Must mirror saveScores: eight rows per track, one int per score column; any
				// failure leaves the rest of the table as it was.
				for ( int j = 0; j < 8; j++ )
				{		
					names[i][j] = is.readUTF();
					for ( int k = 0; k < scores[i][j].length; k++ )
						scores[i][j][k] = is.readInt();
				}
			}						
				
			is.close();
			is = null;
			GameState.flushRecords();
		}
		catch( Exception e )
		{
		}			
	}

    
 	// returns the high score display for a track/level
	private String buildScoreText()
	{
		StringBuffer text = new StringBuffer();
		
		// if rank updated
		if ( rank <= 8 && showRank )
			text.append( ResourceLoader.getFormattedText( 123, new String []{ "" + rank } ) + "\\n" );
		else if ( showRank )
		{
			text.append( ResourceLoader.getText( 124 ) );
			text.append( 8 + "\\n" );
		}
		
		// create the header
		if ( levels[rowIndex].length > 2 )
		{
			text.append( "  " );
			for ( int i = 1; i < levels[rowIndex].length; i++ )
				text.append( ResourceLoader.getText(levels[rowIndex][i]) + "  " );
			text.append( "\\n" );
		}
		
		// output winners
		for ( int i = 0; i < 8; i++ )
		{
			text.append( ( i + 1 ) + "." );
			for ( int j = 0; j < scores[rowIndex][i].length; j++ )
				text.append( "  " + midlet.formatValue( rowIndex, j, scores[rowIndex][i][j] ) );
				
			// if not last
			if ( i < 7 )
				text.append( "\\n");
		}

		// reset show rank
		showRank = false;
		
		return text.toString();
	}	

	// inserts a score into the table and saves it
	private void insertScore( int [] score, String name )
	{
		// create copy of score
		int []copy = new int[score.length];
		
		// copy score
		for ( int i = 0; i < score.length; i++ )
			copy[i] = score[i];
		
		// push the score down in the table
		boolean hold = false;
		
		// Walks from the lowest row up, moving each beaten row down one slot; the new score goes
		// in just below the first row it does not beat, or at the top if it beats them all.
		for ( int i = 7; i >= 0; i-- )
		{
			// if the user is better than this
			if ( score[0] > scores[rowIndex][i][0] && !hold  )
			{
				// push lower records down
				scores[rowIndex][i + 1] = scores[rowIndex][i];
				names[rowIndex][i + 1] = names[rowIndex][i];
				
				// decrease rank
				rank--;
				
				// place at top
				if ( i == 0 )
				{
					// A copy is stored so later changes to currentScore do not alter the saved
					// row.
					scores[rowIndex][i] = copy;
					names[rowIndex][i] = name;
					hold = true;
				}
			}
			
			// if the user is lower than this
			if ( score[0] <= scores[rowIndex][i][0] && !hold  )
			{
				scores[rowIndex][i + 1] = copy;
				names[rowIndex][i + 1] = name;
				hold = true;
			}
		}
	
		// save scores
		saveScores();
	}

	// performs a pending opertion if any
	public void tick()
	{
		if ( pendingMenu != 0 )
		{
			menu.handleResult( pendingMenu );
			pendingMenu = 0;
		}
	}
	
	// checks for a high score reset
	public void enter()
	{
		// Setting 8 flags a pending reset; it is cleared here so the track list opens fresh only
		// once.
		if ( GameState.getIntValue( 8 ) == 1 )
		{
			showRank = false;
			state = STATE_SELECT_TRACK;
			GameState.setIntValue( 8, 0 );
		}
	}
	
}
