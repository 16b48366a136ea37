/*
 * Checked exception type that adds nothing to Exception.
 */
package JalriTor;

public class GameException extends Exception
{
}
