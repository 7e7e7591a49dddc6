/*
 * Declares an empty public class with no members.
 */
package belvadex.lib.ties;

public class TiesJava5 {}
