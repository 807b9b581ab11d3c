/*
 * Exception for a device of an unsupported brand that carries the brand this library does support.
 * The brand is set once in the constructor and read through getSupportedBrand.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionError;
import leica.disto.api.HardwareInterface.EBrand;

/** 
 * この例外は、サポートされていないデバイスブランドに接続しようとした場合に発生する.
 */
public  class ExceptionUnsupportedBrand extends ExceptionError
{
	
     private EBrand _supportedBrand;
	

     /** 
      * コンストラクタ.
      * @param supportedBrand このライブラリでサポートされているブランド
     */
     public ExceptionUnsupportedBrand(EBrand supportedBrand)
     {
    	 
    	 _supportedBrand = supportedBrand;
     }

	/** 
	 * このライブラリでサポートされているブランドを取得する.
	*/
    public final EBrand getSupportedBrand()
    {
    	return _supportedBrand;
    }
}
