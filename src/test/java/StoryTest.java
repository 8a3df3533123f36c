/*
 * Plays the story game through a Phone started on a record-store directory, pressing keys and
 * waiting for screen states, and reads, sets or calls the game's members by class and member name
 * to check the results. The helpers build on each other: menu reaches the main menu (state 2),
 * pick moves the cursor to a label and fires, story fires pages until choices or a summary show,
 * and play and go chain these. The tests cover chapter loading, action operations and conditions,
 * mini-game results, chapter ends, the chapters menu, saves across a restart and the pause menu.
 * Each test must call menu first, since that is what sets p for the helpers and for stop.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The story game as the MIDlet runs it: chapters, choices, mini-games, saves, the pause menu. */
public class StoryTest
{
	static final int F = Phone.FIRE;
	Phone p;

	/**
	 * Runs after every test, failed ones included, so each test starts with a new phone.
	 */
	@After
	public void stop()
	{
		p.stop();
	}

	/** Starts the phone on this record store and goes to the main menu. */
	void menu( File rms, String... jad) throws Exception
	{
		// A null directory gives a new temporary record store, so the game starts with no saves;
		// passing the same directory again reloads what an earlier phone saved.
		p = Phone.start( rms == null ? Files.createTempDirectory( "rms").toFile() : rms, jad);
		// Either splash is accepted because the first one passes without a key; firing then leads
		// to state 123, whose wait result is not checked.
		p.waitFor( () -> st() == 125 || st() == 123, 8000);
		p.press( F);
		p.waitState( 123, 3000);
		p.press( F);
		// The intro text (182) only comes on a first start, so with saves present the game goes
		// straight to the main menu.
		p.waitFor( () -> st() == 182 || st() == 2, 5000);
		if( st() == 182)
			p.press( F);
		assertTrue( "main menu", p.waitState( 2, 5000));
	}

	int st()
	{
		return p.game( "screenState");
	}

	int val( String name)
	{
		// storyValues holds six ints per name, in the order of names, and field 2 of each is read
		// here: for a name at index 2 this reads storyValues[14].
		return ( (int[]) p.get( "GameFlow", "storyValues"))[ Arrays.asList( (String[]) p.get( "GameFlow", "names")).indexOf( name) * 6 + 2];
	}

	/** Moves to the story choice (state 50) or list entry starting with label, and fires. */
	void pick( String label)
	{
		// Gives up after eight steps, so a label more than seven steps from the cursor is reported
		// as missing.
		for( int i = 0; i < 8; i++)
		{
			StringBuffer[] t = (StringBuffer[]) p.get( "GameFlow", st() == 50 ? "descBuffers" : "entryTitles");
			// In list states the visible row's text index is at entryTextIds[2 * (firstEntry +
			// cursorIndex)]; for example, firstEntry 0 with cursor 1 reads byte 2, and that byte
			// indexes entryTitles.
			int k = st() == 50 ? p.game( "choiceIndex")
				: ( (byte[]) p.get( "GameFlow", "entryTextIds"))[ 2 * ( p.game( "firstEntry") + p.game( "cursorIndex"))];
			// Newlines become spaces so wrapped labels still match; an empty label matches the
			// entry under the cursor, which play relies on.
			if( t[ k].toString().replace( '\n', ' ').startsWith( label))
			{
				p.press( F);
				return;
			}
			// Story choices step with RIGHT, menu lists with DOWN.
			p.press( st() == 50 ? Phone.RIGHT : Phone.DOWN);
		}
		fail( "no " + label + " in state " + st());
	}

	/** The texts on the screen. */
	String screen()
	{
		// Empty titles are skipped and each kept one is followed by " | ", the trailing one
		// included, which is the form the assertions match.
		StringBuilder s = new StringBuilder();
		StringBuffer[] t = (StringBuffer[]) p.get( "GameFlow", "entryTitles");
		for( int i = 0; i < p.game( "itemCount"); i++)
			if( t[ i].length() > 0)
				s.append( t[ i]).append( " | ");
		return s.toString().replace( '\n', ' ');
	}

	/** The pages fired through up to the choices (50) or a summary (54). */
	String story()
	{
		String s = "";
		for( int i = 0; i < 30; i++)
		{
			// Every page must come within 8 s; pages in states 47 and 52, and state 50 with the
			// empty flag set, are recorded and fired through.
			assertTrue( p.waitFor( () -> List.of( 47, 50, 52, 54).contains( st()), 8000));
			// Stops at a summary, or at state 50 with choices to show; the last screen is left
			// unrecorded, so callers can read it with screen or choices.
			if( st() == 54 || st() == 50 && !(Boolean) p.get( "GameFlow", "empty"))
				break;
			s += screen() + "\n";
			p.press( F);
		}
		return s;
	}

	List<String> choices()
	{
		List<String> l = new ArrayList<>();
		for( int i = 0; i < p.game( "choiceCount"); i++)
			l.add( ( (StringBuffer[]) p.get( "GameFlow", "descBuffers"))[ i].toString());
		return l;
	}

	boolean inGame()
	{
		// State 1 of GameScreen is taken to mean a mini-game is running.
		return (Integer) p.get( "GameScreen", "state") == 1;
	}

	/** Wins ('3') or loses ('9') the mini-game by its cheat, then fires through its result. */
	void cheat( char c)
	{
		// Waits until the mini-game's gameState is above 2 before sending the cheat, then fires up
		// to 30 times while the game stays up to leave its result screens.
		assertTrue( "mini-game", p.waitFor( () -> inGame() && p.game( "gameState") > 2, 15000));
		MiniGameTest.cheat( p, c);
		for( int i = 0; i < 30 && inGame(); i++)
			p.press( F);
	}

	/** Play (or Continue) from the main menu, past the intro screen, to the first choices. */
	String play()
	{
		// Fires on the first entry, whether it reads Play or Continue.
		pick( "");
		assertTrue( "intro screen", p.waitState( 47, 8000));
		String intro = screen();
		p.press( F);
		return intro + story();
	}

	void go( String... path)
	{
		for( String label : path)
		{
			pick( label);
			// After each label the pages are fired through, so go ends at the next choices or
			// summary.
			story();
		}
	}

	void pause( String entry)
	{
		p.press( Phone.SOFT2);
		assertTrue( "pause menu", p.waitState( 81, 3000));
		pick( entry);
	}

	/** Confirms the dialog (7, or 90 in the pause menu). */
	void yes( String state, int then)
	{
		// Main-menu dialogs use state 7 and pause-menu ones 90, so either is accepted.
		assertTrue( p.waitFor( () -> st() == 7 || st() == 90, 3000));
		pick( "Yes");
		assertTrue( state, p.waitState( then, 8000));
	}

	void openMenu( String entry, int state)
	{
		pick( entry);
		assertTrue( entry, p.waitState( state, 3000));
	}

	boolean check( int action)
	{
		// As the tests show, a passing condition also applies the action's operation to the
		// working values.
		return (Boolean) p.call( "GameFlow", "checkCondition", action);
	}

	void load( int chapter)
	{
		// bankIndex is set before loadStageData so that the chapter it names is loaded.
		p.set( "GameFlow", "bankIndex", chapter);
		p.call( "GameFlow", "loadStageData");
	}

	@Test
	public void chaptersLoadThroughLoadStageData() throws Exception
	{
		menu( null);
		load( 0);
		assertEquals( "The Harbour", p.text( "nodeTitle"));
		assertEquals( List.of( 10, 1300, 10), List.of( p.game( "nameCount"), val( "total_cred"), val( "$")));
		// entry 3, the safe: title, body, no kind, the game's two actions, choices 4 and 5
		short[] e = (short[]) p.get( "GameFlow", "entryData"), l = (short[]) p.get( "GameFlow", "linkData");
		assertArrayEquals( new short[] { 0, 12, 13, -1, -1, 0, 1, 4, 5, -1 }, Arrays.copyOfRange( e, 30, 40));
		assertArrayEquals( new short[] { 2, 8, 1, 2, 3, -1 }, Arrays.copyOfRange( l, 12, 18));
		int[] a = (int[]) p.get( "GameFlow", "actions");
		// Actions take six ints each, so this reads actions 2 and 3; field 5 is the compare kind,
		// field 2 the mode and field 1 the operand's source.
		assertArrayEquals( new int[] { 2, 15, 0, 2, 14, 1 }, Arrays.copyOfRange( a, 12, 18));
		// chapter 2 takes the values it marks -5 from chapter 1, by name
		( (int[]) p.get( "GameFlow", "storyValues"))[ 2 * 6 + 2] = 7;
		// Rebuilding the names after changing $ lets chapter 2 carry the value 7 over by name.
		p.call( "GameFlow", "buildNames");
		load( 1);
		assertEquals( "The Lighthouse", p.text( "nodeTitle"));
		assertEquals( List.of( 12, 2600, 7, 0), List.of( p.game( "nameCount"), val( "total_cred"), val( "$"), val( "i3")));
		e = (short[]) p.get( "GameFlow", "entryData");
		assertArrayEquals( new short[] { -1, -1, -1 }, Arrays.copyOfRange( e, 9 * 9 + 6, 9 * 9 + 9)); // the end
	}

	@Test
	public void actionOperationsAndCompareKinds() throws Exception
	{
		menu( null);
		load( 0);
		// The expected result for each op code 1 to 8 on 600 and 200; for example, op 1 gives 800
		// and op 3 gives 120000.
		int[] want = { 800, 400, 120000, 3, 200, 1200, 600, 0 };
		for( int op = 1; op <= 8; op++)
			assertEquals( "op " + op, want[ op - 1], p.call( "GameFlow", "applyOperation", 600, op, 200));
		// chapter 1's actions on the working values (field 3): $ 10, i1 0
		int[] v = (int[]) p.get( "GameFlow", "storyValues"), a = (int[]) p.get( "GameFlow", "actions");
		assertFalse( check( 2)); // $ > 14
		assertTrue( check( 4)); // $ < 15: $ + 10
		assertTrue( check( 2)); // $ > 14: $ - 15
		// $ went 10 + 10 = 20, then 20 - 15 = 5, stored in field 3 of name index 2.
		assertEquals( 5, v[ 2 * 6 + 3]);
		assertTrue( check( 3)); // i1 == 0: i1 + 1
		assertFalse( check( 3));
		a[ 3 * 6 + 5] = 4; // i1 != 0
		assertTrue( check( 3));
		a[ 3 * 6 + 5] = 9; // an unknown kind passes without acting
		assertTrue( check( 3));
		// i1 went 0 to 1 on the first pass and 1 to 2 on the != pass; the unknown kind left it at
		// 2.
		assertEquals( 2, v[ 5 * 6 + 3]);
		assertTrue( check( 0)); // always: game := 1
		assertEquals( 1, v[ 3 * 6 + 3]);
		// mode 2 takes the operand from the committed value it names ($ 10); other modes do nothing
		a[ 3 * 6 + 5] = 0;
		a[ 3 * 6 + 2] = 2;
		a[ 3 * 6 + 1] = 2;
		check( 3);
		// The operand comes from $'s committed value 10, so i1 becomes 2 + 10 = 12; with mode 1 it
		// stays 12.
		assertEquals( 12, v[ 5 * 6 + 3]);
		a[ 3 * 6 + 2] = 1;
		check( 3);
		assertEquals( 12, v[ 5 * 6 + 3]);
	}

	@Test
	public void newGameStartsChapterOneWithItsChoicesValuesAndMessages() throws Exception
	{
		menu( null);
		String s = play();
		assertEquals( 0, p.game( "bankIndex"));
		assertTrue( s, s.contains( "A storm has left the little fishing village") && s.contains( "Last night's storm"));
		assertEquals( List.of( "Go to the tavern", "See the harbour master"), choices());
		pick( "Go to the tavern");
		assertTrue( story().contains( "The tavern is full"));
		// the lamp is offered only from 15$ on, mending the nets only below
		assertEquals( List.of( "Mend nets for 10$", "See the harbour master"), choices());
		pick( "Mend nets");
		s = story();
		assertTrue( s, s.contains( "You got $10... Money: $20") && s.contains( "+50 points Score: 50"));
		assertEquals( 1, val( "q1"));
		assertEquals( List.of( "Buy the lamp (15$)", "See the harbour master"), choices());
		pick( "Buy the lamp");
		s = story();
		assertTrue( s, s.contains( "You lost $15... Money: $5") && s.contains( "You found: LAMP"));
		// Buying the lamp sets lastLevel to 2 and marks item i1.
		assertEquals( List.of( 2, 1), List.of( p.game( "lastLevel"), val( "i1")));
	}

	@Test
	public void miniGameResultPicksTheWonOrLostChoice() throws Exception
	{
		menu( null);
		play();
		pick( "See the harbour master");
		cheat( '9');
		assertEquals( List.of( 1, 0), List.of( p.game( "gameType"), p.game( "stage"))); // digit game, level 0
		story();
		assertEquals( List.of( "Try again", "Go back to the tavern"), choices());
		assertEquals( 0, p.game( "bonusScore"));
		pick( "Try again");
		cheat( '3');
		String s = story();
		int won = p.game( "bonusScore");
		assertTrue( won > 0);
		// Winning adds 400 plus the mini-game's bonus, so the score shown is 400 + won.
		assertTrue( s, s.contains( "Great work! +400 points Score: " + ( 400 + won)) && s.contains( "You found: OLD KEY"));
		assertEquals( List.of( 4, 1, 1), List.of( p.game( "lastLevel"), val( "i2"), val( "q2")));
		assertEquals( List.of( "Take the cliff path"), choices()); // the cave needs the lamp
	}

	@Test
	public void chapterEndSummaryNextChapterAndEndOfTheGame() throws Exception
	{
		menu( null);
		play();
		pick( "See the harbour master");
		assertTrue( p.waitFor( () -> inGame(), 8000));
		p.set( "GameFlow", "playTime", 3723000); // 1 h 2 min 3 s played
		cheat( '3');
		story();
		go( "Take the cliff path", "Walk up to the lighthouse");
		String s = screen();
		int bonus = p.game( "bonusScore");
		// With 3723000 ms played the time reads 1H 2M, and the seconds vary with how long the test
		// ran.
		assertTrue( s, s.contains( "Chapter 1 complete!") && s.matches( ".*Play time: 1H 2M \\d+S Par bonus: 500 Rating: \\w.*")
			&& s.contains( "Total score: " + ( 1100 + bonus)) && s.contains( "Next Chapter"));
		p.press( F);
		assertTrue( p.waitState( 47, 8000));
		assertTrue( screen().contains( "Get inside, repair the lamp"));
		// chapter 2 carries score, $ and the items
		assertEquals( List.of( 1, 1100, 10, 0, 1), List.of( p.game( "bankIndex"), val( "score"), val( "$"), val( "i1"), val( "i2")));
		p.press( F);
		story();
		go( "Unlock the door");
		assertEquals( List.of( "Lay pipes by guesswork"), choices());
		pick( "Lay pipes by guesswork");
		cheat( '9');
		assertEquals( List.of( 3, 1), List.of( p.game( "gameType"), p.game( "stage"))); // pipe game, level 1
		// Losing the pipe game takes 100 points from the 1100 + bonus reached in chapter 1.
		assertTrue( story().contains( "-100 points Score: " + ( 1000 + bonus)));
		pick( "Give up");
		s = story();
		// the quest failed: the chapter starts again from the values it started with (field 1)
		assertTrue( s, s.contains( "This time you were too late") && s.contains( "Your quest has failed! The chapter starts again."));
		// Field 1 of the first name; the next assertion shows score returns to it after the failed
		// quest.
		int start = ( (int[]) p.get( "GameFlow", "storyValues"))[ 1];
		assertEquals( List.of( 0, start, 1, 0), List.of( p.game( "lastLevel"), val( "score"), val( "i2"), val( "q3")));
		go( "Unlock the door");
		pick( "Lay pipes by guesswork");
		cheat( '3');
		bonus = p.game( "bonusScore");
		story();
		go( "Repair the lamp");
		pick( "Light the beacon");
		s = story();
		assertTrue( s, s.contains( "The grateful captain doubles your purse!") && s.contains( "You got $10... Money: $20"));
		assertEquals( 1, val( "q3"));
		s = screen();
		assertTrue( s, s.contains( "Chapter 2 complete!") && s.contains( "Par bonus: 500 Rating: Sea Captain")
			&& s.contains( "Total score: " + ( start + 1200 + bonus)) && s.contains( "The End"));
		p.press( F);
		assertTrue( "back to the title", p.waitState( 2, 8000));
	}

	@Test
	public void playMenuListsTheChaptersReachedStartsOneAndResets() throws Exception
	{
		menu( null);
		play();
		pause( "Main Menu");
		yes( "main menu", 2);
		openMenu( "Options", 5);
		openMenu( "Chapters", 18);
		String s = screen();
		assertTrue( s, s.contains( "Chapter 1: THE HARBOUR | Chapter 2 | ") && !s.contains( "LIGHTHOUSE"));
		p.press( Phone.DOWN);
		// Firing on the unreached chapter leaves the chapters list (18) open.
		p.press( F); // chapter 2 is not reached
		assertEquals( 18, st());
		pick( "Chapter 1");
		assertTrue( screen().contains( "Start this chapter?"));
		yes( "chapter 1", 47);
		assertEquals( List.of( 0, 0), List.of( p.game( "bankIndex"), p.game( "lastLevel")));
		pause( "Main Menu");
		yes( "main menu", 2);
		openMenu( "Options", 5);
		pick( "Reset Game");
		assertTrue( screen().contains( "Reset all progress?"));
		yes( "play menu", 5);
		// After the reset, slot 1 loads with -1 as its first byte.
		assertEquals( -1, ( (byte[]) p.call( "GameCanvas", "loadSlot", 1))[ 0]);
		p.press( Phone.SOFT2);
		p.waitState( 2, 3000);
		assertTrue( screen().startsWith( "Play | "));
	}

	@Test
	public void savesAndTheScoreRecordSurviveARestart() throws Exception
	{
		File dir = Files.createTempDirectory( "rms").toFile();
		menu( dir, "Glu-Cheats-Enable: true");
		play();
		go( "Go to the tavern", "Mend nets");
		for( char k : "**1793*".toCharArray()) // the cheat that ends chapter 1
			p.press( k);
		assertTrue( p.waitState( 54, 5000));
		p.press( F);
		p.waitState( 47, 8000);
		p.press( F);
		story();
		go( "Unlock the door");
		pause( "Exit Game");
		Phone first = p;
		// Exit Game leads to state 201 and then to the canvas's running flag turning false.
		yes( "quit", 201);
		assertTrue( "quit", p.waitFor( () -> !(Boolean) first.get( "GameCanvas", "running"), 5000));
		p.stop();
		// Restarting on the same directory must find the save and the score record.
		menu( dir);
		// With a save present the first main-menu entry is Continue.
		assertTrue( screen().startsWith( "Continue | "));
		openMenu( "Statistics", 4);
		assertTrue( screen().contains( "Score: 550"));
		p.press( Phone.SOFT2);
		p.waitState( 2, 3000);
		pick( "Continue");
		assertTrue( p.waitState( 50, 8000));
		// Continue resumes chapter 2 at the door's choices with the score, money and quest kept.
		assertEquals( List.of( 1, 2, 550, 20, 1), List.of( p.game( "bankIndex"), p.game( "lastLevel"), val( "score"), val( "$"), val( "q1")));
		pause( "Main Menu");
		yes( "main menu", 2);
		openMenu( "Options", 5);
		openMenu( "Chapters", 18);
		pick( "Chapter 2: THE LIGHTHOUSE");
		yes( "chapter 2", 47);
		// Starting chapter 2 from the menu clears its progress and q1 but keeps the $20 carried
		// in.
		assertEquals( List.of( 1, 0, 20, 0), List.of( p.game( "bankIndex"), p.game( "lastLevel"), val( "$"), val( "q1")));
	}

	@Test
	public void pauseMenuInAChapterAndInItsMiniGame() throws Exception
	{
		menu( null);
		play();
		go( "Go to the tavern", "Mend nets", "Buy the lamp");
		// the game being hidden pauses it
		Method hide = p.loader.loadClass( "GameCanvas").getDeclaredMethod( "hideNotify");
		hide.setAccessible( true);
		hide.invoke( p.canvas);
		assertTrue( p.waitState( 81, 3000));
		assertTrue( screen(), screen().contains( "Resume | Journal | Inventory | Main Menu | Exit Game | "));
		openMenu( "Inventory", 85);
		assertTrue( screen(), screen().contains( "Money: $5 | Lamp X1 | "));
		p.press( Phone.SOFT2);
		p.waitState( 81, 3000);
		openMenu( "Journal", 82);
		assertTrue( screen(), screen().contains( "Quests | Mend the nets | Secrets | "));
		p.press( Phone.SOFT2);
		p.waitState( 81, 3000);
		openMenu( "Resume", 50);
		assertEquals( List.of( "See the harbour master"), choices());
		pick( "See the harbour master");
		// retry: a guess costs a move; the restarted round has them all again
		for( int i = 0; i < 10 && p.game( "gameState") != 5; i++)
			p.press( F);
		int moves = p.game( "movesLeft");
		p.press( F);
		assertEquals( moves - 1, p.game( "movesLeft"));
		p.press( Phone.SOFT2);
		assertTrue( p.waitState( 81, 3000));
		assertTrue( screen().contains( "Resume | Restart | Quit Puzzle | "));
		pick( "Restart");
		yes( "back in the game", 100);
		// The restarted round gives the full eight moves again.
		assertTrue( p.waitFor( () -> inGame() && p.game( "movesLeft") == 8, 8000));
	}
}
