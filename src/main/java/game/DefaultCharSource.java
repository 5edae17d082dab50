package game;

/**
 * The char whose code is the index.
 */
public final class DefaultCharSource implements CharSource
{
  public char charAt(int index)
  {
    return (char) index;
  }
}
