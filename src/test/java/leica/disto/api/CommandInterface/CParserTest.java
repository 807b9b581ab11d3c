package leica.disto.api.CommandInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import leica.disto.api.GeoMath.SensorPoint;

import org.junit.Test;

public class CParserTest {

    private final CParser parser = new CParser(null);

    @Test
    public void polarReplyBecomesSensorPoint() {
        Response r = (Response) parser.Translate("mp:21:0.785398 22:1.396263 23:0.785398 24:1.396263 31:12.345 75:0");
        assertFalse(r.getIsError());
        SensorPoint p = (SensorPoint) r.getResult();
        assertEquals(0.785398, p.getHz(), 1e-9);
        assertEquals(1.396263, p.getV(), 1e-9);
        assertEquals(12.345, p.getDist(), 1e-9);
    }

    @Test
    public void errorReplyBecomesErrorCode() {
        Response r = (Response) parser.Translate("mp:@E0240");
        assertTrue(r.getIsError());
        assertEquals(240, r.getErrorCode());
        assertNull(r.getResult());
    }
}
