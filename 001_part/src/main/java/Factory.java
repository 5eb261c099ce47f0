/**
 * Static helpers that each return a new SessionImpl, LoaderImpl or HighScoreScreen instance.
 */
public final class Factory {
	
	public static GameDisplay createSession() { return new SessionImpl(); }
	public static SoundLoader createLoader() { return new LoaderImpl(); }
	public static Screen createStore() { return new HighScoreScreen(); }
}
