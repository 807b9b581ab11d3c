package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionError;

/** 
 * この例外は、画像バッファに画像がない場合に発生される.
*/
public class ExceptionEmptyImageBuffer extends ExceptionError 
{
	
}
