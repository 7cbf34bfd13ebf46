/*
 * Abstract class with an empty body; subclasses inherit no members from it.
 */
package app.crew;

public abstract class AbstractBase
{
}
