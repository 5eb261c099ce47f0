/**
 * Type of GameMIDlet's vibra field, which nothing assigns or uses.
 */
public class SumeaVibra {
}
