/*
 * Fills a SensorIncline from the identifier and token pairs of an incline reply, one pair per
 * Consolidate call, and returns it once through GetResult. Raw and processed identifiers for the
 * length and cross components go to the same setters, so the last one received wins. Angle values
 * accept real or integer tokens; the compensator state is read as an integer.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.GeoMath.SensorIncline;
import leica.disto.api.HardwareInterface.EDataIdentifier;

public class CInclineBuilder implements IResultBuilder
    {
        /**
         * The given state is passed straight to the SensorIncline constructor.
         */
        public CInclineBuilder(boolean lastState)
        {
            _Incline = new SensorIncline(lastState);
        }

    	/**
    	 * Clears the holder, so a second call returns null and later Consolidate calls find no
    	 * holder.
    	 */
    	@Override
        public final Object GetResult()
        {
    		SensorIncline tmp = _Incline;
            _Incline = null;
            return tmp; 
        }
        
    	@Override
        public final void Consolidate(EDataIdentifier id, CToken token)
        {
            // Identifiers outside the listed incline set throw ExceptionCommandInterface with the
            // identifier's name and position 0.
            switch(id)
            {
                case IHz:
                    _Incline.setIHz(GetValue(token));
                    break;
                case ILen:
                case ILRaw:
                    _Incline.setILen(GetValue(token));
                    break;
                case ICross:
                case ICRaw:
                	_Incline.setICross(GetValue(token));
                    
                    break;
                case IState:
                    _Incline.setCompensatorState(
                        token.GetIntValue()
                    );
                    break;
                default:
                    throw new ExceptionCommandInterface(id.name(), 0);
            }
        }

        /**
         * An integer token is widened, so 3 becomes 3.0; any other token kind throws with the
         * kind's name.
         */
        private double GetValue(CToken token)
        {
        	double value;
            if(token.getKind() == ETokenKind.real)
            {
            	value = token.GetDoubleValue();
            }
            else if(token.getKind() == ETokenKind.integer)
            {
            	value = (double)token.GetIntValue();
            }
            else
            {
            	throw new ExceptionCommandInterface(token.getKind().name(), 0);
            }
            return value;
        }
        
        /// <summary>
        /// Incline sensor data holder.
        /// </summary>
        private SensorIncline _Incline;
    }
