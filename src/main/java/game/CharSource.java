package game;

/**
 * Turns one byte of the strings resource into the char that CharTable gives for it.
 */
public interface CharSource
{
  char charAt(int index);
}
