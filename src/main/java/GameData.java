/*
 * Holds the player's saved profile, a five-entry ranking table, the team name and code lists, font
 * glyph tables and the colour ramps that build a team's 21-colour palette. The constructor reads
 * or seeds the "Personal" and "WorldSoccer" stores through SaveStore, then splits the name and
 * code lists, so the profile and ranking fields hold stored values before any other call. A round
 * ends with setProgress giving the score, isLevelCleared comparing it with the entry at rankIndex,
 * and saveRanking writing that entry back. loadSquad copies ramps chosen by teamColorSchemes into
 * the static palette, which every instance shares.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameData {

	/**
	 * Widths pair by position with LABEL_FONT_CHARS, both 12 long; for example width 7 belongs to
	 * 'V'.
	 */
	public static final byte[] LABEL_FONT_WIDTHS = {5, 7, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5};
	public static final char[] LABEL_FONT_CHARS = "LV0123456789"
		.toCharArray();
	public static final byte[] SMALL_FONT_WIDTHS = {5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 4, 6, 6, 2, 4, 5, 2, 8, 6, 6, 6, 6, 5, 6, 4, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 2,
			2, 2, 6, 7, 3, 3, 3, 8, 8, 6, 8, 8, 8, 6, 8, 6, 8, 8, 5, 5, 2};
	public static final char[] SMALL_FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?/()`+-|=*#&%$[]<> "
		.toCharArray();
	public static final char[] LARGE_FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_0123456789,.:!?()`+-*#&%<>> "
		.toCharArray();
	public static final byte[] LARGE_FONT_WIDTHS = {10, 10, 10, 10, 9, 9, 11, 10, 5, 8, 10, 9, 11, 10, 11, 10, 11, 10, 10, 9, 10, 10,
			13, 10, 11, 9, 9, 9, 9, 9, 9, 6, 9, 9, 5, 6, 8, 5, 11, 9, 9, 9, 9, 7, 8, 6, 9, 8, 10, 8, 8, 8, 10, 9, 7, 9,
			9, 9, 9, 9, 9, 9, 9, 6, 5, 5, 5, 9, 6, 6, 6, 9, 9, 11, 11, 10, 12, 12, 12, 7, 4};
	public static final byte[] MEDIUM_FONT_WIDTHS = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 6, 8, 8, 4, 6, 7, 4, 10, 8, 8, 8, 8, 7, 8, 6, 8, 8, 8, 8, 8, 8, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 5,
			4, 4, 4, 8, 9, 5, 5, 5, 10, 10, 8, 10, 10, 10, 8, 10, 7, 3};
	
	public static final char[] MEDIUM_FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?/()`+-|=*#&%$ "
		.toCharArray();
	/**
	 * Bounds the ranking load loops; the three arrays below hold the entries a fresh store is
	 * seeded with.
	 */
	private byte rankingCount = 5;
	public int[] rankingTeams = {18, 6, 4, 27, 14};
	public String[] rankingNames = {"AAA", "AAA", "AAA", "AAA", "AAA"};
	public int[] rankingScores = {1, 1, 1, 1, 1};
	public int playerTeam = -1;
	public String playerName = "SORA";
	private int score;
	/**
	 * Index of the ranking entry the score is judged against and replaced by saveRanking; it must
	 * stay within 0 to 4.
	 */
	public int rankIndex;
	public static boolean enabled = true;
	public static int[] defaultPalette = {9144064, 11644181, 14473476, 15985671, 5466237, 6915749, 9349065, 12372185, 15001327, 15593727,
													 4787972, 6881280, 9569309, 12330032, 13907000, 15551574, 989751, 9815, 1523318,
													 1725348, 8757442};
	/**
	 * Filled by loadSquad: slots 0-3 from a four-tone ramp, 4-9 and 10-15 from two six-tone ramps,
	 * 16-20 from a five-tone ramp.
	 */
	public static int[] palette = new int[21];
	
	private int[][] sixToneRamps = {{5466237, 6915749, 9349065, 12372185, 15001327, 15001327}, {7104776, 9144064, 11644181, 13617667,
												14473476, 15985671}, {12386310, 13372160, 14299908, 15031808, 15366912, 15771136},
												{14, 264781, 402283, 537984, 671624, 807316}, {6684672, 8454144, 9961472, 12058624,
												12910592, 14557701}, {2829824, 3035904, 5277211, 4895232, 5096960, 6089728},
												{4787972, 6881280, 9569309, 12330032, 13907000, 15551574}, {6500, 14474, 2185899,
												4946622, 7575764, 8168164}, {14, 46, 81, 4714, 7539, 7539}};
	
	private int[][] fiveToneRamps = {{989751, 9815, 1523318, 1725348, 8757442}, {6389146, 9611462, 12372953, 15597055, 15597055},
											 {7039488, 9536768, 12103424, 13683712, 15920646}, {4131335, 6094849, 7867406,
											 10227216, 14557701}, {600339, 18186, 1205020, 1411621, 6735728}, {197379, 986895,
											 3026478, 4671303, 9868950}};
	
	private int[][] fourToneRamps = {{9144064, 11644181, 14473476, 15985671}, {5138303, 6915749, 12372185, 13949161},
											 {6684684, 8454144, 12058624, 14557701}, {2829824, 3035904, 5277211, 5096960},
											 {12386310, 14299908, 15031808, 15366912}, {14, 264781, 402283, 537984}};
	
	/**
	 * One row per team, 0 to 31, as {six-tone row, six-tone row, five-tone row, four-tone row};
	 * the largest values, 8, 8, 5 and 5, stay inside the ramp tables.
	 */
	public static byte[][] teamColorSchemes = {{0, 0, 5, 1}, {1, 1, 0, 0}, {2, 2, 1, 4}, {0, 0, 3, 1}, {0, 0, 0, 1}, {0, 6, 0, 5}, {3, 3, 1, 5},
															{4, 4, 4, 2}, {1, 1, 0, 0}, {3, 3, 1, 2}, {3, 3, 1, 2}, {4, 4, 3, 2}, {4, 4, 0, 2},
															{4, 4, 1, 5}, {0, 0, 0, 1}, {5, 5, 1, 2}, {4, 4, 0, 2}, {4, 4, 5, 2}, {1, 1, 0, 1},
															{0, 7, 5, 1}, {1, 1, 0, 2}, {0, 6, 0, 1}, {4, 4, 5, 2}, {2, 2, 1, 3}, {1, 1, 4, 1},
															{1, 1, 3, 0}, {4, 4, 1, 2}, {3, 8, 1, 5}, {4, 4, 1, 2}, {5, 5, 1, 3}, {0, 0, 4, 1},
															{1, 1, 4, 0}};
	
	/**
	 * Both arrays are static and are refilled by initNames each time a GameData is built.
	 */
	public static String[] teamNames = new String[32];
	public static String[] teamCodes = new String[32];

	public GameData() {
		loadPersonalData();
		loadWorldSoccer();
		initNames();
	}
	
	// Fills the palette with the colour ramps of the given team.
	public final void loadSquad(int team) {
		// slot runs 0 to 20 across the four loops, 4 + 6 + 6 + 5 = 21 entries. For team 0, scheme
		// {0, 0, 5, 1}, slots 0-3 take fourToneRamps[1], slots 4-15 take sixToneRamps[0] twice and
		// slots 16-20 take fiveToneRamps[5].
		int slot = 0;

		int tone;
		for(tone = 0; tone < 4; ++tone) {
			palette[slot] = fourToneRamps[teamColorSchemes[team][3]][tone];
			++slot;
		}

		for(tone = 0; tone < 6; ++tone) {
			palette[slot] = sixToneRamps[teamColorSchemes[team][0]][tone];
			++slot;
		}

		for(tone = 0; tone < 6; ++tone) {
			palette[slot] = sixToneRamps[teamColorSchemes[team][1]][tone];
			++slot;
		}

		for(tone = 0; tone < 5; ++tone) {
			palette[slot] = fiveToneRamps[teamColorSchemes[team][2]][tone];
			++slot;
		}

	}
	/**
	 * A new store gets the default team -1 and name; an existing one overwrites both fields from
	 * its records.
	 */
	private void loadPersonalData() {
		if(!SaveStore.exists("Personal")) {
			SaveStore.create("Personal");
			
			// The same profile is written as two records, so later reads have ids 1 and 2 to use.
			for(int index = 0; index < 2; ++index) {
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					out.writeInt(this.playerTeam);
					out.writeUTF(this.playerName);
					SaveStore.addRecord("Personal", bytes.toByteArray());
					
					bytes.close();
					out.flush();
				} catch(Exception e) {
				}
			}
		
		} else {
		
			for(int index = 0; index < 2; ++index) {
				try {
					// Record ids start at 1. Record 2 is read after record 1, so its values win; a
					// failed read leaves what was read before.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveStore.readRecord("Personal", index + 1)));
					this.playerTeam = in.readInt();
					this.playerName = in.readUTF();
				} catch(Exception e) {
					continue;
				}
			}
		
		}
	}

	/**
	 * Uses setRecord on ids 1 and 2, which relies on loadPersonalData having created them.
	 */
	public final void savePersonalData() {
		for(int index = 0; index < 2; ++index) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(this.playerTeam);
				out.writeUTF(this.playerName);
				SaveStore.setRecord("Personal", index + 1, bytes.toByteArray());
				
				bytes.close();
				out.flush();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Each ranking record is int team, UTF name, int score, with id index + 1; a fresh store is
	 * seeded from the default arrays.
	 */
	private void loadWorldSoccer() {
		if(!SaveStore.exists("WorldSoccer")) {
			SaveStore.create("WorldSoccer");
			
			for(int index = 0; index < this.rankingCount; ++index) {
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					out.writeInt(this.rankingTeams[index]);
					out.writeUTF(this.rankingNames[index]);
					out.writeInt(this.rankingScores[index]);
					SaveStore.addRecord("WorldSoccer", bytes.toByteArray());
					bytes.close();
					out.flush();
				} catch(Exception e) {
				}
			}
		
		} else {
		
			for(int index = 0; index < this.rankingCount; ++index) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveStore.readRecord("WorldSoccer", index + 1)));
					this.rankingTeams[index] = in.readInt();
					this.rankingNames[index] = in.readUTF();
					// A failed entry keeps its default values while the others still load.
					this.rankingScores[index] = in.readInt();
				} catch(Exception e) {
				}
			}
		
		}
	}

	public final boolean isLevelCleared() {
		// Ties count as cleared: with a stored score of 1, a score of 1 passes.
		return this.score >= this.rankingScores[this.rankIndex];
	}
	
	/**
	 * Only when cleared, the rankIndex entry is replaced by the player's team, name and score, and
	 * all five records are rewritten in place.
	 */
	public final void saveRanking() {
		if(isLevelCleared()) {
			for(int index = 0; index < 5; ++index) {
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					if(index == this.rankIndex) {
						this.rankingTeams[index] = this.playerTeam;
						this.rankingNames[index] = this.playerName;
						this.rankingScores[index] = this.score;
					}
					
					out.writeInt(this.rankingTeams[index]);
					out.writeUTF(this.rankingNames[index]);
					out.writeInt(this.rankingScores[index]);
					SaveStore.setRecord("WorldSoccer", index + 1, bytes.toByteArray());
					bytes.close();
					out.flush();
				} catch(Exception e) {
				}
			}
		}
	}

	public final void setProgress(int level, int score) {
		this.score = score;
	}

	// Splits the '%'-separated lists into team names and team codes.
	public final void initNames() {
		// pos walks the '%'-terminated list; characters are appended to name until a '%', which
		// stores the name and steps past the separator. For team 0, "Germany" fills positions 0-6,
		// '%' sits at 7 and pos moves to 8.
		int pos = 0;
		String name = "";

		int team;
		for(team = 0; team < teamNames.length; ++team) {
			// The list must hold at least 32 entries, each ending in '%', or later slots stay
			// null.
			for(int charIndex = pos; charIndex < "Germany%Ukraine%Netherlands%Poland%England%Croatia%Italy%Portugal%Sweden%Serbia and Montenegro%France%Switzerland%Spain%Czech Republic%USA%Mexico%Costa Rica%Trinidad and Tobago%Brazil%Argentina%Ecuador%Paraguay%Angola%Cote d`Ivoire%Togo%Ghana%Tunisia%Japan%Korea Republic%Iran%Saudi Arabia%Australia%".length(); ++charIndex) {
				if("Germany%Ukraine%Netherlands%Poland%England%Croatia%Italy%Portugal%Sweden%Serbia and Montenegro%France%Switzerland%Spain%Czech Republic%USA%Mexico%Costa Rica%Trinidad and Tobago%Brazil%Argentina%Ecuador%Paraguay%Angola%Cote d`Ivoire%Togo%Ghana%Tunisia%Japan%Korea Republic%Iran%Saudi Arabia%Australia%".charAt(pos) == '%') {
					teamNames[team] = name;
					name = "";
					++pos;
					break;
				}

				name = (new StringBuffer()).append(name).append("Germany%Ukraine%Netherlands%Poland%England%Croatia%Italy%Portugal%Sweden%Serbia and Montenegro%France%Switzerland%Spain%Czech Republic%USA%Mexico%Costa Rica%Trinidad and Tobago%Brazil%Argentina%Ecuador%Paraguay%Angola%Cote d`Ivoire%Togo%Ghana%Tunisia%Japan%Korea Republic%Iran%Saudi Arabia%Australia%".substring(pos, pos + 1)).toString();
				++pos;
			}
		}

		String code = "";
		// team now serves as the character position in the code list; each code is three letters,
		// so code i starts at position 4 * i.
		team = 0;

		for(int codeTeam = 0; codeTeam < teamCodes.length; ++codeTeam) {
			for(int charIndex = team; charIndex < "GER%UKR%NED%POL%ENG%CRO%ITA%POR%SWE%SCG%FRA%SUI%ESP%CZE%USA%MEX%CRC%TRI%BRA%ARG%ECU%PAR%ANG%CIV%TOG%GHA%TUN%JPN%KOR%IRN%KSA%AUS%".length(); ++charIndex) {
				if("GER%UKR%NED%POL%ENG%CRO%ITA%POR%SWE%SCG%FRA%SUI%ESP%CZE%USA%MEX%CRC%TRI%BRA%ARG%ECU%PAR%ANG%CIV%TOG%GHA%TUN%JPN%KOR%IRN%KSA%AUS%".charAt(team) == '%') {
					teamCodes[codeTeam] = code;
					code = "";
					++team;
					break;
				}

				code = (new StringBuffer()).append(code).append("GER%UKR%NED%POL%ENG%CRO%ITA%POR%SWE%SCG%FRA%SUI%ESP%CZE%USA%MEX%CRC%TRI%BRA%ARG%ECU%PAR%ANG%CIV%TOG%GHA%TUN%JPN%KOR%IRN%KSA%AUS%".substring(team, team + 1)).toString();
				++team;
			}
		}

	}
}
