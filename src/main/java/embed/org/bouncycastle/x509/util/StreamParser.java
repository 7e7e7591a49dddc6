/*
 * Declares a parser contract that returns one Object or a Collection, either of which may throw
 * StreamParsingException.
 */
package embed.org.bouncycastle.x509.util;

import java.util.Collection;

public interface StreamParser {
   Object read() throws StreamParsingException;

   Collection readAll() throws StreamParsingException;
}
