/*
 * Fills a SensorDirection from the identifier and token pairs of a direction reply, one pair per
 * Consolidate call, and hands it out through GetResult. Angle values accept real or integer
 * tokens, while the compensator state is read as an integer. GetResult hands over the holder and
 * clears it, so each builder yields one SensorDirection.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.GeoMath.SensorDirection;
import leica.disto.api.HardwareInterface.EDataIdentifier;

public class CDirectionBuilder implements IResultBuilder 
    {
    	/**
    	 * A second call returns null, and any later Consolidate finds no holder.
    	 */
    	@Override
        public final Object GetResult() 
        {
            SensorDirection tmp = _Direction;
            _Direction = null;
            return tmp;
        }

    	@Override
        public final void Consolidate(EDataIdentifier id, CToken token) 
        {
            // Identifiers other than the four angles and IState throw ExceptionCommandInterface
            // with the identifier's name and position 0.
            switch(id)
            {
                case Hz:
                	_Direction.setHz(GetValue(token));
                    break;
                case V:
                	_Direction.setV(GetValue(token));
                    break;
                case NiHz:
                	_Direction.setNiHz(GetValue(token));
                    break;
                case NiV:
                	_Direction.setNiV(GetValue(token));
                    break;
                case IState:
                    _Direction.setCompensatorState(
                        token.GetIntValue()
                        );
                    break;
                default:
                    throw new ExceptionCommandInterface(id.name(), 0);
            }
        }

        /**
         * An integer token is widened, so 90 becomes 90.0; any other token kind throws with the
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
        /// Direction sensor data holder.
        /// </summary>
        private SensorDirection _Direction = new SensorDirection();
    }
