/*
 * Ties a GameCanvas subclass to the game's GameFlow. handleKey, tick and render branch on state,
 * where 0 runs the main GameFlow path and 1 runs the mini-game path. A five-slot load queue is
 * stored in parallel arrays: the enqueue methods fill the slot at queued, processQueue performs
 * one step at cursor per call, drawProgress shows cursor plus completed as a bar, and resetQueue
 * rewinds everything. Text wrapping, '%' formatting, cheat input capture and key repeat are also
 * here. Key repeat depends on elapsed, which tick refreshes from startTime.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
{
	public static int screenHeight=160;
	static GameScreen instance;
	static MIDlet midlet;
	static final Sprite[][] spriteBanks=new Sprite[5][];
    
    static int state=0;
    static int frameTime;
   
    private static int [] queueValue = new int[ 5];
    private static int [] queueTarget = new int[ 5];
    private static int [] queueType = new int[ 5];
    private static boolean [] queueRegister = new boolean[ 5];
    private static int [][] queueArgs = new int[ 5][];
    private static int [] queueOp = new int[ 5];
    private static int queued= 0;
	private static int unusedCount = 0;
    private static int completed = 0;
    private static int cursor;
    private static int subCursor;

    GameScreen( MIDlet midlet)
    {
        super(midlet);
        // GameCanvas.screenHeight is set by AppConfig.load, so load must run before this
        // constructor.
        this.screenHeight=GameCanvas.screenHeight;
        this.midlet=midlet;
        instance=this;
        
		// keyMap slots 27 and 29 take the configured left and right codes, and softkeyReverse
		// swaps them.
		int[] km= GameCanvas.keyMap;
		km[ 27]= AppConfig.leftKeyCode;
		km[ 29]= AppConfig.rightKeyCode;
		
		if(AppConfig.softkeyReverse)
		{
			int right=km[29], left=km[27];
			km[29]=left;
			km[27]=right;
		}
    }
    
	public final void handleKey( int val){
		
		// Value 6 goes straight to the superclass and skips all the logic below.
		if( val==6){
			super.handleKey( val);
			return;
		}
		if(val==0){
			// startTime is the base for elapsed in tick, which key repeat timing uses.
			startTime=System.currentTimeMillis();
			
			setFlags( 1024 );
			
			setSprites( Resources.loadBanks( 2048));
			
		}else if(val==1){
			// In state 1 the board is marked dirty, and GameFlow is suspended only once the load
			// queue has finished.
			if(state==1){
				GameFlow.boardDirty=true;
				if(isQueueDone())
					GameFlow.suspend();
			}else{
				if(GameFlow.isInChapter() && isQueueDone() && !GameFlow.suspended)
					GameFlow.suspend();
				GameFlow.forceRedraw=true;
			}
		}else if(val==2){
			GameFlow.forceRedraw=true;
			GameFlow.isTransitioning=true;
		}
		// All values other than 6 reach the superclass after the state-specific handling.
		super.handleKey( val);
	}
    
    public final void tick()
    {
        // Elapsed milliseconds since the last value-0 handleKey call, cast to int.
        elapsed= (int)(System.currentTimeMillis()-startTime);
        frameTime=getTime();
        flushInput();
        switch(state)
        {
            case 0:
                if(GameFlow.isAnimating){
					if(!GameFlow.paused){
						// The guard records lastTick only on the first animating frame, so later
						// frames do not move it.
						GameFlow.paused=true;
						GameFlow.lastTick=System.currentTimeMillis();
					}
                }
                GameFlow.updateState();
                break;
            case 1:
                if(GameFlow.isAnimating)
                	GameFlow.updateTimer();
                GameFlow.update();
                break;
       }
    }
    
    public final void render( Graphics g){
		
		switch( state){
			
			case 0:
		        GameFlow.paint(g);
		        break;
			case 1:
		        GameFlow.paintMiniGame(g);
		        break;
       }
    }

    /**
     * Precondition: no index check is made, so a sixth entry before resetQueue throws
     * ArrayIndexOutOfBoundsException.
     */
    static void enqueueBankLoad(int resId,int slot)
    {
        queueValue[ queued]=resId;
        queueTarget[ queued]=slot;
		queueType[ queued ]= 0;
		queueRegister[ queued ]= false;
        queueArgs[ queued ] = null;
		queueOp[ queued]=1;
		queued++;
	}
    
    static void enqueueLoadArgs( int resId, int bank, int startFrame, boolean savePlayer )
	{
		queueValue[ queued ]= 5121;
        queueTarget[ queued ] = 4;
        queueType[ queued ] = 5120;

        queueArgs[ queued ] = null;
		queueRegister[queued] = false;
        queueOp[queued] = 4;
        queued++;
    }

    static boolean queueEmpty(){return queued==0;}
    /**
     * Callers test this before processQueue, because the slot at cursor is only valid while cursor
     * is below queued.
     */
    static boolean isQueueDone(){ return(cursor==queued)||queueEmpty();}
    
    /**
     * Reads the raw data for resId and builds the sprites of the given bank from it.
     */
    private static Sprite[] loadSprites( int bank, int resId) { return ( Resources.loadBanksFromData( bank, Resources.readData( resId))); }
    
    /**
     * Each call does one unit of work, so loading can be spread across frames. Ops 2, 3 and 5 read
     * queueArgs, which must be non-null for them.
     */
    static void processQueue(){
        switch(queueOp[cursor]){
        		
	        case 1:{
	            spriteBanks[queueTarget[cursor]]=(Resources.loadBanks(queueValue[cursor]));
	            cursor++;
	            break;
			}
            
            case 2:{
                spriteBanks[ queueTarget [cursor]]= loadSprites(queueValue[cursor],queueArgs[cursor][0]);
                completed++;
                cursor++;
				
				break;
            }
            case 3:{
                // Op 3 loads one sprite per call, with subCursor kept across calls. With three
                // args, calls one to three each load one sprite, and the fourth call resets
                // subCursor and moves to the next entry.
                if(subCursor==0)
                    spriteBanks[queueTarget[cursor]]=new Sprite[queueArgs[ cursor].length];
                if(subCursor<queueArgs[cursor].length){
                    spriteBanks[queueTarget[cursor]][ subCursor]= loadSprites(queueValue[cursor],queueArgs[ cursor][subCursor])[0];
                    subCursor++;
                    completed++;
                    return;
                }
                subCursor= 0;
                cursor++;
				
				break;
			}
			
			case 4:{
				Sprite[] sprites = Resources.loadBanks(queueValue[cursor]);
				// The type is prepared before the bank is registered, and registration happens
				// only when queueRegister is set.
				instance.prepareType(queueType[cursor]);
				if(queueRegister[cursor]){
					instance.registerBank(queueTarget[cursor], queueType[cursor], 0);
				}
				
	            spriteBanks[queueTarget[cursor]]=sprites;
	            cursor++;
	            break;
			}          
			case 5:{
				Sprite[] sprites = spriteBanks[queueTarget[cursor]] = loadSprites( queueValue[cursor], queueArgs[cursor][0]);
				instance.prepareType(queueType[cursor]);
				instance.registerBank(queueTarget[cursor], queueType[cursor], 0);
				
				spriteBanks[queueTarget[cursor]] = sprites;
	            cursor++;
	            completed++;
	            break;
			}           
		}
	}
    
    static void resetQueue()
    {
        queued=0;
        unusedCount=0;
        cursor=0;
        subCursor=0;
        completed = 0;
        // Clearing the arrays releases the references to the argument arrays. The other queue
        // arrays are overwritten by the next enqueue.
        for( int i = 0; i < queueArgs.length; i++)
            queueArgs[ i] = null;
    }

	static void drawProgress( Graphics g){
		// completed counts single sprite loads, so op 3 makes the bar move within one entry.
		int value = cursor + completed;
		int max = queued;
		
		g.setColor(0x000000);
		g.fillRect( 0, 0, 128, screenHeight);
		
		GameFlow.drawRectOutline(g,10,(screenHeight-8)>>1,108,8,0xffffff);
		
		int width = 0;
		
		// The value is scaled to the 104-pixel bar and capped at 104. For example, queued 5,
		// cursor 2 and completed 0 give 2*104/4 = 52.
		if(max > 1)
			width = value * 104 / (max - 1);
		
		if(width > 104 || width == 0)
			width=104;
		
		g.setColor(0xff0000);
		g.fillRect(0+12,screenHeight-4>>1,width,4);
	}

	/**
	* Breaks the text in 'buf' into lines no wider than 'maxPixelWidth' and returns the number of lines.
	* Lines are broken at the last space, otherwise before the last '.', '-', ',' or '@',
	* otherwise before the character that does not fit. Carriage returns are removed.
	*/
	static int wrapText(StringBuffer buf, int maxPixelWidth)
	{
		int len = buf.length(), rows=1, w=0, space=-1, dot=-1, i;
		for (i = 0; i < len; i++) {
			char chr = buf.charAt(i);
			
			if (chr == '\r')
			{
				// Deleting the character shifts the rest left, so len shrinks and i steps back to
				// examine the new character at i.
				buf.deleteCharAt(i);
				len--;
				i--;
				continue;
			}
			else if (chr == ' ')
				space = i;
			else if (chr == '.' || chr == '-' || chr == ',' || chr == '@')
				dot = i;
			// A newline at the end of the string does not start a new row
			else if (chr == '\n' && i < len - 1)
			{
                        	// An explicit newline starts a fresh row and forgets the earlier break
                        	// points.
                        	dot = space = -1;
                        	rows++;
                        	w = 0;
                        	continue;
                	}
			
			// Widths come from the canvas font metrics and are summed from the start of the
			// current row.
			w += instance.charWidth(chr);
			if (w > maxPixelWidth)
			{
				
				/* No space to break at? */
				if (space < 0)
				{
					/* Worst case */
					if (dot < 0)
					{
						/* break before the current character */
						buf.insert(i,'\n');
						len++;
						rows++;
						w = 0;
						continue;
					}
					
					// The break goes before the punctuation. Scanning resumes at that character
					// with w reset, so its width counts toward the new row.
					buf.insert(dot,'\n');
					
					/* continue after the inserted break */
					i = dot;
					rows++;
					dot = -1;

					len++;
					w = 0;
					continue;
				}
				
				// The space itself becomes the break. For example, if "hello wor" fits and the
				// next character overflows, the row ends at "hello" and measuring restarts at "w".
				buf.setCharAt(space,'\n');
				
				
				/* go back to the space and continue */
				i = space;
				rows++;
				w = 0;
				/* New search */
				space = dot = -1;
				continue;
			}
		}
		return rows;
	}
	
	
	/**
	 * Appends 'src' to 'dst', replacing each single '%' with the token; "%%" gives a literal '%'
	 */
    static void appendFormat( StringBuffer dst, String src, int token) { appendFormatImpl( dst, src, token, null); }
    static void appendFormatString( StringBuffer dst, String src, String tokenString) { appendFormatImpl( dst, src, 0, tokenString); }
	
	
	/**
	 * flag marks a pending '%'. "%%" emits one '%', and '%' before any other character emits the
	 * token and then that character. For example, "Lv %!" with token 3 gives "Lv 3!", and a
	 * trailing '%' emits the token.
	 */
	private static void appendFormatImpl( StringBuffer dst, String src, int token, String tokenString)
	{
		int srcLen = src.length();
		boolean flag = false;
		
		for( int i = 0; i < srcLen; i++)
		{
			char c = src.charAt( i);
			
			if( c == '%')
			{
				if( flag)
					flag = false;
				else
				{
					flag = true;
					continue;
				}
			}
			else if( flag)
			{
				if( tokenString == null)
					dst.append( token);
				else
					dst.append( tokenString);
				
				flag = false;
			}
			
			dst.append( c);
		}
		
		if( flag)
		{
			if( tokenString == null)
				dst.append( token);
			else
				dst.append( tokenString);
		}
	}
    
    static void clearArray( int[] a)
    {
        for( int i = 0; i < a.length; i++)
            a[ i] = 0;
    }
	
	/**
	 *  Cheat codes, four inputs each
	 */
   private static final byte [] cheatCode = new byte[] {
		1, 1, 3, 1,
		1, 1, 9, 1
	};
    
	/**
	 *  Number of cheat codes
	 */
   private static final int cheatCount = cheatCode.length / 4;
	
	/**
	 * -1 means no sequence is being captured.
	 */
	private static int cheatPos = -1;
	private static final byte cheatInput [] = new byte[4];
	static boolean cheatMatched = false;
	
    /**
	 *  The cheat key starts a sequence of four inputs, which is then compared
	 * against each cheat code. Returns the index of the matched cheat, or -1
     */
    static int checkCheat()
    {
		// cheatMatched is true only on the call that recognised a code.
		cheatMatched = false;
        // Pressing this key (re)starts capture at position 0, even in the middle of a sequence.
        if( instance.isKeyPressed( (byte) 3))
        { // key just pressed
            cheatPos = 0;
        }
        else if( cheatPos >= 0)
        { // do inputs
            // At most one input is recorded per call, because of the else-if chain. Each input is
            // stored as 1, 3, 7 or 9.
            if( instance.isKeyPressed( (byte) 17))
				cheatInput[ cheatPos++] = 1;
            else if( instance.isKeyPressed( (byte) 19))
				cheatInput[ cheatPos++] = 3;
			else if( instance.isKeyPressed( (byte) 23))
				cheatInput[ cheatPos++] = 7;
            else if( instance.isKeyPressed( (byte) 25))
				cheatInput[ cheatPos++] = 9;
        }
        
        if( cheatPos >= 4)
        { // got enough inputs, look up this cheat
            cheatPos = -1; // cancel cheat mode
            
            // cheatCodeIndex runs straight through the table, so group i is checked against
            // entries 4*i to 4*i+3. The first group that matches is returned.
            int cheatCodeIndex = 0;
			for( int i = 0; i < cheatCount; i++){
                boolean match = true;
				for( int j = 0; j < 4; j++){
                    if( cheatInput[ j] != cheatCode[ cheatCodeIndex++]){
                        match = false;
                    }
                }
                if(match){
					cheatMatched = true;
					return i;
				}
            }
            // no match
			
        }
        return -1; // not found
    }
	
	
    private static long startTime;
    private static int elapsed;
    
    // Key repeat timing
    private static final int [] holdUntil = new int[ 32];
    private static final boolean [] holding = new boolean[ 32];
    
    static void resetInput(){
        for( int i = 0; i < 32; i++){
			holdUntil[ i] = 0;
            holding[ i] = false;
		}
        instance.resetKeys();
    }
    
    /**
     * key must be 0..31. Tracing from a first press at elapsed 1000: it returns true and sets
     * holdUntil to 1250. It returns true again at 1500 and then every 250 ms while the key is
     * held. A release clears the state.
     */
    static boolean isKeyHeld( int key, int delay){
		// are we pressing that key?
        if(!instance.isKeyDown( (byte) key)){
            // no, reset timeout
            holding[ key] = false;
            holdUntil[ key] = 0;
            return false;
        }
       
        if((elapsed-holdUntil[ key])<250)
        	return false;

        if(!holding[ key]){
            // key was just pressed. set interim / up-front delay
            holdUntil[ key]=elapsed+250;
        }else{
            // key was already held. rapid-fire
            holdUntil[ key]=elapsed;
        }
        holding[ key]=true;
        return true;
    }
}
