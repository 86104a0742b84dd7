/*
 * Holds all on-screen text in one static array, filled from a per-language resource and read by
 * numeric index. initialize must run before any other call. It allocates the arrays, picks the
 * resource path for GameCanvas.language through setLanguage and resets the bookkeeping, but only
 * loadBank with bit 0 set actually reads the strings. Each entry passes through expandMacros as it
 * is read, so getString returns text with placeholders already substituted. getString adds an
 * index constant, numbered in declaration order, to the bank's start slot.
 */
import java.io.DataInputStream;

	public final class GameStrings {
		/**
		 * Declared before the constants because their initializers run in textual order and each
		 * takes the current value and bumps it, so the indices run 0, 1, 2… down the list;
		 * inserting or reordering a constant shifts every later index and the entry in the bank it
		 * selects.
		 */
		private static short nextEntry=0;

		// Macros ----------------------------------------------------------
		private static final String MACROS[][] = {
			{"@F", "5"},	// Fire button
			{"@S", "5"},	// Select button
			{"@U", "2"},	// Up
			{"@D", "8"},	// Down
			{"@L", "4"},	// Left
			{"@R", "6"},	// Right
			{"@UL", "1"},	// Up/Left
			{"@UR", "3"},	// Up/Right
			{"@DL", "7"},	// Down/Left
			{"@DR", "9"},	// Down/Right
			{"@SA", "*"},	// Star
			{"@LB", "0"},	// 0 key
			{"@T", "Virtua Tennis Mobile"},
			{"@V", "v"+GameMidlet.version},
			{"@C", "\u00A9"},
			{"@+",	"Left softkey",				// English
					"Tche s\u00e9l. Gauche",	// French
					"Linke Auswahltaste",		// German
					"Tecla de selecci\u00f3n izq.",	// Spanish
					"Tasto funz. sin."},		// Italian
			{"@-",	"Right softkey",			// English
					"Tche s\u00e9l. Droite",	// French
					"Rechte Auswahltaste",		// German
					"Tecla de selecci\u00f3n dcha",	// Spanish
					"Tasto funz. des."},		// Italian
		};

		// String indices ----------------------------------------------------------
		public static final short ITEM_AGASSI = nextEntry++,
					ITEM_CONNORS = nextEntry++,
					ITEM_ETCHEBERRY = nextEntry++,
					ITEM_MACENROE = nextEntry++,
					ITEM_MCENROE = nextEntry++,
					ITEM_WILANDER = nextEntry++,
					
					RET_MISSPREP = nextEntry++,
					RET_NEXTPLAYERS = nextEntry++,
					RET_PLGHUT = nextEntry++,
					RET_PLYCMP = nextEntry++,
					RET_PUPLYR = nextEntry++,
					RET_SLGHUT = nextEntry++,
					RET_WPDNBLYR = nextEntry++,
					RET_WPUPLYR = nextEntry++,
					
					INTR_BACK = nextEntry++,
					INTR_SCRUB = nextEntry++,
					QST_GUESTPLAYER = nextEntry++,
					TTL_PAUSE = nextEntry++,
					TTL_PRACTICE = nextEntry++,
					
					SPONSOR1_LINE1 = nextEntry++,
					SPONSOR1_LINE2 = nextEntry++,
					SPONSOR1_LINE3 = nextEntry++,
					SPONSOR1_LINE4 = nextEntry++,
					SPONSOR2_LINE1 = nextEntry++,
					SPONSOR2_LINE2 = nextEntry++,
					SPONSOR2_LINE3 = nextEntry++,
					SPONSOR2_LINE4 = nextEntry++,
					SPONSOR3_LINE1 = nextEntry++,
					SPONSOR3_LINE2 = nextEntry++,
					SPONSOR3_LINE3 = nextEntry++,
					SPONSOR3_LINE4 = nextEntry++,
					SPONSOR4_LINE1 = nextEntry++,
					SPONSOR4_LINE2 = nextEntry++,
					SPONSOR4_LINE3 = nextEntry++,
					SPONSOR4_LINE4 = nextEntry++,
					SPONSOR5_LINE1 = nextEntry++,
					SPONSOR5_LINE2 = nextEntry++,
					SPONSOR5_LINE3 = nextEntry++,
					SPONSOR5_LINE4 = nextEntry++,
					SPONSOR6_LINE1 = nextEntry++,
					SPONSOR6_LINE2 = nextEntry++,
					SPONSOR6_LINE3 = nextEntry++,
					SPONSOR6_LINE4 = nextEntry++,
					SPONSOR7_LINE1 = nextEntry++,
					SPONSOR7_LINE2 = nextEntry++,
					SPONSOR7_LINE3 = nextEntry++,
					SPONSOR7_LINE4 = nextEntry++,
					SPONSOR8_LINE1 = nextEntry++,
					SPONSOR8_LINE2 = nextEntry++,
					SPONSOR8_LINE3 = nextEntry++,
					SPONSOR8_LINE4 = nextEntry++,
					SPONSOR9_LINE1 = nextEntry++,
					SPONSOR9_LINE2 = nextEntry++,
					SPONSOR9_LINE3 = nextEntry++,
					SPONSOR9_LINE4 = nextEntry++,
					SPONSOR10_LINE1 = nextEntry++,
					SPONSOR10_LINE2 = nextEntry++,
					SPONSOR10_LINE3 = nextEntry++,
					SPONSOR10_LINE4 = nextEntry++,
					
					TEAM_AGASSI_CN = nextEntry++,
					TEAM_AGASSI_CS = nextEntry++,
					TEAM_CONNORS_CN = nextEntry++,
					TEAM_CONNORS_CS = nextEntry++,
					TEAM_DOUBLES_NC = nextEntry++,
					TEAM_DOUBLES_NS = nextEntry++,
					TEAM_DOUBLES_WN = nextEntry++,
					TEAM_DOUBLES_WS = nextEntry++,
					TEAM_ETCHEBERRY_CN = nextEntry++,
					TEAM_ETCHEBERRY_CS = nextEntry++,
					TEAM_MACENROE_WN = nextEntry++,
					TEAM_MACENROE_WS = nextEntry++,
					TEAM_MCENROE_WS = nextEntry++,
					TEAM_SELECTIONWAITING = nextEntry++,
					TEAM_TEAM_NC = nextEntry++,
					TEAM_TEAM_NS = nextEntry++,
					TEAM_TEAM_WN = nextEntry++,
					TEAM_TEAM_WS = nextEntry++,
					TEAM_WILANDER_NC = nextEntry++,
					TEAM_WILANDER_NS = nextEntry++,
					
					MATCHPLAY_DOUBLES1P = nextEntry++,
					MATCHPLAY_DOUBLES1PLEFT = nextEntry++,
					MATCHPLAY_DOUBLESDETAILS = nextEntry++,
					MATCHPLAY_NEW = nextEntry++,
					MATCHPLAY_NEW2 = nextEntry++,
					MATCHPLAY_REMATCH1P = nextEntry++,
					MATCHPLAY_REMATCHTEAM = nextEntry++,
					MATCHPLAY_SINGLES1P = nextEntry++,
					MATCHPLAY_SINGLES1PLEFT = nextEntry++,
					MATCHPLAY_SINGLESDETAILS = nextEntry++,
					MATCHPLAY_WONESET = nextEntry++,
					
					SCORE_0 = nextEntry++,
					SCORE_1 = nextEntry++,
					SCORE_2 = nextEntry++,
					SCORE_15 = nextEntry++,
					SCORE_3 = nextEntry++,
					SCORE_30 = nextEntry++,
					SCORE_4 = nextEntry++,
					SCORE_40 = nextEntry++,
					SCORE_5 = nextEntry++,
					SCORE_6 = nextEntry++,
					SCORE_7 = nextEntry++,
					SCORE_8 = nextEntry++,
					SCORE_9 = nextEntry++,
					SCORE_ADD = nextEntry++,
					SCORE_ADV = nextEntry++,
					
					MENUTITLE_ATPV800 = nextEntry++,
					MENUTITLE_CHALLENGES = nextEntry++,
					MENUTITLE_CHOOSEYOURTEAM = nextEntry++,
					MENUTITLE_DOUBLES = nextEntry++,
					MENUTITLE_EXTRAS = nextEntry++,
					MENUTITLE_MINIGAMES = nextEntry++,
					MENUTITLE_NEWGHOST = nextEntry++,
					MENUTITLE_OPTIONS = nextEntry++,
					MENUTITLE_OVERALLSUMMARY = nextEntry++,
					MENUTITLE_PAUSE = nextEntry++,
					MENUTITLE_PRACTICE = nextEntry++,
					MENUTITLE_SCORECARD = nextEntry++,
					MENUTITLE_SINGLES = nextEntry++,
					MENUTITLE_SPONSORS = nextEntry++,
					MENUTITLE_TOURNAMENTS = nextEntry++,
					MENUTITLE_UNLOCKABLES = nextEntry++,
					MENUTITLE_VIEWLICENCE = nextEntry++,
					
					SPONSOR_AIR = nextEntry++,
					SPONSOR_HK = nextEntry++,
					SPONSOR_ATPV = nextEntry++,
					SPONSOR_DAUM = nextEntry++,
					SPONSOR_PERRIER = nextEntry++,
					SPONSOR_HYDRACONF = nextEntry++,
					SPONSOR_LIPTON = nextEntry++,
					SPONSOR_PACIFICBLUE = nextEntry++,
					SPONSOR_POGS = nextEntry++,
					SPONSOR_SUNKUN = nextEntry++,
					SPONSOR_SBR = nextEntry++,
					SPONSOR_SPORTADELANTE = nextEntry++,
					SPONSOR_VVS = nextEntry++,
					
					MENU_HELP2 = nextEntry++,
					MENU_HELPWIITIP1 = nextEntry++,
					MENU_HELPWIITIP2 = nextEntry++;
		/**
		 * These four are int rather than short, but they still take the next consecutive values
		 * from nextEntry, so the numbering carries on unbroken.
		 */
		public static final int MENU_HELPHITNORMAL = nextEntry++,
					MENU_HELPHITBIG = nextEntry++,
					MENU_HELPAINMING = nextEntry++,
					MENU_HELPAINMING2 = nextEntry++;
		public static final short MENU_HELPKILLSHOT = nextEntry++,
					MENU_HELPSWING = nextEntry++,
					MENU_HELPINCOMING = nextEntry++,
					MENU_HELPCART = nextEntry++,
					MENU_HELPPOWERHIT = nextEntry++,
					MENU_HELPPOWERHIT2 = nextEntry++,
					MENU_HELPNUNCHUCK = nextEntry++,
					MENU_HELPNETGURU = nextEntry++,
					MENU_HELPNETGURU2 = nextEntry++,
					MENU_HELPNETGURU3 = nextEntry++,
					MENU_HELPNETGURU4 = nextEntry++,
					MENU_HELPMOVE = nextEntry++,
					
					MENU_SETUPWIIMOTE = nextEntry++,
					
					MENU_SETUPCAL_CALIBRATIONINTRO = nextEntry++,
					MENU_SETUPCAL_CALIBRATIONINTRO2 = nextEntry++,
					MENU_SETUPCAL_ERROR_ANGLE = nextEntry++,
					
					MENU_NAN2_FILES0 = nextEntry++,
					MENU_NAN2_FILES1 = nextEntry++,
					MENU_NAN2_FILESIZE = nextEntry++,
					MENU_NAN2_ICONDEF = nextEntry++,
					MENU_NAN2_ICONANI = nextEntry++,
					MENU_NAN2_ICONMEM = nextEntry++,
					MENU_NAN2_SAVE0 = nextEntry++,
					
					MENU_HELP_WIITIP1 = nextEntry++,
					MENU_HELP_WIITIP2 = nextEntry++,
					MENU_HELP_HITNORMAL = nextEntry++,
					MENU_HELP_HITNORMAL2 = nextEntry++,
					MENU_HELP_HITBIG = nextEntry++,
					MENU_HELP_HITBIG2 = nextEntry++,
					MENU_HELP_AIMING = nextEntry++,
					MENU_HELP_AIMING2 = nextEntry++,
					MENU_HELP_KILLSHOT = nextEntry++,
					MENU_HELP_SWING = nextEntry++,
					MENU_HELP_INCOMING = nextEntry++,
					MENU_HELP_SCART = nextEntry++,
					MENU_HELP_POWERHIT = nextEntry++,
					MENU_HELP_POWERHIT2 = nextEntry++,
					MENU_HELP_NUNCHUCK = nextEntry++,
					MENU_HELP_NET = nextEntry++,
					MENU_HELP_NET2 = nextEntry++,
					MENU_HELP_NET3 = nextEntry++,
					MENU_HELP_NET4 = nextEntry++,
					MENU_HELP_MOVE = nextEntry++,
					
					MENU_SETUP_WIIMOTE = nextEntry++,
					
					MENU_SETUPCAL_COMPLETE = nextEntry++,
					
					MENU_NAN_FILES0 = nextEntry++,
					MENU_NAN_FILES1 = nextEntry++,
					MENU_NAN_FILESIZE = nextEntry++,
					MENU_NAN_ICONDEF = nextEntry++,
					MENU_NAN_ICONANI = nextEntry++;

		/**
		 * Takes the count of indices declared above it, e.g. if the last constant got N-1 this is
		 * N; it sizes the strings array and caps how many entries a bank may load.
		 */
		public static final int entryCount = nextEntry++;

		/**
		 * Slot in strings where each bank's first entry sits, or -1 while that bank is not loaded.
		 */
		private static int bankStart[];
		private static int bankLength[];
		/**
		 * Resource path per bank, set by setLanguage.
		 */
		private static String bankPaths[];
		/**
		 * Shared pool for all banks; loaded banks are kept packed from slot 0 by compactStrings.
		 */
		private static String strings[];
		/**
		 * First free slot in strings after the loaded banks.
		 */
		private static int loadedCount;
		/**
		 * Bit n is set while bank n holds strings; rebuilt on every loadBank call.
		 */
		public static int loadedMask=0;
		
		public static final void setLanguage(int designatedLanguage) {
			// Same language order as the columns of the softkey macros, so one GameCanvas.language
			// value indexes both; e.g. 2 gives the path ending ".DE", and a value outside 0..4
			// throws ArrayIndexOutOfBoundsException.
			String s[] = {"EN","FR","DE","ES","IT"};
			// Needs bankPaths allocated by initialize. A bank that is already loaded is not
			// reread, so a new language only takes effect after loadBank(0) frees the bank and
			// loadBank(1) reads it again.
			bankPaths[0] = "/c.m_s_d."+s[designatedLanguage];
		}
		
		public static final void initialize() {
			bankStart=new int[1];
			bankLength=new int[1];
			bankPaths=new String[1];
			strings=new String[entryCount];
			setLanguage(GameCanvas.language);
			for (int i=0; i<1; i++) {
				// -1 marks the bank as unloaded, which loadBank and compactStrings test for.
				bankStart[i]=-1;
				bankLength[i]=0;
			}
			loadedCount=0;
			// A mask of 0 requests no bank, so this only runs the free-and-compact pass; no
			// strings are read here.
			loadBank(0);
		}
		
		/**
		 * Slides loaded banks down over null gaps: find the first null slot, then the next filled
		 * slot, move the bank that starts there down to the gap and update its start. E.g. a
		 * 4-entry bank at slots 3–6 with 0–2 empty moves to 0–3 and loadedCount becomes 4.
		 */
		private static final void compactStrings() {
			int here=0, there=0;
			while (here<entryCount && there<entryCount) {
				for (; here<strings.length && strings[here]!=null; here++) {}
				if (here>=strings.length) break;
				for (there=here+1; there<strings.length && strings[there]==null; there++) {}
				if (there>=strings.length) break;
				int iBank=0;
				// The first filled slot after a gap is assumed to be the start of some bank.
				for (; iBank<bankStart.length; iBank++) if (bankStart[iBank]==there) break;
				bankStart[iBank]=here;
				for (int iLen=0; iLen<bankLength[iBank]; iLen++) {
					strings[here]=strings[there];
					strings[there]=null;
					here++; there++;
				}				
			}
			// here stops at the first null slot, or at the array length if every slot is filled.
			loadedCount=here;
		}
		
		/**
		 * Returns a copy of the text with every macro code replaced; an empty input comes back as
		 * a single space, never as an empty string.
		 */
		private static final String expandMacros(String theString) {
			StringBuffer expanded = new StringBuffer(theString);
			if (expanded.length()==0) {
				expanded.append(" ");
			}
			// replace in reverse order so that any macros inserted do not get replaced
			for (int i=MACROS.length-1; i>=0; i--) {
				// Going backwards also lets longer codes win over their prefixes: "@DR" is later
				// in the table than "@D", so "Go @DR" becomes "Go 9" instead of "Go 8R".
				int index=0;
				boolean finished=false;
				while (!finished) {
					index=expanded.toString().indexOf(MACROS[i][0], index);
					if (index>=0) {
						expanded.delete(index,index+MACROS[i][0].length());
						// Rows with more than one replacement are per-language; column
						// 1+GameCanvas.language picks it, e.g. language 1 takes the French softkey
						// name.
						if (MACROS[i].length>2) {
							expanded.insert(index,MACROS[i][1+GameCanvas.language]);
						} else {
							expanded.insert(index,MACROS[i][1]);
						}
						// The next search starts one character past where the replacement began.
						index++;
					} else {
						finished=true;
					}
				}
			}
			return expanded.toString();
		}
		
		/**
		 * newBanks is a bit mask of banks wanted. Unwanted loaded banks are cleared and their
		 * slots compacted away, then each wanted bank that is not loaded is read into the free
		 * slots from loadedCount on.
		 */
		public static final void loadBank(int newBanks) {
			int mask=1, bank;
			// Free up banks that are no longer required
			loadedMask=0;
			for (bank=0; bank<1; bank++) {
				// The extra "& 1" means only bank 0 can ever be counted as wanted.
				if ((newBanks & 1 & mask)==0 && bankStart[bank]>=0) {
					// No longer required: free it up
					for (int i=bankStart[bank]; i<bankStart[bank]+bankLength[bank]; i++) strings[i]=null;
					bankStart[bank]=-1;
					bankLength[bank]=-1;
				} else if (bankStart[bank]>=0) {
					// Still needed
					loadedMask|=mask;
				}
				mask<<=1;
			}
			// Must run before reading so loadedCount points at the first free slot.
			compactStrings(); // will set loadedCount to next free space
			System.gc();
			mask=1;
			bank=0;
			// only a single bank exists
			newBanks&=1;
			// Each pass clears the bit it handled, so the loop ends once no requested bits remain.
			while (newBanks!=0) {
				if ((newBanks & mask)!=0) {
					// Required
					if (bankStart[bank]<0) {
						// Not already loaded
						DataInputStream dis=null;
						// Any exception is swallowed; the bank then keeps bankStart -1 and its
						// loadedMask bit clear, which is the only sign the read failed.
						try {
							dis=new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(bankPaths[bank]));
							// Resource layout as read here: a big-endian 16-bit entry count, then
							// that many DataInputStream UTF strings.
							int bankLen=(int)dis.readShort();
							// Clamped to the free slots, e.g. 10 free and a count of 12 reads 10
							// entries and leaves the rest unread.
							if (bankLen>entryCount-loadedCount) bankLen=entryCount-loadedCount;
							for (int i=loadedCount; i<bankLen+loadedCount; i++) {
								strings[i]=expandMacros(dis.readUTF());
							}
							bankLength[bank]=bankLen;
							bankStart[bank]=loadedCount;
							loadedCount+=bankLen;
							loadedMask|=mask;
						} catch (Exception e) {
						} finally {
							try {
								// Closing is also guarded, so a close failure never escapes.
								dis.close();
							} catch (Exception e) {
							}
						}
					}
				}
				newBanks&=~mask;
				mask<<=1;
				bank++;
			}
		}
		
		/**
		 * Needs the bank loaded; with bankStart still -1 this reads slot string-1 instead of the
		 * requested entry.
		 */
		public static final String getString(int bank, int string) {
			return strings [ bankStart[bank] + string ];
		}
	}
