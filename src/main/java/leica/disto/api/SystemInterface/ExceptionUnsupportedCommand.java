package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionError;

/** 
 * この例外は、プロダクトインターフェイスがサポートされていないコマンドを読み込もうとした場合に発生する.
 */
public  class ExceptionUnsupportedCommand extends ExceptionError
{
      

}
