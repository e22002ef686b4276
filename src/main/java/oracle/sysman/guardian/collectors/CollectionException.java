/*
 * Checked exception that collectors throw, carrying either a message or a wrapped cause.
 */
package oracle.sysman.guardian.collectors;

public class CollectionException extends Exception

  {

    public CollectionException(String message)

      {
      
        super(message);

      }

    public CollectionException(Throwable t)

      {

        super(t);
        
      }

  }
