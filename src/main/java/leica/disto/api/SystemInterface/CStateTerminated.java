/*
 * State with no Do of its own; it only adds the singleton lifecycle on top of CStateConfiguring.
 */
package leica.disto.api.SystemInterface;

public class CStateTerminated
  extends CStateConfiguring
{
  private static CStateTerminated _Instance;
  
  public static CStateTerminated getInstance()
  {
    return _Instance;
  }
  
  public static void Create()
  {
    _Instance = new CStateTerminated();
  }
  
  public static void Delete()
  {
    _Instance = null;
  }
}
