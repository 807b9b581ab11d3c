package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionError;

/** 
 * この例外は、サポートされていないデバイスタイプが指定された場合に発生される.
 */
public  class ExceptionUnsupportedDeviceType extends ExceptionError
{
            
	

}
