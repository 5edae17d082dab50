package game;

/**
 * One row of the records table: the rank drawn at the left, the level name, the player and the
 * points drawn at the right.
 */
public final class Record
{
  public int rank;
  public String name;
  public String player;
  public int points;

  public Record(int rank, String name, String player, int points)
  {
    this.rank = rank;
    this.name = name;
    this.player = player;
    this.points = points;
  }
}
