/*
 * Declares an empty class with no fields or methods.
 */
package obladex.locales.Russian;

public class Locale
{
}
