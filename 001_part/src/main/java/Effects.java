/**
 * Keeps the run's score. Each pickup cue adds to a combo while the combo meter runs (three
 * seconds, refilled by every pickup); a chain of pickups multiplies their points, and the combo is
 * banked into the score when the meter runs out or the run ends. The run's score then goes to the
 * high-score store.
 */
public class Effects {
	
	private static final int COMBO_TIME = 3000;
	private static Screen store;
	private static int score;
	private static int comboPoints;
	private static int chain;
	private static int meter; // 16.16, 65536 is full
	private static String cueText;
	private static int cueTime;
	private static String message;
	
	/**
	 * Takes the high-score store that receives the run's score.
	 */
	public static void apply(byte[] openLevels, Screen highScores) {
		store = highScores;
	}
	
	/**
	 * Starts a run: the score and the combo are cleared, and the text id becomes the message.
	 */
	public static void startEffect(int textId) {
		score = 0;
		comboPoints = 0;
		chain = 0;
		meter = 0;
		cueText = null;
		message = ResourceLoader.getText(textId);
	}
	
	public static String takeMessage() {
		String s = message;
		message = null;
		return s;
	}
	
	/**
	 * A pickup cue: 16 is a coin worth 100 points, any other (15, the power-up) is worth 500. The
	 * points are multiplied by the length of the chain and shown for a second.
	 */
	public static void play(int cue) {
		int points = cue == 16 ? 100 : 500;
		chain++;
		// The third pickup in a chain earns three times its points, so a third coin gives 300.
		points *= chain;
		comboPoints += points;
		meter = 65536;
		cueText = "+" + points;
		cueTime = 1000;
	}
	
	public static void update(int ms) {
		if (cueTime > 0) {
			cueTime -= ms;
			
			if (cueTime <= 0)
				cueText = null;
		}
		
		if (meter > 0) {
			// A full meter lasts 3000 ms; a 30 ms frame takes 30 * 65536 / 3000 = 655 from it.
			meter -= ms * 65536 / COMBO_TIME;
			
			if (meter <= 0)
				bank();
		}
	}
	
	private static void bank() {
		score += comboPoints;
		comboPoints = 0;
		chain = 0;
		meter = 0;
	}
	
	public static int getBonusMeter() {
		return meter;
	}
	
	/**
	 * The points of the running combo.
	 */
	public static int getBonusBarWidth() {
		return comboPoints;
	}
	
	/**
	 * The banked score of the run.
	 */
	public static int getTimerBarWidth() {
		return score;
	}
	
	/**
	 * Line 0 shows the chain while it is longer than one, line 1 the points of the last pickup;
	 * null hides a line.
	 */
	public static String getHudText(int line) {
		if (line == 0)
			return chain > 1 ? "x" + chain : null;
		
		return cueText;
	}
	
	/**
	 * Ends the run: the combo is banked and the score goes to the store's first table.
	 */
	public static void clearEffects() {
		// Banked first so the running combo counts in the score that is sent.
		bank();
		cueText = null;
		
		if (store != null)
			store.performAction(0, new int[] { score }, null);
	}
}
