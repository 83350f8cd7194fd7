/*
 * Declares an empty class with no fields or methods.
 */
package obladex.locales.Swedish;

public class Locale
{
}
