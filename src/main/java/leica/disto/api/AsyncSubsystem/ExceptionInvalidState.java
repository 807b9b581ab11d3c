/*
 * Unchecked exception with no members of its own, built through the inherited no-cause
 * constructor.
 */
package leica.disto.api.AsyncSubsystem;

import java.io.Serializable;

public class ExceptionInvalidState extends ExceptionCore implements Serializable {
}
