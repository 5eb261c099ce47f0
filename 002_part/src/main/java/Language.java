// The language of the texts: 0 English, 1 French, 2 German, 3 Italian, 4 Spanish.
public final class Language {
    /**
     * Strings.get reads this on every call, so a change applies to the next text fetched.
     */
    public static int language = 0;
}
