/*
 * Checked exception that passes only a message to its Exception superclass.
 */
package zalnorix.storagechooser.exceptions;

public class MemoryNotAccessibleException extends Exception {

	public MemoryNotAccessibleException(String message){
		super(message);
	}
}
