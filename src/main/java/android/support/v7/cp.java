package android.support.v7;

/**
 * The first-run welcome.
 */
public class cp
  extends cn
{
  public cp()
  {
    super(R.string.welcome_title, R.string.welcome_message);
  }
}
