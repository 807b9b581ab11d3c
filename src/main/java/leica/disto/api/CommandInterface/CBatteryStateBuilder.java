/*
 * Collects battery readings into one SensorBatteryState: Consolidate is called once per parsed
 * identifier and token pair, then GetResult hands the filled object to the caller.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.SensorBatteryState;

public class CBatteryStateBuilder implements IResultBuilder
{
    private
    SensorBatteryState _BatteryState;
    public
    final Object GetResult()
    {
       SensorBatteryState l_res = this._BatteryState;
       // The field is cleared once the result is handed over, so each builder yields one result
       // and every Consolidate call must come before GetResult.
       this._BatteryState = null;
       return l_res;
    }

    public
    final void Consolidate(EDataIdentifier p_Identifier
                         , CToken p_Token)
    {
        switch (p_Identifier)
        {
            case BatS: this._BatteryState.setChargingLevel(p_Token.GetIntValue());
                              break;
            case BatV: this._BatteryState.setVoltage(p_Token.GetDoubleValue());
                       break;
            // Only BatS and BatV are accepted; any other identifier raises
            // ExceptionCommandInterface carrying the identifier's name.
            default: throw new ExceptionCommandInterface(p_Identifier.name(), 0);
        }

    }

    public
    CBatteryStateBuilder()
    {
        this._BatteryState = new SensorBatteryState();
    }

}
