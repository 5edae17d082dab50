package game;

public final class CharTable {
    public static CharSource source = new DefaultCharSource();

    // Low level of text abstraction
    public static char charAt (int index) {
        // Reads through whatever source is currently assigned, which must not be null.
        return CharTable.source.charAt(index);
    }
    
}
