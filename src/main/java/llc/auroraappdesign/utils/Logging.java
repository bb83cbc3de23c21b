/*
 * Declares an empty Logging class with no members or behaviour.
 */
package llc.auroraappdesign.utils;

public class Logging {}
