/*
 * Shows the first-run welcome notice with its title and message strings.
 */
package android.support.v7;

/**
 * The first-run welcome.
 */
public class WelcomeDialog
  extends NoticeDialog
{
  public WelcomeDialog()
  {
    super(R.string.welcome_title, R.string.welcome_message);
  }
}
