/*
 * Abstract ThreadCore subclass that adds nothing; subclasses still supply ThreadMain.
 */
package leica.disto.api.AsyncSubsystem;

public abstract class ThreadWork extends ThreadCore {

  /*---------------------------------------------------------------------------------------*/
  protected ThreadWork(String ThreadName) {
    super(ThreadName);
  }

}
